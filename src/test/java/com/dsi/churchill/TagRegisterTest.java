/*
 * Drives the tag registration dialog end to end. Each test starts a CompanyServer serving a JSON
 * data file, points ServerManager.strServerURL at it and scans tag "04A1". It then works the
 * dialog's spinners and save button and checks row labels, spinner items, toasts and what the
 * server recorded. Server calls finish asynchronously, so assertions wait with WaitFor. The
 * helpers walk the dialog's mainLayout to find label TextViews, their rows and their inputs.
 */
package com.dsi.churchill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.Phone.Scan;
import static stubs.Phone.WaitFor;

import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.churchill.custom.Tags.TagRegisterCustom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CompanyServer;

/**
 * The dialog's jobs, from a tag scan on MainActivity, against the company server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TagRegisterTest
{
	CompanyServer companyServer;
	Dialog dialog;
	TagRegisterCustom tagRegister;

	/**
	 * The server must be up, with the URL set, before the scan, because the scan's customer load
	 * goes to strServerURL.
	 */
	void Start(String strDataFile) throws Exception
	{
		companyServer = StartServer(strDataFile);
		dialog = Scan("04A1");
		tagRegister = Globals.activity.m_tagRegister;
	}

	static CompanyServer StartServer(String strDataFile) throws Exception
	{
		// Port 0 lets the system pick a free port, which GetPort then reads back.
		CompanyServer server = new CompanyServer(0, strDataFile);
		// strServerURL is static, so it keeps this value for later tests until the next
		// StartServer.
		ServerManager.strServerURL = "http://localhost:" + server.GetPort();
		return server;
	}

	@After
	public void Stop()
	{
		companyServer.server.stop(0);
	}

	@Test
	public void ScanOpensDialogForFirstCustomer() throws Exception
	{
		Start("stubs/customers.json");
		assertEquals("Register TAG # 04A1", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
		assertEquals(Arrays.asList("Customer", "Type", "Task", "Location", "Region", "Area", "Serial", "Floor"), Labels());
		// The first customer in the data file is preselected.
		assertEquals("Harbour Stores", tagRegister.spinClient.getSelectedItem());
		assertEquals(Arrays.asList("--- Select ---", "North", "South"), Items(SpinnerOf("Region")));
		LinearLayout mainLayout = dialog.findViewById(R.id.mainLayout);
		// The save button is still the last child after all rows are added.
		assertEquals(R.id.btn_tagSave, mainLayout.getChildAt(mainLayout.getChildCount() - 1).getId());
	}

	@Test
	public void PickCustomerReloadsObjectsTypesAndTargets() throws Exception
	{
		Start("stubs/customers.json");
		tagRegister.spinClient.setSelection(1);
		// Picking a customer starts an asynchronous reload, so WaitFor polls until the new task
		// shows.
		assertTrue(WaitFor(() -> "Front desk".equals(tagRegister.spinObject.getSelectedItem())));
		//NO SITES; OBJECT TARGETS WITH RISK AREAS, UNDER THE CUSTOMER'S LABELS
		assertEquals(Arrays.asList("Customer", "Type", "Task", "Floor", "Zone", "Code"), Labels());
		assertEquals(Arrays.asList("--- Select ---", "East wing"), Items(SpinnerOf("Floor")));
	}

	@Test
	public void PickTypeReplacesFields() throws Exception
	{
		Start("stubs/customers.json");
		tagRegister.spinType.setSelection(1);
		assertTrue(WaitFor(() -> Labels().contains("Note")));
		assertFalse(Labels().contains("Serial"));
	}

	@Test
	public void PickObjectRebuildsSiteAndTargetRows() throws Exception
	{
		Start("stubs/customers.json");
		tagRegister.spinObject.setSelection(1);
		assertTrue(WaitFor(() -> !Labels().contains("Location")));
		assertEquals(Arrays.asList("Customer", "Type", "Task", "Region", "Serial", "Floor"), Labels());
		assertEquals(Arrays.asList("--- Select ---", "Dock A", "Dock B"), Items(SpinnerOf("Region")));
		//NO TARGETS FOR no_multitarget_object
		tagRegister.spinObject.setSelection(2);
		assertTrue(WaitFor(() -> Labels().contains("Site")));
		assertEquals(Arrays.asList("Customer", "Type", "Task", "Site", "Serial", "Floor"), Labels());
		assertEquals(Arrays.asList("Lobby"), Items(SpinnerOf("Site")));
	}

	@Test
	public void SaveChecksFieldsThenSendsAndCloses() throws Exception
	{
		Start("stubs/customers.json");
		dialog.findViewById(R.id.btn_tagSave).performClick();
		// The first save stops at the empty mandatory Serial field and shows its label with the
		// error text.
		assertEquals("Serial is required", ShadowToast.getTextOfLatestToast());
		((EditText) Row("Serial").getChildAt(1)).setText("SN-1");
		SpinnerOf("Floor").setSelection(1);
		SpinnerOf("Location").setSelection(1);
		SpinnerOf("Region").setSelection(2);
		SpinnerOf("Area").setSelection(1);
		WaitFor(() -> true);
		dialog.findViewById(R.id.btn_tagSave).performClick();
		assertTrue(WaitFor(() -> !dialog.isShowing()));
		assertEquals(Arrays.asList("/tag {\"tagId\":\"04A1\",\"customerId\":\"1\",\"objectId\":\"11\",\"locationId\":102,"
				+ "\"targetId\":2,\"areaId\":2,\"tagType\":\"Checkpoint\",\"fields\":{\"serial\":\"SN-1\",\"floor\":\"2\"}}"), companyServer.arReceived);
	}

	@Test
	public void ServerStoppedShowsToastsAndKeepsDialog() throws Exception
	{
		Start("stubs/customers.json");
		// With the server stopped, later calls fail to connect.
		companyServer.server.stop(0);
		tagRegister.spinClient.setSelection(1);
		assertTrue(WaitFor(() -> ShadowToast.shownToastCount() == 1));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Operation failed!"));
		((EditText) Row("Serial").getChildAt(1)).setText("SN-1");
		dialog.findViewById(R.id.btn_tagSave).performClick();
		assertTrue(WaitFor(() -> ShadowToast.shownToastCount() == 2));
		// A failed save leaves the dialog open.
		assertTrue(dialog.isShowing());
		//THE FIELDS KEPT FOR THE FAILED SAVE ARE DRAWN ONCE
		tagRegister.spinObject.setSelection(1);
		assertTrue(WaitFor(() -> !Labels().contains("Location")));
		assertEquals(Arrays.asList("Customer", "Type", "Task", "Floor", "Serial", "Floor"), Labels());
	}

	@Test
	public void ScanWithServerStoppedShowsError() throws Exception
	{
		companyServer = StartServer("stubs/customers.json");
		companyServer.server.stop(0);
		// The one-byte id {4} becomes tag "04"; no Scan helper is used, because no dialog is
		// expected.
		Robolectric.buildActivity(MainActivity.class, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_ID, new byte[] {4})).setup();
		assertTrue(WaitFor(() -> ShadowToast.shownToastCount() == 1));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
		// No dialog appears, because the failed load means message 125 never creates
		// TagRegisterCustom.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void FailedReloadIsReportedToServer() throws Exception
	{
		Start("stubs/customers.json");
		Path pathBadData = Files.createTempFile("customers", ".json");
		// "{}" is an object, not an array, so ReadClients throws and the reload fails.
		Files.writeString(pathBadData, "{}");
		// StartServer repoints strServerURL, so the reload and the error report both go to
		// badServer.
		CompanyServer badServer = StartServer(pathBadData.toString());
		tagRegister.spinClient.setSelection(1);
		assertTrue(WaitFor(() -> badServer.arReceived.size() == 1));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Operation failed!"));
		// Checks that the error report was posted to /error under the key EXTERNAL_GET_OBJECTS.
		assertTrue(badServer.arReceived.get(0).matches("/error .*\"key\":\"EXTERNAL_GET_OBJECTS\".*"));
		badServer.server.stop(0);
	}

	@Test
	public void CustomerOnlySendsChosenCustomer() throws Exception
	{
		Start("stubs/customers-only.json");
		assertNull(tagRegister.spinType);
		assertEquals(Arrays.asList("Customer"), Labels());
		ClientInfo[] arLoaded = Globals.activity.objServer.arClients;
		tagRegister.spinClient.setSelection(1);
		// A reload assigns a new array in ReadClients, so a changed reference shows that the
		// reload finished.
		assertTrue(WaitFor(() -> Globals.activity.objServer.arClients != arLoaded));
		dialog.findViewById(R.id.btn_tagSave).performClick();
		assertTrue(WaitFor(() -> !dialog.isShowing()));
		assertTrue(companyServer.arReceived.get(0).contains("\"customerId\":\"32\""));
	}

	//THE ROW LABELS, IN ORDER
	List<TextView> LabelViews(View view, List<TextView> arLabels)
	{
		// Buttons and EditTexts are TextViews too, so they are excluded; spinners are not entered,
		// so their item views never count as labels.
		if (view instanceof TextView && !(view instanceof Button) && !(view instanceof EditText))
			arLabels.add((TextView) view);
		else if (view instanceof ViewGroup && !(view instanceof Spinner))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				LabelViews(((ViewGroup) view).getChildAt(i), arLabels);
		return arLabels;
	}

	List<String> Labels()
	{
		List<String> arLabels = new ArrayList<String>();
		for (TextView label : LabelViews(dialog.findViewById(R.id.mainLayout), new ArrayList<TextView>()))
			arLabels.add(label.getText().toString());
		return arLabels;
	}

	LinearLayout Row(String strLabel)
	{
		for (TextView label : LabelViews(dialog.findViewById(R.id.mainLayout), new ArrayList<TextView>()))
			if (label.getText().toString().equals(strLabel))
				return (LinearLayout) label.getParent();
		return null;
	}

	Spinner SpinnerOf(String strLabel)
	{
		return (Spinner) Row(strLabel).getChildAt(1);
	}

	static List<Object> Items(Spinner spin)
	{
		List<Object> arItems = new ArrayList<Object>();
		// Reads the adapter's items rather than views, so every entry is listed, not just the one
		// shown.
		for (int i = 0; i < spin.getAdapter().getCount(); i++)
			arItems.add(spin.getAdapter().getItem(i));
		return arItems;
	}
}
