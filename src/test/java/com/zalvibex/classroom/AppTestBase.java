package com.zalvibex.classroom;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalvibex.classroom.service.android.PrefetchImageService;
import com.zalvibex.library.accountmanager.authenticator.ServerAuthenticate;
import com.zalvibex.util.ImageUtil;

import lmsstub.LmsServer;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Each test gets a fresh server replacement on the same local port (the app keeps its server URL in static
 * fields, as it would for the life of its process), a device whose server.txt names it, and an AppHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerHost.class)
public abstract class AppTestBase {
	public static final String TEACHER = "teacher@example.com";
	public static final String STUDENT = "student1@example.com";
	public static final String PASSWORD = "secret";
	/**
	 * Zero on the first test, so the server takes any free port. Later tests reuse that port
	 * because the app keeps the first server URL in static fields.
	 */
	private static int port;

	protected LmsServer server;
	protected AppHost host;

	@Before
	public void startServer() throws Exception {
		// Runs before the server and AppHost exist, so nothing new is built on the previous test's
		// singletons.
		newProcess();
		server = LmsServer.start(port, Paths.get("stubs/server/data.json"));
		// Keeps the port the first start picked. With port 0 this is the only place it becomes
		// known.
		port = server.getPort();
		AppHost.prepareDevice(server.getBaseUrl());
		host = new AppHost();
	}

	/**
	 * Robolectric gives each test a new Application but keeps the app's static fields; these singletons hold
	 * the previous test's objects, which a new process would not have.
	 */
	private static void newProcess() throws Exception {
		reset(com.zalvibex.classroom.TokenManage.class, "tokenManage");
		reset(com.zalvibex.classroom.ui.dialog.DialogConfirm.class, "dialogInstance");
		reset(com.zalvibex.classroom.ui.dialog.DialogProgress.class, "dialogInstance");
		reset(MainApplication.class, "loginUser");
		MainApplication.UserEmail = ""; // compared with the account on every resume
		de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons(); // a queue left over would hold back new notices
	}

	/**
	 * Nulls a static field by reflection. The class must declare the field itself, and the field
	 * must be static and non-final.
	 */
	private static void reset(Class<?> type, String field) throws Exception {
		java.lang.reflect.Field keeper = type.getDeclaredField(field);
		keeper.setAccessible(true);
		keeper.set(null, null);
	}

	@After
	public void stopServer() {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		// The worker and services are stopped before the server. Otherwise they would keep running
		// into the next test, which starts a new server on the same port.
		app.terminateClientPollingWorker();
		host.stopServices(); // a countdown window left counting would send its answer in a later test
		server.stop();
	}

	/** An account as AuthenticatorActivity.finishLogin leaves it, signed in through the app's ServerAuthenticate. */
	protected Account signIn(String user) throws Exception {
		// A static URL, set on every sign-in so it names this test's server.
		ServerAuthenticate.OAUTH_URL = server.getBaseUrl();
		ServerAuthenticate.TokenData token = ServerAuthenticate.userLogin(user, PASSWORD, RuntimeEnvironment.getApplication(), "test");
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account(user, "com.zalvibex.lms.sync");
		manager.addAccountExplicitly(account, PASSWORD, null);
		// The refresh token goes into both an auth token slot and the user data, the two places
		// this setup fills.
		manager.setAuthToken(account, "Full access", token.getAccess_token());
		manager.setAuthToken(account, "refresh_token", token.getRefresh_token());
		manager.setUserData(account, "refresh_token", token.getRefresh_token());
		return account;
	}

	/** The account's access token as the app stored it, and the server's name for its user (null if refused). */
	protected String serverUserOf(Account account) throws Exception {
		String token = AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, "Full access");
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/my/profile?access_token=" + token).openConnection();
		// Any refusal, not only 401, gives null.
		if (conn.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = conn.getInputStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return new org.json.JSONObject(body).getJSONObject("result").getString("username");
		}
	}

	/** Asserts that the bitmap holds the pixels of the server's image file, as the JDK decodes that file. */
	protected static void assertPixelsOf(String serverFile, Bitmap bitmap) throws IOException {
		BufferedImage image = ImageIO.read(new File("stubs/server/files", serverFile));
		int width = image.getWidth();
		int height = image.getHeight();
		// Compared as one "WxH" string, so a size mismatch reports both sizes in a single message.
		Assert.assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
		int[] shown = new int[width * height];
		// Row stride is the width, so pixel (x, y) lands at index y * width + x, the same layout
		// getRGB fills.
		bitmap.getPixels(shown, 0, width, 0, 0, width, height);
		// Both sides are packed ARGB ints, so alpha is compared too.
		Assert.assertArrayEquals(serverFile, image.getRGB(0, 0, width, height, null, 0, width), shown);
	}

	/** The cache file of a slide image of "Light basics" (301), as PrefetchImageService and MyUrlImageViewHelper name it. */
	protected File slideCacheFile(String image) {
		return ImageUtil.getImageCacheFile("301", RuntimeEnvironment.getApplication(),
				server.getBaseUrl() + "/upload/session/" + image, ImageUtil.CACHE_TYPE.URL_CACHE);
	}

	/** Whether the app's prefetch has put the slide image in the cache and is over: its service gone from AppHost. */
	protected boolean prefetched(String image) {
		// The file can exist before the service ends. Requiring both means the prefetch is over,
		// not just started.
		return slideCacheFile(image).exists() && !host.isRunning(PrefetchImageService.class);
	}

	/** The dialog on top: of those still showing, the one shown last. */
	protected Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Dismissed dialogs stay in the shown list, so the newest one still showing is searched
		// for from the end.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	protected String dialogText() {
		Dialog dialog = dialog();
		// An empty string instead of null lets contains() checks fail plainly when no dialog is
		// up.
		return dialog == null ? "" : String.join("\n", AppHost.visibleTexts(dialog.getWindow().getDecorView()));
	}

	protected boolean waitForDialogText(String text, long millis) {
		return host.runUntil(() -> dialogText().contains(text), millis);
	}

	protected void clickInDialog(int id) {
		// Throws if no dialog is showing or it lacks the id. The step runs the work the click
		// posted.
		dialog().findViewById(id).performClick();
		host.step();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected boolean waitFor(Class<? extends Activity> type, long millis) {
		return host.runUntil(() -> type.isInstance(host.top()), millis);
	}

	protected String screenText() {
		Activity top = host.top();
		return top == null ? "" : String.join("\n", AppHost.visibleTexts(top.getWindow().getDecorView()));
	}

	protected boolean waitForText(String text, long millis) {
		return host.runUntil(() -> screenText().contains(text), millis);
	}

	/** The first showing TextView, in layout order, whose trimmed text is the given text. */
	protected static View findText(View view, String text) {
		// A hidden or gone view hides its whole subtree, even children marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Restarts the server replacement on the same port with an edited copy of data.json; returns its files folder, each file a link to stubs/server/files. */
	protected Path useData(Consumer<ObjectNode> edit) throws Exception {
		ObjectMapper json = new ObjectMapper();
		// data.json's root must be a JSON object, or this cast fails.
		ObjectNode data = (ObjectNode) json.readTree(new File("stubs/server/data.json"));
		edit.accept(data);
		Path dir = Files.createTempDirectory("lmsdata");
		Path files = Files.createDirectory(dir.resolve("files"));
		// Links, not copies, keep the real files untouched. Where symbolic links are unsupported,
		// createSymbolicLink throws.
		for (File file : new File("stubs/server/files").listFiles()) {
			Files.createSymbolicLink(files.resolve(file.getName()), file.toPath().toAbsolutePath());
		}
		json.writeValue(dir.resolve("data.json").toFile(), data);
		int port = server.getPort();
		// The old server must release the port before the new one binds it.
		server.stop();
		server = LmsServer.start(port, dir.resolve("data.json"));
		return files;
	}

	/** The first object node, the node itself or anywhere below it, that matches. */
	protected static ObjectNode find(JsonNode node, Predicate<JsonNode> match) {
		if (match.test(node)) {
			// The predicate must only accept object nodes; a match on any other node fails this
			// cast.
			return (ObjectNode) node;
		}
		// Depth-first in document order. Iterating an object walks its field values; iterating an
		// array walks its elements.
		for (JsonNode child : node) {
			// Value nodes below the root are never tested, only containers.
			ObjectNode found = child.isContainerNode() ? find(child, match) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the action with the AsyncTasks the app starts meanwhile held back, as on a slow network; returns them, to run later. */
	protected static List<Runnable> holdingBackgroundWork(Runnable action) {
		List<Runnable> held = new ArrayList<>();
		// Tasks submitted through the executor are collected here instead of running.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			action.run();
		} finally {
			// Restored even when the action throws, so no later code has its tasks silently held.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		return held;
	}

	/** Draws the top screen as a display frame does (the host lays screens out but draws none); always true. */
	protected boolean drawFrame() {
		View screen = host.top().getWindow().getDecorView();
		// The screen must be laid out first, because createBitmap rejects a zero width or height.
		screen.draw(new android.graphics.Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		// Returns true so it can sit before && in a runUntil condition and draw once per check.
		return true;
	}

	protected void click(int id) {
		View view = host.top().findViewById(id);
		// Throws if the top screen has no view with this id.
		view.performClick();
		host.step();
	}
}
