/*
 * Builds and runs a dialog for registering a scanned tag. The dialog collects a customer, tag
 * type, object, optional location and target choices, plus any custom fields. Initialize creates
 * the fixed rows into arViews. Spinner listeners (customer, type, object) swap rows and custom
 * fields and call RefreshCafs, which rebuilds the dialog's main layout from arViews and arCafs. On
 * save, the selections are written into the server's tagInfo, which SendTagInfo then sends. The
 * static initialDialog and arCafs are shared by all instances, so only one such dialog is meant to
 * be live at a time.
 */
package com.dsi.churchill.custom.Tags;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.churchill.ClientInfo;
import com.dsi.churchill.Globals;
import com.dsi.churchill.MainActivity;
import com.dsi.churchill.ObjectInfo;
import com.dsi.churchill.R;
import com.dsi.churchill.ServerManager;
import com.dsi.churchill.custom.CustomAuditField;
import com.dsi.churchill.custom.GUI.SpinnerAdapter;
import com.dsi.churchill.custom.TwoWayHashmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TagRegisterCustom 
{
	public Spinner spinType;
	public Spinner spinClient;
	public Spinner spinObject;
	public Spinner spinLocation;
	/**
	 * Ordered rows that RefreshCafs re-adds to the main layout; the save button is stored first so
	 * it ends up below every other row.
	 */
	ArrayList<View> arViews;
	public static Dialog initialDialog;
	ServerManager m_objServer;
	
	/**
	 * Created with the object so OnObjectSelected can test getParent before any location row
	 * exists; this needs Globals.activity set before construction.
	 */
	LinearLayout layoutFieldLoc = new LinearLayout(Globals.activity);
	CustomAuditField cafMultiTargets = null;
	CustomAuditField cafTargets = null;
	
	
	/**
	 * Custom fields currently shown for the chosen tag type; static, so a newer Initialize
	 * replaces the list seen by every instance.
	 */
	public static ArrayList<CustomAuditField> arCafs;
	
	/**
     * Create and show the tag registration dialog
     */
	@SuppressLint("NewApi")
	public void Initialize(final ServerManager objServer)
	{
		m_objServer = objServer;
		arViews = new ArrayList<View>();
		arCafs =new ArrayList<CustomAuditField>();
		
		// Outside touches do not close the dialog, so it closes only through cancel (see Close) or
		// whatever SendTagInfo triggers.
		initialDialog = new Dialog(Globals.activity,R.style.Dialog);
		initialDialog.setCanceledOnTouchOutside(false);
		initialDialog.setContentView(R.layout.tag_layout);
		initialDialog.setTitle("Register TAG # "+objServer.strTagID);
		TextView labelTitle = initialDialog.findViewById(android.R.id.title);
		// The platform title view is made multi-line so a long tag number wraps instead of being
		// cut off.
		labelTitle.setSingleLine(false);
		labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		labelTitle.setGravity(Gravity.CENTER);
		final LinearLayout dialogLayout = initialDialog.findViewById(R.id.mainLayout);
		
        
        Button btnSave = initialDialog.findViewById(R.id.btn_tagSave); 
        btnSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        
        btnSave.setOnClickListener(new View.OnClickListener()
		{	public void onClick(View view)
			{
				//VERIFY ALL INSERTED VALUES
				for(int i=0;i<arCafs.size();i++)
				{
    				// Validation stops at the first field whose CheckValue fails: its label and
    				// error text are shown, and nothing is written to tagInfo.
    				if(!arCafs.get(i).CheckValue())
    				{
    					String strMessage = arCafs.get(i).strLabel + arCafs.get(i).strValueError;
    					Toast.makeText(Globals.activity,strMessage,Toast.LENGTH_SHORT).show();
    					return;
    				}
				}
				
				//SET IDS TO ZERO
				Globals.activity.objServer.tagInfo.nMultitargetID = 0;
				// Both IDs are cleared before each save, so a target or area left from an earlier
				// save is not sent when the current object has none.
				Globals.activity.objServer.tagInfo.nRiskAreaID = 0;
				
				//IF ALLOWED, ADD CUSTOMER, OBJECT AND LOCATION
				if (!objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag"))
				{
					//SET CUSTOM INFO NEED TO BE SAVED  
					int nCustomerID = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId;
					// The object spinner position indexes the list from GetObjectInfoByClient.
					// That list must be in the same order as GetObjectsByClient, which filled the
					// adapter.
					Globals.activity.objServer.tagInfo.strObjectID = "" + 
							Globals.activity.objServer.GetObjectInfoByClient(nCustomerID).get(spinObject.getSelectedItemPosition()).nId;
					
					ObjectInfo objectInfo = Globals.activity.objServer.GetObjectByIDFromAll(
							Globals.activity.objServer.GetObjectInfoByClient(nCustomerID).get(spinObject.getSelectedItemPosition()).nId);
					ClientInfo clientInfo = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()];
					
					//SCAN FOR MULTITARGET IDs
					if (clientInfo.bHaveMultiTargets && clientInfo.mapMultiTargets!=null)
					{
						// Must follow the same branch rule as OnObjectSelected: risk areas present
						// means the double dropdown, otherwise the single one in cafTargets.
						if (objectInfo.mapRiskAreas!=null && cafMultiTargets!=null)
						{
							try 
							{
								// A parse failure is only logged, leaving the ID at the zero set
								// above; the placeholder entry sits under key 0 in the choice maps
								// built by OnObjectSelected.
								Globals.activity.objServer.tagInfo.nMultitargetID = Integer.parseInt(cafMultiTargets.GetValue());
								Globals.activity.objServer.tagInfo.nRiskAreaID = Integer.parseInt(cafMultiTargets.GetValue2());
							} catch (Exception e) {e.printStackTrace();}
						}
						else
						{
							//TARGET ONLY DROPDOWN
							try 
							{
								Globals.activity.objServer.tagInfo.nMultitargetID = Integer.parseInt(cafTargets.GetValue());
							} catch (Exception e) {e.printStackTrace();}
						}
					}
					
					//SCAN FOR LOCATION IF EXISTS
					LinkedHashMap<Integer,String> aLoc = objectInfo.mapCustomLocation;
					if(aLoc!=null)
					{
						// The location ID is found by matching the displayed name, e.g. aLoc
						// {7:"North", 9:"South"} with "South" selected gives 9. If names repeat,
						// the first key wins. With no match, nLocationID keeps its previous value.
						String strValToFind = spinLocation.getSelectedItem().toString();
						for (Map.Entry<Integer, String> entry : aLoc.entrySet()) 
						{
						    if (strValToFind.equals(entry.getValue())) 
						    {
						    	Globals.activity.objServer.tagInfo.nLocationID = entry.getKey();
						    	break;
						    }
						}
					}
					
				}
				// The customer ID is written in both modes, including when
				// register_only_customer_to_tag limits the form to the customer row.
				Globals.activity.objServer.tagInfo.strCustomerID = "" + Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId;
				if (spinType!=null)
				Globals.activity.objServer.tagInfo.strTagType = spinType.getSelectedItem().toString();
				//SET TAG CUSTOM FIELDS  
				Globals.activity.objServer.tagInfo.arTagCafs = arCafs;
				//PROCEED WITH TAG REGISTRATION
				Globals.activity.objServer.SendTagInfo();
			}
		});//END ON SUBMIT FORM CLICK
		
        // btnSave is the first entry. In RefreshCafs the first view is appended to the empty
        // layout, and each later one is inserted at childCount-1, i.e. just before it, so the
        // button stays last.
        arViews.add(btnSave);
        
        // One params object is shared by every row here: 10 px margins on left, top and right.
        // With weightSum 100, the 40/60 weights give the label 40% of the width and the spinner
        // 60%.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 0);

        //LAYOUT FOR CUSTOMER
  		LinearLayout layout = new LinearLayout(Globals.activity);
  		layout.setOrientation(LinearLayout.HORIZONTAL);
  		layout.setWeightSum(100);
  		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setLayoutParams(params);
		
		LinearLayout.LayoutParams paramsLblClients = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
		paramsLblClients.weight = 40;
		LinearLayout.LayoutParams paramsLblClients2 = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
		paramsLblClients2.weight = 60;
  		
		TextView labelClient = new TextView(Globals.activity);
  		labelClient.setText("Customer");
  		labelClient.setLayoutParams(paramsLblClients);
  		labelClient.setId(MainActivity.generateViewId());
		labelClient.setGravity(Gravity.LEFT);
		labelClient.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
  		layout.addView(labelClient);

  		spinClient = new Spinner(Globals.activity);
		spinClient.setBackgroundResource(R.drawable.item_rounded_gray);
  		
  		SpinnerAdapter adapterClient = new SpinnerAdapter(Globals.activity,
			    android.R.layout.simple_spinner_item, objServer.arClientNames);
		adapterClient.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
        
  		spinClient.setLayoutParams(paramsLblClients2);
  		spinClient.setBackgroundResource(R.drawable.item_rounded_gray);
  		
  		layout.addView(spinClient);
  		spinClient.setAdapter(adapterClient);
  		spinClient.setOnItemSelectedListener(new OnItemSelectedListener(){
  			public void onItemSelected(AdapterView<?> parent, View arg1,int position, long id)
  			{
  				// The handler is created inside the UI callback, so handleMessage runs on that
  				// thread's looper. It reads the spinner position when the reply arrives, not the
  				// position passed to onItemSelected.
  				Handler myMessages = new Handler()
	    		{
	    			@Override
	    			public void handleMessage(Message msg)
	    			{
	    				switch (msg.what)
	    				{
	    					//CLIENT OBJECTS RECEIVED
	    					case 125:
	    						if (objServer.isResultOK())
	    						{
	    							//FILL OBJECTS AND TYPES FOR SELECTED CUSTOMER
	    							if (!objServer.arClients[spinClient.getSelectedItemPosition()].mapClientConfig.containsKey("register_only_customer_to_tag"))
	    							{
			    						SpinnerAdapter adapterObjects = new SpinnerAdapter(Globals.activity,
			    							    android.R.layout.simple_spinner_item, 
			    							    objServer.GetObjectsByClient(Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId));
			    						adapterObjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    				        spinObject.setAdapter(adapterObjects); 
			    				        // Selecting position 0 and calling OnObjectSelected
			    				        // directly rebuilds the location and target rows for the
			    				        // new customer's first object.
			    				        spinObject.setSelection(0);
			    				        OnObjectSelected();
			    				        if(spinObject.getParent() != null && !arViews.contains(spinObject.getParent()))	((ViewGroup)spinObject.getParent()).setVisibility(View.VISIBLE);
			    			        	
			    				        //REFILL TAG TYPES
			    				        ArrayList<String> arTagTypes = new ArrayList<String>(objServer.GetActiveClient().mapTagTypes.keySet());
									    SpinnerAdapter adapterTypes = new SpinnerAdapter(Globals.activity,
									    	    android.R.layout.simple_spinner_item, arTagTypes);
						    			adapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						    			spinType.setAdapter(adapterTypes);
				    		        }	
			    			        
	    							//FILL CUSTOM FIELDS
	    							//Remove Previous Custom Fields 
	    			        		if(arCafs!=null)
	    			    			for(int i=0;i<arCafs.size();i++)
	    			    			{
	    			    				// Old custom field views are detached from the dialog
	    			    				// layout before arCafs is replaced, so they cannot stay on
	    			    				// screen after the type changes.
	    			    				View viewCaf = arCafs.get(i).GetLayoutField();
	    			    				if(viewCaf!=null)
	    			    					dialogLayout.removeView(viewCaf);
	    			    			}
	    							//Get/Add Custom Fields
	    							if (spinType!=null)
	    			        		arCafs = objServer.GetActiveClient().mapTagTypes.get(spinType.getSelectedItem().toString());
	    			        		if(arCafs!=null)
	    			        		{
	    				        		for (CustomAuditField caf : arCafs) 
	    				        			caf.bBiggerMargins = true;
	    				        		RefreshCafs(); 
	    			        		}
	    						}
	    						else
	    						{	
	    							Toast.makeText(Globals.activity,"Operation failed!\r\n" + 
	    							objServer.GetLastError(),Toast.LENGTH_LONG).show();
	    							// A failed object fetch is reported both to the user and
	    							// through SendError, and the dialog keeps its previous rows.
	    							objServer.SendError("EXTERNAL_GET_OBJECTS",objServer.GetLastException());
	    						}	
	    						break;
	    					}
	    			}
	    		};
				// The active client must be switched before the fetch, because the handler and the
				// save path read tag types and configuration through GetActiveClient.
				Globals.activity.objServer.SetActiveClient(spinClient.getSelectedItemPosition());
				objServer.GetClientObjectsExternal(myMessages);
  			}
  	  		public void onNothingSelected(AdapterView<?> parent) { }
  	  	});
  		arViews.add(layout);
  	
        
    	//ONLY USE ONE COMBO FOR CUSTOMER ID
        if (objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag"))
    	{
			//USE REGISTERED TAG FIELDS
        	arCafs = objServer.tagInfo.arTagCafs;
			RefreshCafs();  
			initialDialog.show();
			return;
    	}	
    	
        //LAYOUT FOR TYPE
  		layout = new LinearLayout(Globals.activity);
  		layout.setOrientation(LinearLayout.HORIZONTAL);
  		layout.setWeightSum(100);
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		TextView labelTask = new TextView(Globals.activity);
  		
  		labelTask.setText("Type");
  		labelTask.setLayoutParams(paramsLblClients);
  		labelTask.setId(MainActivity.generateViewId());
  		labelTask.setGravity(Gravity.LEFT);
  		labelTask.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
  		layout.addView(labelTask);
            	
  		spinType = new Spinner(Globals.activity);
  		spinType.setLayoutParams(paramsLblClients2);
		spinType.setBackgroundResource(R.drawable.item_rounded_gray);
		layout.addView(spinType);
  		//FILL TAG TYPES
        ArrayList<String> arTagTypes = new ArrayList<String>(objServer.GetActiveClient().mapTagTypes.keySet());
	    SpinnerAdapter adapterTypes = new SpinnerAdapter(Globals.activity,
	    	    android.R.layout.simple_spinner_item, arTagTypes);
		adapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinType.setAdapter(adapterTypes);
		spinType.setOnItemSelectedListener(new OnItemSelectedListener(){
  			public void onItemSelected(AdapterView<?> parent, View arg1,int position, long id)
  			{
  				//Remove Previous Custom Fields 
        		if(arCafs!=null)
	    			for(int i=0;i<arCafs.size();i++)
	    			{
	    				View viewCaf = arCafs.get(i).GetLayoutField();
	    				if(viewCaf!=null)
	    					dialogLayout.removeView(viewCaf);
	    			}
				//Get/Add Custom Fields
        		arCafs = objServer.GetActiveClient().mapTagTypes.get(spinType.getSelectedItem().toString());
        		if(arCafs!=null)
        		{
	        		for (CustomAuditField caf : arCafs) 
	        			caf.bBiggerMargins = true;
	        		RefreshCafs(); 
        		}
  			}
	        	
  	  		public void onNothingSelected(AdapterView<?> parent) { }
  	  	});	
        arViews.add(layout);
        
        //LAYOUT FOR TASK/LOCATION OBJECTS
  		layout = new LinearLayout(Globals.activity);
  		layout.setOrientation(LinearLayout.HORIZONTAL);
  		layout.setWeightSum(100);
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		
  		labelTask = new TextView(Globals.activity);
  		// The object row's label depends on the system type; the spinner content is the same
  		// either way.
  		if(Globals.GetSystemType()==Globals.eSystemTypes.AGSOne)
	  		labelTask.setText("Task");
	  	else
	  		labelTask.setText("Location");
  		
  		labelTask.setLayoutParams(paramsLblClients);
  		labelTask.setId(MainActivity.generateViewId());
  		labelTask.setGravity(Gravity.LEFT);
  		labelTask.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
  		layout.addView(labelTask);
        	
  		spinObject = new Spinner(Globals.activity);
		spinObject.setBackgroundResource(R.drawable.item_rounded_gray);
		
		spinObject.setLayoutParams(paramsLblClients2);
		spinObject.setOnItemSelectedListener(new OnItemSelectedListener(){
  			public void onItemSelected(AdapterView<?> parent, View arg1,int position, long id)
  			{
  				OnObjectSelected();
  			}
  			public void onNothingSelected(AdapterView<?> parent) { }
  	  	});	
  		layout.addView(spinObject);
  		// The first object list comes from the first client, matching the customer spinner's
  		// initial position 0; arClients must not be empty.
  		SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity,
			    android.R.layout.simple_spinner_item, 
			    objServer.GetObjectsByClient(objServer.arClients[0].nId));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinObject.setAdapter(adapter);       	
        arViews.add(layout);
        
        //CHECK FOR CUSTOM LOCATION
        LinkedHashMap<Integer,String> aLoc = objServer.arClients[0].arObjects[0].mapCustomLocation;
        if(aLoc!=null)
        {	
        	layoutFieldLoc = new LinearLayout(Globals.activity);
        	
			layoutFieldLoc.setOrientation(LinearLayout.HORIZONTAL);
			layoutFieldLoc.setWeightSum(100);
			layoutFieldLoc.setLayoutParams(params);
			layoutFieldLoc.setGravity(Gravity.CENTER_VERTICAL);
			
		  		labelTask = new TextView(Globals.activity);
			labelTask.setText("Location");
			
			labelTask.setLayoutParams(paramsLblClients);
			labelTask.setId(MainActivity.generateViewId());
			labelTask.setGravity(Gravity.LEFT);
			labelTask.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			layoutFieldLoc.addView(labelTask);
		    	
			spinLocation = new Spinner(Globals.activity);
			spinLocation.setLayoutParams(paramsLblClients2);
			spinLocation.setBackgroundResource(R.drawable.item_rounded_gray);
			layoutFieldLoc.addView(spinLocation);
			
        	//FILL LOCATIONS FOR SELECTED OBJECT
  			SpinnerAdapter adapterLocations = new SpinnerAdapter(Globals.activity,
  				    android.R.layout.simple_spinner_item, 
  				   objServer.arClients[0].arObjects[0].mapCustomLocation.values().toArray(new String[0]));
  			adapterLocations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  			spinLocation.setAdapter(adapterLocations);
			arViews.add(layoutFieldLoc);
        }
      
        //GET ALL CUSTOM FIELDS
        if (!objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag"))
			arCafs = objServer.tagInfo.arTagCafs;
		
        RefreshCafs();  
		initialDialog.show();
	}//END INITIALIZE()
	
	
	/**
	 * Rebuilds the rows that depend on the selected object: an optional location row and either a
	 * double (target plus area) or a single target dropdown. It then calls RefreshCafs. Any
	 * exception is only logged, leaving the dialog as it was at that point.
	 */
	public void OnObjectSelected()
	{
		//FILL LOCATIONS FOR SELECTED OBJECT
        try
		{
			ObjectInfo objectInfo = Globals.activity.objServer.GetObjectByIndex(spinClient.getSelectedItemPosition(), spinObject.getSelectedItemPosition());
			// A missing object shows a message and stops before any row is changed.
			if (objectInfo==null){Globals.ShowMessage(Globals.activity, "Could not get active object!");return;}
			 
			LinkedHashMap<Integer,String> aLoc = objectInfo.mapCustomLocation;
			if(aLoc!=null)
			{	//AVOID TO ADD LOCATTION IF ALREADY ADDED
				// The row counts as already present while attached to the dialog, which holds
				// after RefreshCafs has laid out an arViews list that contains it.
				if(layoutFieldLoc.getParent() == null)
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			        params.setMargins(10, 10, 10, 0);
		        	layoutFieldLoc = new LinearLayout(Globals.activity);
		        	
					layoutFieldLoc.setOrientation(LinearLayout.HORIZONTAL);
					layoutFieldLoc.setWeightSum(100);
					layoutFieldLoc.setLayoutParams(params);
					layoutFieldLoc.setGravity(Gravity.CENTER_VERTICAL);
					
					LinearLayout.LayoutParams paramsLblClients = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
					paramsLblClients.weight = 40;
					LinearLayout.LayoutParams paramsLblClients2 = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
					paramsLblClients2.weight = 60;
					
			  		TextView labelTask = new TextView(Globals.activity);
					labelTask.setText("Site");
					
					labelTask.setLayoutParams(paramsLblClients);
			  		labelTask.setId(MainActivity.generateViewId());
			  		labelTask.setGravity(Gravity.LEFT);
			  		labelTask.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			  		layoutFieldLoc.addView(labelTask);
			    	
					spinLocation = new Spinner(Globals.activity);
					spinLocation.setLayoutParams(paramsLblClients2);
					spinLocation.setBackgroundResource(R.drawable.item_rounded_gray);
					layoutFieldLoc.addView(spinLocation);
					arViews.add(layoutFieldLoc);
				}
				//FILL LOCATIONS FOR SELECTED OBJECT
				SpinnerAdapter adapterLocations = new SpinnerAdapter(Globals.activity,
						android.R.layout.simple_spinner_item, 
							aLoc.values().toArray(new String[aLoc.size()]));
				adapterLocations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    spinLocation.setAdapter(adapterLocations);	
			} 
			else
			{
				// Dropping the row from arViews makes the next RefreshCafs leave it out; remove is
				// a no-op if the row was not listed.
				arViews.remove(layoutFieldLoc);
			}
			
			// Target fields of the previously selected object are taken out of arViews and
			// forgotten, so the save handler and the next rebuild only see fields for this object.
			if(cafMultiTargets!=null && cafMultiTargets.GetLayoutField()!=null)
			{
				arViews.remove(cafMultiTargets.GetLayoutField());
				cafMultiTargets=null;
			}
			if(cafTargets!=null && cafTargets.GetLayoutField()!=null && cafTargets.GetLayoutField().getParent()!=null)
			{
				arViews.remove(cafTargets.GetLayoutField());
				cafTargets=null;
			}
			
			//CHECK IF MULTITARGETS EXISTS
			ClientInfo clientInfo = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()]; 
			// Targets are offered only when the client has them and the object's audit config does
			// not contain no_multitarget_object.
			if (clientInfo.bHaveMultiTargets && clientInfo.mapMultiTargets!=null && 
				!objectInfo.mapAuditConfig.containsKey("no_multitarget_object"))
			{
				//CHECK IF RISK AREA EXISTS
				if (objectInfo.mapRiskAreas!=null)
				{
					//CREATE DOUBLE SPINNER
					String strLabel = Globals.activity.getString(R.string.Region);
					// Client config can override the area label and, below, the target label;
					// otherwise string resources are used.
					String strAreaLabel = (clientInfo.mapClientConfig.containsKey("AreaLabel")) ? clientInfo.mapClientConfig.get("AreaLabel"):Globals.activity.getString(R.string.Area);
					
					//GET TARGETS
					TwoWayHashmap<Integer, String> mapTargets = objectInfo.mapMultiTargets;
					// Object-level targets take precedence; the client's map is the fallback when
					// the object has none.
					if (objectInfo.mapMultiTargets==null) mapTargets = clientInfo.mapMultiTargets;
					
					if (clientInfo.mapClientConfig.containsKey("MultiTargetLabel")) strLabel = clientInfo.mapClientConfig.get("MultiTargetLabel");
					cafMultiTargets = new CustomAuditField(CustomAuditField.Types.DOUBLE_DROPDOWN, strLabel, mapTargets, false);
					
					//INIT SPINNERS  
					//COPY TARGET LIST INITIAL
					TwoWayHashmap<Integer, String> mapTargetChoices = TwoWayHashmap.deepCopyOriginal(mapTargets);
					
					
					// The placeholder under key 0 goes into mapTargetChoices, the map handed to
					// InitDoubleSpinner, while cafMultiTargets itself was constructed with
					// mapTargets.
					mapTargetChoices.put(0 , "--- " + Globals.activity.getString(R.string.Select) + " ---");
					
					cafMultiTargets.InitDoubleSpinner(mapTargetChoices, objectInfo.mapRiskAreas, strAreaLabel);
					// These names label the values the save handler parses into nMultitargetID and
					// nRiskAreaID.
					cafMultiTargets.strValueName = "TargetID";
					cafMultiTargets.strValue2Name = "AreaID";
					cafMultiTargets.bBiggerMargins = true;
					cafMultiTargets.contextParent = initialDialog.getContext();
					// The view is added to arViews rather than arCafs, so it is laid out with the
					// fixed rows, above the tag-type custom fields.
					arViews.add(cafMultiTargets.GetView(true,cafMultiTargets.GetValue(),false));
				}
				else
				{
					TwoWayHashmap<Integer, String> mapTargets = clientInfo.mapMultiTargets;
					if (objectInfo.mapMultiTargets!=null) mapTargets = objectInfo.mapMultiTargets;
					String strLabel = Globals.activity.getString(R.string.Region);
					
					if (clientInfo.mapClientConfig.containsKey("MultiTargetLabel")) strLabel = clientInfo.mapClientConfig.get("MultiTargetLabel");
					
					//INIT SPINNER WITH EMPTY SELECTION FIRST
					TwoWayHashmap<Integer, String> mapTargetChoices = new TwoWayHashmap<Integer, String>();
					// Key 0 is put before the real targets are added, holding the "Select"
					// placeholder for the single dropdown.
					mapTargetChoices.put(0 , "--- " + Globals.activity.getString(R.string.Select) + " ---");
					mapTargetChoices.putAll(mapTargets);
					
					cafTargets = new CustomAuditField(CustomAuditField.Types.TYPE_DROPDOWN, strLabel, mapTargetChoices, false);
					cafTargets.strValueName = "TargetID";
					cafTargets.bBiggerMargins = true;
					cafTargets.contextParent = initialDialog.getContext();
					arViews.add(cafTargets.GetView(true,cafTargets.GetValue(),false));
				}
			}
			// Called once after all row changes, so the layout is rebuilt a single time per object
			// selection.
			RefreshCafs();
		}catch(Exception x){	x.printStackTrace();	}

        
	}
	
	/**
     * Redraw custom fields if fields are removed/added
     */
	public void RefreshCafs()
	{
		//REMOVE INITIALLY ALL CAFs
		LinearLayout layout = initialDialog.findViewById(R.id.mainLayout);
		// Everything is removed and re-added in order, so arViews and arCafs alone decide what the
		// dialog shows; arCafs must be non-null when this runs.
		layout.removeAllViews();
		
		//ADD CUSTOM FIELDS
		for(int i=0;i<arViews.size();i++)
			layout.addView(arViews.get(i),layout.getChildCount()-1);
		for(int i=0;i<arCafs.size();i++)	
		{
			// Each field's value is reset before its view is built, so every redraw starts from
			// the value ResetValue leaves rather than what was typed before.
			arCafs.get(i).ResetValue();
			layout.addView(arCafs.get(i).GetView(true,arCafs.get(i).GetValue(),false),layout.getChildCount()-1);
		}
		
		//ADD REGISTERED CAFs
		if (Globals.activity.objServer.tagInfo.arTagCafs != arCafs)
		for(int i=0;i<Globals.activity.objServer.tagInfo.arTagCafs.size();i++)
		{
			CustomAuditField caf = Globals.activity.objServer.tagInfo.arTagCafs.get(i);
			layout.addView(caf.GetView(true,caf.GetValue(),false),layout.getChildCount()-1);
		}
	}
	
	/**
     * Close dialog   
     */
	public void Close()
	{
		// cancel closes the static dialog, i.e. the one from the latest Initialize call.
		initialDialog.cancel();
	}
}
