/*
 * A stand-in for the StandOut floating-window library (wei.mark.standout, the project's customised
 * fork), which no registry serves. Written for this project from its callers
 * (FloatCountdownWindow, PhotoPreviewPopupWindow, QuestionShowingActivityStudent, CanvasActivity);
 * it holds only what they use.
 */
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.ui.Window;

/**
 * A Service that shows floating windows over other apps. Each window has an id; the static
 * show/close/showWithData calls start the service with an Intent whose action says what to do.
 */
public abstract class StandOutWindow extends Service {

    private static final String TAG = "StandOutWindow";

    public static final String ACTION_SHOW = "SHOW";
    public static final String ACTION_CLOSE = "CLOSE";
    public static final String ACTION_SEND_DATA = "SEND_DATA";

    /** Intent extras: the window id, the data bundle and an optional reply messenger. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_BUNDLE = "bundle_key";
    public static final String EXTRA_MESSENGER = "handle_messenger";

    public static final int DEFAULT_ID = 0;

    private final SparseArray<Window> windows = new SparseArray<Window>();
    private WindowManager windowManager;

    /** Shows the window with this id (creating it if it is not shown yet). */
    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).putExtra(EXTRA_ID, id).setAction(ACTION_SHOW));
    }

    /** Closes the window with this id. */
    public static void close(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).putExtra(EXTRA_ID, id).setAction(ACTION_CLOSE));
    }

    /**
     * Sends the intent (aimed at the window's service, action SEND_DATA, extras "id", "bundle_key"
     * and optionally "handle_messenger") to the window, showing the window first if it is not shown.
     */
    public static void showWithData(Context context, Intent intent) {
        context.startService(intent);
    }

    /** Inflates the window's content into frame. */
    public abstract void createAndAttachView(int id, FrameLayout frame);

    /** Size and position of the window. */
    public abstract StandOutLayoutParams getParams(int id);

    /**
     * Never read here; the library uses these flags for window decoration, dragging and focus.
     */
    public int getFlags(int id) {
        return 0;
    }

    /** Called before the window is removed; returning true keeps it open. */
    public boolean onClose(int id, Window window) {
        return false;
    }

    /** Receives the bundle and messenger of a SEND_DATA intent. */
    public void onReceiveData(int id, Bundle data, Messenger handle_messenger) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            int id = intent.getIntExtra(EXTRA_ID, DEFAULT_ID);
            if (ACTION_SHOW.equals(action)) {
                show(id);
            } else if (ACTION_CLOSE.equals(action)) {
                close(id);
            } else if (ACTION_SEND_DATA.equals(action)) {
                show(id);
                Bundle data = intent.getBundleExtra(EXTRA_BUNDLE);
                Messenger messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
                onReceiveData(id, data, messenger);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // the windows go with the service, each told through onClose as close(id) tells it
        while (windows.size() > 0) {
            onClose(windows.keyAt(0), windows.valueAt(0));
            removeWindow(windows.keyAt(0));
        }
        super.onDestroy();
    }

    private void show(int id) {
        if (windows.get(id) != null) {
            return;
        }
        // No foreground notification is posted here, whereas the library runs the service in the
        // foreground while showing windows.
        Window window = new Window(this, id);
        createAndAttachView(id, window);
        windows.put(id, window);
        windowManager.addView(window, getParams(id));
        Log.d(TAG, "window " + id + " shown");
    }

    private void close(int id) {
        Window window = windows.get(id);
        if (window == null) {
            return;
        }
        if (onClose(id, window)) {
            return;
        }
        removeWindow(id);
        if (windows.size() == 0) {
            stopSelf();
        }
    }

    private void removeWindow(int id) {
        Window window = windows.get(id);
        windows.remove(id);
        windowManager.removeView(window);
        Log.d(TAG, "window " + id + " closed");
    }

    /** Moves or resizes a shown window; nothing happens if the window is not shown. */
    public void updateViewLayout(int id, StandOutLayoutParams params) {
        Window window = windows.get(id);
        if (window == null) {
            return;
        }
        windowManager.updateViewLayout(window, params);
    }

    /**
     * Overlay window parameters. x and y are the top-left corner in pixels, kept inside the
     * display, so Integer.MAX_VALUE puts the window at the right or bottom edge.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            super(w, h, TYPE_APPLICATION_OVERLAY,
                    FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            x = Math.max(0, Math.min(xpos, metrics.widthPixels - w));
            y = Math.max(0, Math.min(ypos, metrics.heightPixels - h));
        }
    }
}
