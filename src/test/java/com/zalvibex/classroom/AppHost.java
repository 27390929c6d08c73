package com.zalvibex.classroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, and no more: points the app at a server through server.txt
 * (the file the login screen writes), reports a connected Wi-Fi, starts the launcher activity, creates and
 * resumes each activity the app starts, hands results back to the caller when one finishes, hands each service
 * start to its service and destroys a stopped service (and, when a test ends, those still running), and runs the
 * main looper while the app's background threads work.
 */
public class AppHost {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/** The running services by class name, and the id of each one's latest start. */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Integer> lastStartIds = new HashMap<>();

	/** Writes server.txt as AuthenticatorActivity.changeserver does, and turns Wi-Fi on. */
	public static void prepareDevice(String serverUrl) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "server.txt");
		// server.txt goes where AppConfig reads it. The directory may not exist yet in a fresh
		// test environment.
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			for (String name : new String[] {"message", "textbook", "course", "practice", "classroom"}) {
				// AppConfig skips the blank line after each entry, since it matches no prefix.
				writer.write(name + "_host=" + serverUrl + "\n\n");
			}
		}
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Sets both the Wi-Fi entry and the active network, for code that asks either way.
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Starts the launcher activity, as the home screen would. */
	public Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return start(intent, -1);
	}

	public Activity start(Intent intent, int requestCode) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				componentClass(intent.getComponent().getClassName(), Activity.class), intent);
		stack.add(controller);
		requestCodes.add(requestCode);
		// setup runs the launch sequence up to a resumed, visible activity.
		controller.setup();
		return controller.get();
	}

	/** The app's class that an intent names, as the manifest declares it. */
	private static <T> Class<? extends T> componentClass(String name, Class<T> kind) {
		try {
			return Class.forName(name).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The user goes to the home screen and back to the app: the top screen is paused, stopped, restarted and resumed. */
	public void leaveAndReturn() {
		// Needs at least one activity on the stack.
		stack.get(stack.size() - 1).pause().stop().restart().resume();
		step();
	}

	/** Runs the app until the condition holds or the time is up; returns whether it held. */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Always takes at least one step, and the condition is read after each step.
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public void run(long millis) {
		// Never ends early; it steps until the time has passed.
		runUntil(() -> false, millis);
	}

	/** One turn: main looper, services started or stopped and activities started or finished since the last turn. */
	public void step() {
		// Moves the looper's clock 100 ms per turn, running delayed posts that fall due in it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		startAndStopServices();
		// Robolectric hands the started activities back newest first; start them in the order the app started them
		List<ShadowActivity.IntentForResult> startedInOrder = new ArrayList<>();
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
			startedInOrder.add(0, next);
		}
		for (ShadowActivity.IntentForResult started : startedInOrder) {
			Intent intent = started.intent;
			ComponentName component = intent.getComponent();
			// Implicit intents are resolved against the app's own activities only.
			if (component == null) {
				component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
				if (component == null) {
					continue; // another app's screen (installer, settings): not here
				}
				intent.setComponent(component);
			}
			start(intent, started.requestCode);
		}
		// Walks from the top down, so removing index i leaves the lower indices valid.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			Activity activity = controller.get();
			if (activity.isFinishing() && !activity.isDestroyed()) {
				controller.pause().stop().destroy();
				stack.remove(i);
				int requestCode = requestCodes.remove(i);
				// A result goes only to the activity directly below, and only for a request code
				// of 0 or more. launch uses -1.
				if (i > 0 && requestCode >= 0) {
					Activity caller = stack.get(i - 1).get();
					shadowOf(caller).receiveResult(new Intent(activity.getIntent()), shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				}
				// The one below is resumed only when the finished activity was on top.
				if (i > 0 && i == stack.size()) {
					stack.get(i - 1).resume();
				}
			}
		}
	}

	/**
	 * As Android does: a service is created at its first start and gets onStartCommand for each start (an
	 * IntentService hands the intent to its worker thread); stopService, or stopSelf for its latest start, destroys it.
	 */
	private void startAndStopServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(componentClass(name, Service.class), intent).create();
				services.put(name, service);
			}
			// Start ids count from 1 per service and begin again after it is destroyed.
			int startId = lastStartIds.merge(name, 1, Integer::sum);
			service.get().onStartCommand(intent, 0, startId);
		}
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			destroyService(intent.getComponent().getClassName());
		}
		// Iterates a copy because destroyService removes from the map.
		for (String name : new ArrayList<>(services.keySet())) {
			ShadowService shadow = shadowOf(services.get(name).get());
			// A stop-self id of 0 stops at once. Otherwise only the latest start's id stops the
			// service, so an older start cannot end newer work.
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(name))) {
				destroyService(name);
			}
		}
	}

	/** Destroys the services still running: they end with the app's process, and their threads with them. */
	public void stopServices() {
		for (String name : new ArrayList<>(services.keySet())) {
			destroyService(name);
		}
	}

	/** Whether a service of the app is running: started and not yet destroyed. */
	public boolean isRunning(Class<? extends Service> type) {
		// Counts only services started through step.
		return services.containsKey(type.getName());
	}

	private void destroyService(String name) {
		ServiceController<? extends Service> service = services.remove(name);
		lastStartIds.remove(name);
		if (service != null) {
			service.destroy();
		}
	}

	/** The texts shown on the top screen, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A GONE or INVISIBLE view hides its whole subtree, children included.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are left out, and the rest are trimmed.
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
