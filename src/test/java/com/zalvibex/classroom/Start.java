/*
 * Starts the server replacement, points a fresh device at it or at the server named by
 * start.server, launches the app through AppHost and, when start.account is given, fills in and
 * submits the login screen. It then lets the app run for start.millis of app time, draws the top
 * screen and any dialog still showing over it into one bitmap, saves that as target/start.png and
 * prints the dialog's or screen's visible texts. The app's polling worker and the server are
 * stopped last.
 */
package com.zalvibex.classroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zalvibex.library.accountmanager.authenticator.AuthenticatorActivity;

import lmsstub.LmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

/**
 * The start: runs the app under Robolectric against the server replacement, as a person would start it on the
 * tablet. Run by the README's start command (mvn test -Dtest=Start), with optional -Dstart.account,
 * -Dstart.password and -Dstart.server (another server than the one started here) and -Dstart.port.
 * It ends by writing target/start.png and printing the texts on the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Integer.getInteger gives 0 when start.port is unset or not a number, the same port value
		// AppTestBase passes on its first start.
		LmsServer server = LmsServer.start(Integer.getInteger("start.port", 0), Paths.get("stubs/server/data.json"));
		// The replacement server is started even when start.server names another one; only the URL
		// written to the device changes.
		String serverUrl = System.getProperty("start.server", server.getBaseUrl());
		String account = System.getProperty("start.account", "");
		// Must run before launch, because the device's server setting is what the app reads on
		// starting.
		AppHost.prepareDevice(serverUrl);
		System.out.println("server replacement on " + server.getBaseUrl() + ", app pointed at " + serverUrl);
		AppHost host = new AppHost();
		host.launch();
		// Waits up to 15 s; its result is ignored here because the next line checks the top screen
		// again.
		host.runUntil(() -> host.top() instanceof AuthenticatorActivity, 15000);
		// With no account given, or if the login screen never came up, the app is left as it is
		// and simply run.
		if (host.top() instanceof AuthenticatorActivity && !account.isEmpty()) {
			Activity login = host.top();
			((TextView) login.findViewById(com.zalvibex.library.accountmanager.R.id.accountName)).setText(account);
			((TextView) login.findViewById(com.zalvibex.library.accountmanager.R.id.accountPassword))
					.setText(System.getProperty("start.password", ""));
			login.findViewById(com.zalvibex.library.accountmanager.R.id.submit).performClick();
			// A refused login leaves the login screen on top after 20 s, and the run goes on with
			// it.
			host.runUntil(() -> !(host.top() instanceof AuthenticatorActivity), 20000);
		}
		// 8000 ms of app time unless start.millis is set.
		host.run(Long.getLong("start.millis", 8000));
		// Only the latest dialog is considered; once it has been dismissed, the activity's own
		// window is reported instead.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : host.top().getWindow().getDecorView();
		// A fixed 1024x552 bitmap: parts of a larger window are cut off and a smaller one leaves
		// the rest transparent.
		Bitmap bitmap = Bitmap.createBitmap(1024, 552, Bitmap.Config.ARGB_8888);
		// The activity is always drawn first, so a dialog drawn at the next step lands on top of
		// it as on a screen.
		host.top().getWindow().getDecorView().draw(new Canvas(bitmap));
		// A reference comparison: true only when a showing dialog was chosen above.
		if (screen != host.top().getWindow().getDecorView()) {
			screen.draw(new Canvas(bitmap));
		}
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + host.top().getClass().getSimpleName() + (screen == host.top().getWindow().getDecorView() ? "" : " with a dialog"));
		for (String text : AppHost.visibleTexts(screen)) {
			System.out.println("  " + text);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		((MainApplication) org.robolectric.RuntimeEnvironment.getApplication()).terminateClientPollingWorker();
		server.stop();
	}
}
