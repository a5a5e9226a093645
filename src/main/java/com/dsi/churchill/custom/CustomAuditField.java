/*
 * Builds the input for one field and reads its value back from the widgets. Each GetView call
 * makes a new vertical layout of rows, each with a label on 40 parts of the width and an input on
 * 60. The type decides the input: a text box, one spinner, or, after InitDoubleSpinner, two
 * spinners. Spinners show the map's values but report the matching key. CheckValue sets
 * strValueError, and GetView appends it to the first row's label.
 */
package com.dsi.churchill.custom;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.churchill.Globals;
import com.dsi.churchill.R;
import com.dsi.churchill.custom.GUI.SpinnerAdapter;

import java.util.ArrayList;

/**
 * One field of a tag type, or the target dropdowns: a row with a label and a text box,
 * one spinner, or two spinners.
 */
public class CustomAuditField
{
	public enum Types { TYPE_TEXT, TYPE_DROPDOWN, DOUBLE_DROPDOWN }

	public String strLabel;
	public String strValueError = "";
	public String strValueName;
	public String strValue2Name;
	public boolean bBiggerMargins = false;
	/**
	 * Read when the object is created, so Globals.activity must already be set; every view is
	 * built with this context.
	 */
	public Context contextParent = Globals.activity;

	private Types m_eType;
	private TwoWayHashmap<Integer, String> m_mapValues;
	private TwoWayHashmap<Integer, String> m_mapValues2;
	private String m_strLabel2;
	private boolean m_bMandatory;
	private LinearLayout m_layoutField;
	private EditText m_editValue;
	private Spinner m_spinValue;
	private Spinner m_spinValue2;

	public CustomAuditField(Types eType, String strLabel, TwoWayHashmap<Integer, String> mapValues, boolean bMandatory)
	{
		m_eType = eType;
		this.strLabel = strLabel;
		m_mapValues = mapValues;
		m_bMandatory = bMandatory;
	}

	/**
	 * Replaces the constructor's map. A DOUBLE_DROPDOWN needs this call before GetView, because
	 * AddSpinner reads m_mapValues2.
	 */
	public void InitDoubleSpinner(TwoWayHashmap<Integer, String> mapValues, TwoWayHashmap<Integer, String> mapValues2, String strLabel2)
	{
		m_mapValues = mapValues;
		m_mapValues2 = mapValues2;
		m_strLabel2 = strLabel2;
	}

	/**
	 * Builds a new row holding strValue, with the error text after the label if asked and the value fails
	 */
	public View GetView(boolean bEditable, String strValue, boolean bShowError)
	{
		m_layoutField = new LinearLayout(contextParent);
		m_layoutField.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int nMargin = bBiggerMargins ? 10 : 2;
		params.setMargins(nMargin, nMargin, nMargin, 0);
		m_layoutField.setLayoutParams(params);

		// Cleared so that GetValue and ResetValue act only on the widgets of this build.
		m_editValue = null;
		m_spinValue = m_spinValue2 = null;
		if (m_eType == Types.TYPE_TEXT)
		{
			m_editValue = new EditText(contextParent);
			m_editValue.setText(strValue);
			AddRow(strLabel, m_editValue);
		}
		else
		{
			m_spinValue = AddSpinner(strLabel, m_mapValues, strValue);
			if (m_eType == Types.DOUBLE_DROPDOWN)
				m_spinValue2 = AddSpinner(m_strLabel2, m_mapValues2, null);
		}
		// AddRow puts each row's input at child 1, so this enables or disables every input.
		for (int i = 0; i < m_layoutField.getChildCount(); i++)
			((LinearLayout) m_layoutField.getChildAt(i)).getChildAt(1).setEnabled(bEditable);
		// For example, a mandatory, empty "Serial" label becomes "Serial is required".
		if (bShowError && !CheckValue())
			((TextView) ((LinearLayout) m_layoutField.getChildAt(0)).getChildAt(0)).append(strValueError);
		return m_layoutField;
	}

	private Spinner AddSpinner(String strRowLabel, TwoWayHashmap<Integer, String> mapValues, String strValue)
	{
		Spinner spin = new Spinner(contextParent);
		spin.setBackgroundResource(R.drawable.item_rounded_gray);
		// Items follow the map's values() order; for a TwoWayHashmap, that is key order.
		ArrayList<String> arValues = new ArrayList<String>(mapValues.values());
		SpinnerAdapter adapter = new SpinnerAdapter(contextParent, android.R.layout.simple_spinner_item, arValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
		// Matches by key text: strValue "2" selects the entry whose key is 2, and a null or
		// unmatched value leaves the first item.
		for (int i = 0; i < arValues.size(); i++)
			if (String.valueOf(mapValues.getKey(arValues.get(i))).equals(strValue))
				spin.setSelection(i);
		AddRow(strRowLabel, spin);
		return spin;
	}

	private void AddRow(String strRowLabel, View viewInput)
	{
		LinearLayout layoutRow = new LinearLayout(contextParent);
		layoutRow.setOrientation(LinearLayout.HORIZONTAL);
		layoutRow.setWeightSum(100);
		TextView label = new TextView(contextParent);
		label.setText(strRowLabel);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 40));
		viewInput.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 60));
		layoutRow.addView(label);
		layoutRow.addView(viewInput);
		m_layoutField.addView(layoutRow);
	}

	/**
	 * The row last built by GetView
	 */
	public View GetLayoutField()
	{
		return m_layoutField;
	}

	/**
	 * The text typed, or the key of the chosen entry; empty when there is none
	 */
	public String GetValue()
	{
		// A text field returns its raw text, untrimmed.
		if (m_editValue != null)
			return m_editValue.getText().toString();
		return GetKey(m_mapValues, m_spinValue);
	}

	public String GetValue2()
	{
		return GetKey(m_mapValues2, m_spinValue2);
	}

	private static String GetKey(TwoWayHashmap<Integer, String> mapValues, Spinner spin)
	{
		if (spin == null || spin.getSelectedItem() == null)
			return "";
		// Looks up the key of the shown text, e.g. "North" gives "1" if North has key 1.
		return String.valueOf(mapValues.getKey(spin.getSelectedItem().toString()));
	}

	public void ResetValue()
	{
		if (m_editValue != null) m_editValue.setText("");
		// Position 0 is the entry with the smallest key.
		if (m_spinValue != null) m_spinValue.setSelection(0);
		if (m_spinValue2 != null) m_spinValue2.setSelection(0);
	}

	/**
	 * False for a mandatory field left empty, with strValueError set
	 */
	public boolean CheckValue()
	{
		// For a dropdown, the value is empty only when no item is selected.
		if (m_bMandatory && GetValue().isEmpty())
		{
			strValueError = " is required";
			return false;
		}
		strValueError = "";
		return true;
	}
}
