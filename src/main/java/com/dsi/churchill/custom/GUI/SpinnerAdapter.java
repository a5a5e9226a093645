/*
 * An ArrayAdapter of strings whose closed view and drop-down rows both take their size in sp from
 * Globals.txtSize, read each time a row is drawn.
 */
package com.dsi.churchill.custom.GUI;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dsi.churchill.Globals;

import java.util.List;

/**
 * Spinner rows in the app's text size.
 */
public class SpinnerAdapter extends ArrayAdapter<String>
{
	public SpinnerAdapter(Context context, int nResource, List<String> arItems)
	{
		super(context, nResource, arItems);
	}

	public SpinnerAdapter(Context context, int nResource, String[] arItems)
	{
		super(context, nResource, arItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The cast needs the row layout's root to be a TextView, as with the simple_spinner_item
		// layout that CustomAuditField passes.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		return view;
	}
}
