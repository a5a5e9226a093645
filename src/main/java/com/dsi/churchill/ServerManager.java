/*
 * Holds the customers loaded from the server and the outcome of the last call.
 * GetClientObjectsExternal and SendTagInfo both go through CallServer, which runs Request on a new
 * thread and then posts back to the handler's thread. On that thread it parses the answer, sets
 * m_exLast, m_bResultOK and m_strLastError, and only then sends the message id, so a message
 * handler always reads its own call's outcome. ReadClients builds the ClientInfo and ObjectInfo
 * graph that the lookup methods search. SendError runs apart from this and touches none of the
 * result state.
 */
package com.dsi.churchill;

import android.os.Handler;

import com.dsi.churchill.custom.CustomAuditField;
import com.dsi.churchill.custom.TwoWayHashmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BiConsumer;

/**
 * The app's link to the company server (HTTP with JSON). Calls run off the main thread and
 * report back to the given handler.
 */
public class ServerManager
{
	//SETTING: THE SERVER'S ADDRESS, THIS MACHINE BY DEFAULT
	public static String strServerURL = "http://localhost:8080";

	public String strTagID;
	public TagInfo tagInfo;
	/**
	 * Empty until the first successful load, so before then the lookups give empty lists or null.
	 */
	public ClientInfo[] arClients = new ClientInfo[0];
	public String[] arClientNames = new String[0];

	/**
	 * GetActiveClient indexes arClients with this value unchecked, so with no customers loaded it
	 * throws.
	 */
	private int m_nActiveClient = 0;
	private boolean m_bResultOK = false;
	private String m_strLastError = "";
	private Exception m_exLast;

	/**
	 * Parses a successful answer body; if it throws, CallServer counts the call as failed.
	 */
	private interface Answer { void Use(String strAnswer) throws Exception; }

	public ClientInfo GetActiveClient()
	{
		return arClients[m_nActiveClient];
	}

	public void SetActiveClient(int nIndex)
	{
		m_nActiveClient = nIndex;
	}

	public boolean isResultOK()
	{
		return m_bResultOK;
	}

	public String GetLastError()
	{
		return m_strLastError;
	}

	public Exception GetLastException()
	{
		return m_exLast;
	}

	/**
	 * Names of the customer's objects, in the order of its objects
	 */
	public ArrayList<String> GetObjectsByClient(int nClientID)
	{
		ArrayList<String> arNames = new ArrayList<String>();
		for (ObjectInfo objectInfo : GetObjectInfoByClient(nClientID))
			arNames.add(objectInfo.strName);
		return arNames;
	}

	public ArrayList<ObjectInfo> GetObjectInfoByClient(int nClientID)
	{
		// A new list on each call, so changing it leaves arObjects alone; an unknown id gives an
		// empty list.
		for (ClientInfo clientInfo : arClients)
			if (clientInfo.nId == nClientID)
				return new ArrayList<ObjectInfo>(Arrays.asList(clientInfo.arObjects));
		return new ArrayList<ObjectInfo>();
	}

	public ObjectInfo GetObjectByIDFromAll(int nObjectID)
	{
		// Returns the first object with that id, taking customers in arClients order, or null if
		// none matches.
		for (ClientInfo clientInfo : arClients)
			for (ObjectInfo objectInfo : clientInfo.arObjects)
				if (objectInfo.nId == nObjectID)
					return objectInfo;
		return null;
	}

	public ObjectInfo GetObjectByIndex(int nClientIndex, int nObjectIndex)
	{
		ObjectInfo[] arObjects = arClients[nClientIndex].arObjects;
		// An out-of-range object index gives null, but the customer index is not checked.
		return (nObjectIndex >= 0 && nObjectIndex < arObjects.length) ? arObjects[nObjectIndex] : null;
	}

	/**
	 * Loads the customers with their objects, targets and tag types, then sends message 125
	 */
	public void GetClientObjectsExternal(Handler handler)
	{
		// With no body, Request sends a GET.
		CallServer("/customers", null, handler, 125, this::ReadClients);
	}

	/**
	 * Sends tagInfo; MainActivity gets message 126 when it has finished
	 */
	public void SendTagInfo()
	{
		Map<String, Object> mapFields = new LinkedHashMap<String, Object>();
		// Each value is keyed by the field's server name, or by its label when it has none; a
		// repeated key keeps its first position but takes the later value.
		for (CustomAuditField caf : tagInfo.arTagCafs)
			mapFields.put(caf.strValueName != null ? caf.strValueName : caf.strLabel, caf.GetValue());
		Map<String, Object> mapTag = new LinkedHashMap<String, Object>();
		mapTag.put("tagId", strTagID);
		mapTag.put("customerId", tagInfo.strCustomerID);
		mapTag.put("objectId", tagInfo.strObjectID);
		// String ids go out as JSON strings and int ids as JSON numbers, e.g. "customerId":"1"
		// beside "locationId":102.
		mapTag.put("locationId", tagInfo.nLocationID);
		mapTag.put("targetId", tagInfo.nMultitargetID);
		mapTag.put("areaId", tagInfo.nRiskAreaID);
		mapTag.put("tagType", tagInfo.strTagType);
		mapTag.put("fields", mapFields);
		// No parser: for message 126, only success or failure matters.
		CallServer("/tag", new JSONObject(mapTag), Globals.activity.handlerMessages, 126, null);
	}

	/**
	 * Reports an error to the server under strKey; the last result stays as it was
	 */
	public void SendError(String strKey, Exception exError)
	{
		Map<String, Object> mapError = new HashMap<String, Object>();
		mapError.put("key", strKey);
		mapError.put("tagId", strTagID);
		// String.valueOf turns a null exception into the text "null" instead of throwing.
		mapError.put("error", String.valueOf(exError));
		final JSONObject objError = new JSONObject(mapError);
		// Runs on its own thread with no handler message, so the only trace of a failure is a
		// printed stack trace.
		new Thread(() -> {
			try { Request("/error", objError); }
			catch (Exception x) { x.printStackTrace(); }
		}, "ServerManager").start();
	}

	/**
	 * Calls the server off the main thread. Back on the handler's thread, it reads the answer,
	 * keeps how the call ended and sends nMessage.
	 */
	private void CallServer(final String strPath, final JSONObject objBody, final Handler handler, final int nMessage, final Answer answer)
	{
		new Thread(() -> {
			String strAnswer = null;
			Exception exCall = null;
			try { strAnswer = Request(strPath, objBody); }
			catch (Exception x) { exCall = x; }
			final String strResult = strAnswer;
			final Exception exResult = exCall;
			// Parsing and the state change happen on the handler's thread, so arClients is
			// replaced on the thread that reads it.
			handler.post(() -> {
				m_exLast = exResult;
				// The parser runs only after a successful request; an exception from it replaces
				// m_exLast, so an unreadable body counts as a failure.
				try { if (exResult == null && answer != null) answer.Use(strResult); }
				catch (Exception x) { m_exLast = x; }
				m_bResultOK = m_exLast == null;
				// A refused connection gives its exception message here, for example text
				// containing "Connection refused".
				m_strLastError = m_bResultOK ? "" : String.valueOf(m_exLast.getMessage());
				handler.sendEmptyMessage(nMessage);
			});
		}, "ServerManager").start();
	}

	private String Request(String strPath, JSONObject objBody) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(strServerURL + strPath).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		// A body turns the request into a POST carrying UTF-8 JSON.
		if (objBody != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) { out.write(objBody.toString().getBytes("UTF-8")); }
		}
		int nCode = connection.getResponseCode();
		// For a non-200 code the error stream is read so its text can go into the exception; that
		// stream may be null.
		InputStream in = nCode == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
		String strAnswer = "";
		if (in != null)
		{
			// The "\\A" delimiter makes the whole stream one token; an empty body leaves "".
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			if (scanner.hasNext()) strAnswer = scanner.next();
		}
		// Every code but 200 throws, other 2xx codes included, e.g. "Server error 500: " followed
		// by the body.
		if (nCode != HttpURLConnection.HTTP_OK)
			throw new Exception("Server error " + nCode + ": " + strAnswer);
		return strAnswer;
	}

	private void ReadClients(String strAnswer) throws Exception
	{
		// The answer must be a JSON array; an object such as "{}" throws here and the load fails.
		JSONArray arJson = new JSONArray(strAnswer);
		ClientInfo[] arNewClients = new ClientInfo[arJson.length()];
		String[] arNewNames = new String[arJson.length()];
		for (int i = 0; i < arJson.length(); i++)
		{
			JSONObject objClient = arJson.getJSONObject(i);
			ClientInfo clientInfo = arNewClients[i] = new ClientInfo();
			// id, name, tagTypes and objects must be present, since the get methods throw without
			// them; config, multiTargets, sites and riskAreas are optional.
			clientInfo.nId = objClient.getInt("id");
			clientInfo.strName = arNewNames[i] = objClient.getString("name");
			ReadConfig(objClient, clientInfo.mapClientConfig);
			clientInfo.mapMultiTargets = ReadIds(objClient.optJSONObject("multiTargets"));
			// True whenever a multiTargets object is given, even an empty one.
			clientInfo.bHaveMultiTargets = clientInfo.mapMultiTargets != null;

			JSONObject objTypes = objClient.getJSONObject("tagTypes");
			for (Iterator<String> it = objTypes.keys(); it.hasNext();)
			{
				String strType = it.next();
				JSONArray arFields = objTypes.getJSONArray(strType);
				ArrayList<CustomAuditField> arCafs = new ArrayList<CustomAuditField>();
				for (int f = 0; f < arFields.length(); f++)
				{
					JSONObject objField = arFields.getJSONObject(f);
					// Any type other than "dropdown", or no type at all, gives a text field;
					// values is null when it is absent.
					CustomAuditField caf = new CustomAuditField(
							"dropdown".equals(objField.optString("type")) ? CustomAuditField.Types.TYPE_DROPDOWN : CustomAuditField.Types.TYPE_TEXT,
							objField.getString("label"), ReadIds(objField.optJSONObject("values")), objField.optBoolean("mandatory"));
					// Null when absent, which makes SendTagInfo key the value by the field's
					// label.
					caf.strValueName = objField.optString("name", null);
					arCafs.add(caf);
				}
				clientInfo.mapTagTypes.put(strType, arCafs);
			}

			JSONArray arObjects = objClient.getJSONArray("objects");
			clientInfo.arObjects = new ObjectInfo[arObjects.length()];
			for (int o = 0; o < arObjects.length(); o++)
			{
				JSONObject objObject = arObjects.getJSONObject(o);
				ObjectInfo objectInfo = clientInfo.arObjects[o] = new ObjectInfo();
				objectInfo.nId = objObject.getInt("id");
				objectInfo.strName = objObject.getString("name");
				JSONObject objSites = objObject.optJSONObject("sites");
				if (objSites != null)
				{
					// Sites keep the JSON key order, whereas ReadIds maps are sorted by key; a key
					// that is not an integer throws and fails the whole load.
					LinkedHashMap<Integer, String> mapSites = objectInfo.mapCustomLocation = new LinkedHashMap<Integer, String>();
					ReadEntries(objSites, (strId, strName) -> mapSites.put(Integer.parseInt(strId), strName));
				}
				objectInfo.mapRiskAreas = ReadIds(objObject.optJSONObject("riskAreas"));
				objectInfo.mapMultiTargets = ReadIds(objObject.optJSONObject("multiTargets"));
				ReadConfig(objObject, objectInfo.mapAuditConfig);
			}
		}
		// Replaced only after every customer has parsed, so a failed load leaves the earlier data
		// in place.
		arClients = arNewClients;
		arClientNames = arNewNames;
	}

	private static TwoWayHashmap<Integer, String> ReadIds(JSONObject objIds)
	{
		// An absent object gives null, an empty one gives an empty map.
		if (objIds == null)
			return null;
		TwoWayHashmap<Integer, String> mapIds = new TwoWayHashmap<Integer, String>();
		ReadEntries(objIds, (strId, strName) -> mapIds.put(Integer.parseInt(strId), strName));
		return mapIds;
	}

	private static void ReadConfig(JSONObject objOwner, Map<String, String> mapConfig)
	{
		JSONObject objConfig = objOwner.optJSONObject("config");
		if (objConfig != null)
			ReadEntries(objConfig, mapConfig::put);
	}

	/**
	 * Hands each key of a JSON object, with its value as text, to the consumer
	 */
	private static void ReadEntries(JSONObject objEntries, BiConsumer<String, String> consumer)
	{
		for (Iterator<String> it = objEntries.keys(); it.hasNext();)
		{
			String strKey = it.next();
			// optString returns the value as text, so a number 5 arrives as "5".
			consumer.accept(strKey, objEntries.optString(strKey));
		}
	}
}
