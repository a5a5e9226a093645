/*
 * Turns an NFC tag scan into a customer load and then a registration dialog. A tag-discovered
 * intent has its id bytes turned into hex, which is stored with a fresh TagInfo on the
 * ServerManager before the customers are requested. ServerManager reports back through
 * handlerMessages: message 125 after the customer load and 126 after a registration was sent.
 * Globals.activity is set in onCreate so that other classes can reach this activity and its
 * handler.
 */
package com.dsi.churchill;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.dsi.churchill.custom.Tags.TagRegisterCustom;

/**
 * The start: a scanned NFC tag loads the customers and opens the tag registration dialog.
 */
public class MainActivity extends Activity
{
	public ServerManager objServer = new ServerManager();
	TagRegisterCustom m_tagRegister;

	/**
	 * Bound to the main looper, so ServerManager's results are read, and the dialog is touched, on
	 * the UI thread.
	 */
	public Handler handlerMessages = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				//CUSTOMERS LOADED FOR A SCANNED TAG
				case 125:
					// CallServer sets the result state just before sending the message, so
					// isResultOK and GetLastError describe the load that sent 125.
					if (objServer.isResultOK())
					{
						m_tagRegister = new TagRegisterCustom();
						m_tagRegister.Initialize(objServer);
					}
					else
						Globals.ShowMessage(MainActivity.this, objServer.GetLastError());
					break;
				//TAG REGISTRATION SENT
				case 126:
					if (objServer.isResultOK())
					{
						Toast.makeText(MainActivity.this, "TAG registered", Toast.LENGTH_SHORT).show();
						// Closes the dialog created for message 125.
						m_tagRegister.Close();
					}
					else
					{
						Globals.ShowMessage(MainActivity.this, objServer.GetLastError());
						// The failure is also reported to the server under SEND_TAG_INFO;
						// SendError leaves isResultOK and the last error as they were.
						objServer.SendError("SEND_TAG_INFO", objServer.GetLastException());
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before the scan, because ServerManager.SendTagInfo and every new CustomAuditField
		// read Globals.activity.
		Globals.activity = this;
		OnTagScanned(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		OnTagScanned(intent);
	}

	private void OnTagScanned(Intent intent)
	{
		byte[] arId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		// Intents that are not ACTION_TAG_DISCOVERED, or that carry no tag id, are ignored, so a
		// plain launch loads nothing.
		if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) || arId == null)
			return;
		StringBuilder strId = new StringBuilder();
		// Each byte becomes two uppercase hex digits; for example, bytes {0x04, 0xA1} give "04A1".
		for (byte b : arId)
			strId.append(String.format("%02X", b));
		objServer.strTagID = strId.toString();
		// A new TagInfo for each scan, so no choices from an earlier registration carry over.
		objServer.tagInfo = new TagInfo();
		objServer.GetClientObjectsExternal(handlerMessages);
	}

	/**
	 * A fresh view id each call
	 */
	public static int generateViewId()
	{
		return View.generateViewId();
	}
}
