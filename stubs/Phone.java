// STAND-IN for the phone: Robolectric is the Android host here. It starts the company server stand-in,
// delivers an NFC tag scan to MainActivity as Android would, waits until the dialog is up, prints its
// title and rows, and writes target/dialog.png.
// Run: mvn -q test -Dtest=Phone -Dtag=04A1B2C3 [-Ddata=stubs/customers-only.json]
package stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.churchill.MainActivity;
import com.dsi.churchill.R;
import com.dsi.churchill.ServerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone
{
	@Test
	public void Run() throws Exception
	{
		CompanyServer companyServer = new CompanyServer(0, System.getProperty("data", "stubs/customers.json"));
		ServerManager.strServerURL = "http://localhost:" + companyServer.GetPort();
		Dialog dialog = Scan(System.getProperty("tag", "04A1B2C3"));
		System.out.println(((TextView) dialog.findViewById(android.R.id.title)).getText());
		Print(dialog.findViewById(R.id.mainLayout));
		View viewDecor = dialog.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(viewDecor.getWidth(), viewDecor.getHeight(), Bitmap.Config.ARGB_8888);
		viewDecor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/dialog.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("\nPicture: target/dialog.png");
		companyServer.server.stop(0);
	}

	/**
	 * Delivers a tag scan to MainActivity and waits until its dialog has loaded the customers
	 */
	public static Dialog Scan(String strTag)
	{
		Robolectric.buildActivity(MainActivity.class, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_ID, HexFormat.of().parseHex(strTag))).setup();
		WaitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Runs the main thread until no server call is under way and the condition holds (10 s at most)
	 */
	public static boolean WaitFor(BooleanSupplier condition)
	{
		for (long lEnd = System.currentTimeMillis() + 10000; System.currentTimeMillis() < lEnd;)
		{
			shadowOf(getMainLooper()).idle();
			boolean bServerCall = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				bServerCall |= thread.getName().equals("ServerManager");
			if (!bServerCall && shadowOf(getMainLooper()).isIdle() && condition.getAsBoolean())
				return true;
			try { Thread.sleep(10); } catch (InterruptedException x) { return false; }
		}
		return false;
	}

	private static void Print(View view)
	{
		if (view instanceof Spinner)
			System.out.print(" [" + ((Spinner) view).getSelectedItem() + "]");
		else if (view instanceof EditText)
			System.out.print(" [" + ((EditText) view).getText() + "]");
		else if (view instanceof Button)
			System.out.print("\n(" + ((Button) view).getText() + ")");
		else if (view instanceof TextView)
			System.out.print("\n" + ((TextView) view).getText() + ":");
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				Print(((ViewGroup) view).getChildAt(i));
	}
}
