package com.dsi.churchill;

import android.content.Context;
import android.widget.Toast;

/**
 * App-wide state and settings.
 */
public class Globals
{
	public enum eSystemTypes { AGSOne, Standard }

	//SETTINGS
	public static eSystemTypes eSystemType = eSystemTypes.AGSOne;
	public static float txtSize = 16;

	/**
	 * The running MainActivity, set as it starts.
	 */
	public static MainActivity activity;

	public static eSystemTypes GetSystemType()
	{
		return eSystemType;
	}

	public static void ShowMessage(Context context, String strMessage)
	{
		Toast.makeText(context, strMessage, Toast.LENGTH_LONG).show();
	}
}
