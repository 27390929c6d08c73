/*
 * Shows a small floating countdown clock as a StandOut window; createAndAttachView labels it with
 * the COUNTDOWN_SEC value already set. Bundles sent to the window carry start and stop flags that
 * drive a background task, which lowers the static COUNTDOWN_SEC once a second and redraws the
 * label and circular progress on each tick. When the count runs out, the task sends an empty
 * Message to the messenger kept from a bundle. An orientation listener rotates the clock with the
 * device, using a fixed corner position when forced positioning is on and the default layout
 * otherwise. COUNTDOWN_SEC is written on the task thread and read on the UI thread.
 */
package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

public class FloatCountdownWindow extends StandOutWindow {

    private static final String TAG = FloatCountdownWindow.class.getSimpleName();

    /**
     * Fixed id passed to every layout update made by this window.
     */
    public static final int WINDOW_ID = 3277;

    /**
     * Window size and an assumed screen size in px; the forced position is computed from these
     * constants, not from the real display.
     */
    private static final int CUSTOM_VIEW_HEIGHT = 140;
    private static final int CUSTOM_VIEW_WIDTH = 140;
    private static final int SCREEN_HEIGHT = 600;
    private static final int SCREEN_WIDTH = 1024;

    /**
     * Static and public, so every instance shares one remaining-seconds value.
     */
    public static int COUNTDOWN_SEC = 0;

    private TextView countdownTextView;
    private HoloCircularProgressBar countdownProgressBar;
    private CountdownClockUpdateTask countdownUpdateTask;
    private RelativeLayout parentLayout;
    private MyOrientationEventListener myOrientationEventListener;
    /**
     * Rotation buckets set in forced mode; in normal mode currentOrientation instead holds the
     * configuration orientation value.
     */
    private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    /**
     * -1 matches no value, so the first non-forced sensor event always re-applies the layout.
     */
    private int currentOrientation = -1;
    /**
     * Progress fraction reached so far; stepNum is added on each tick.
     */
    private float progressStep = 0;
    /**
     * Evaluated when the instance is made; with COUNTDOWN_SEC at 0, float division gives Infinity
     * instead of throwing, and startCountdown recomputes it.
     */
    private float stepNum = 1.0f / COUNTDOWN_SEC;
    /**
     * Extra degrees added to every rotation: 90 on EOS, set to 0 in createAndAttachView otherwise.
     */
    private float eosOrientationDiff = 90f;


    @Override
    public boolean onClose(int id, Window window) {
        // The flag ends the loop at its next check, and cancel(true) interrupts the sleep; the
        // interrupt alone can't stop it because the loop swallows InterruptedException.
        countdownUpdateTask.isCanceled = true;
        countdownUpdateTask.cancel(true);
        if (myOrientationEventListener != null)
            myOrientationEventListener.disable();
        // With the listener null, onReceiveData ignores later bundles.
        myOrientationEventListener = null;
        return false;
    }


    /**
     * Taken from a bundle's messenger for the finish notification; a bundle without one keeps the
     * previous messenger.
     */
    private Messenger callbackMessenger = null;

    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View flowWindow = inflater.inflate(R.layout.float_countdown_window,
                frame, true);

        parentLayout = (RelativeLayout) flowWindow
                .findViewById(R.id.float_countdown_parent);
        countdownTextView = (TextView) flowWindow
                .findViewById(R.id.float_textview_activity_countdown);
        countdownProgressBar = (HoloCircularProgressBar) flowWindow
                .findViewById(R.id.float_progressbar_countdown);
        // Label padding: 10 to 99 gets a space on each side, under 10 (0 and negatives included)
        // two trailing spaces, 100 or more none.
        if (100 > COUNTDOWN_SEC && 9 < COUNTDOWN_SEC) {
            countdownTextView.setText(" " + COUNTDOWN_SEC + " ");
        } else if (10 > COUNTDOWN_SEC) {
            countdownTextView.setText(COUNTDOWN_SEC + "  ");
        } else {
            countdownTextView.setText("" + COUNTDOWN_SEC);
        }
        countdownProgressBar.setProgress(0f);
        // The task is only created here; a start flag in onReceiveData runs it.
        countdownUpdateTask = new CountdownClockUpdateTask();
        myOrientationEventListener = new MyOrientationEventListener(
                getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL);
        // The listener is enabled only when the device can report orientation.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        if (!AppContext.IS_EOS) {
            eosOrientationDiff = 0.0f;
        }
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getParams(int id) {

        return new StandOutWindow.StandOutLayoutParams(id, CUSTOM_VIEW_WIDTH, CUSTOM_VIEW_HEIGHT, Integer.MAX_VALUE, + 0);
    }

    private StandOutWindow.StandOutLayoutParams getForcedPositionParams(int id) {
        // Worked: on EOS x = 600 - 140 = 460 with y at Integer.MAX_VALUE; otherwise x = 1024 - 140
        // - 100 = 784 with y 0.
        if (AppContext.IS_EOS) {
            return new StandOutWindow.StandOutLayoutParams(WINDOW_ID, CUSTOM_VIEW_WIDTH, CUSTOM_VIEW_HEIGHT, SCREEN_HEIGHT - CUSTOM_VIEW_HEIGHT, Integer.MAX_VALUE);
        } else {
            return new StandOutWindow.StandOutLayoutParams(id, CUSTOM_VIEW_WIDTH, CUSTOM_VIEW_HEIGHT, SCREEN_WIDTH - CUSTOM_VIEW_WIDTH - 100, 0);
        }
    }


    @Override
    public int getFlags(int id) {
        return super.getFlags(id);
    }

    @Override
    public void onReceiveData(int id, Bundle data, Messenger handle_messenger) {
        // The whole bundle, start and stop included, is ignored once the window is closed.
        if (data != null && myOrientationEventListener != null) {
            // Read from every bundle with a false default, so a bundle without the flag puts the
            // window back to the default layout.
            myOrientationEventListener.forcedPosition = data.getBoolean("force_position", false);
            if (myOrientationEventListener.forcedPosition) {
                updateViewLayout(WINDOW_ID, getForcedPositionParams(WINDOW_ID));
            } else {
                updateViewLayout(WINDOW_ID, getParams(WINDOW_ID));
            }
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            parentLayout.setRotation(display.getRotation());
            if (handle_messenger != null) {
                callbackMessenger = handle_messenger;
            }
            // Start wins when both flags are set; stop is read only when start is absent.
            if (data.getBoolean("startCountdown", false)) {
                startCountdown();
            } else {
                if (data.getBoolean("stopCountdown", false)) {
                    stopCountdown();
                }
            }
        }
    }

    private void startCountdown() {
        // Progress restarts from zero with a step of 1/N; e.g. a 60-second count adds about 0.0167
        // per tick.
        progressStep = 0;
        stepNum = 1.0f / COUNTDOWN_SEC;
        // An AsyncTask runs only once, so a start after a stop, or a second start, on the same
        // window stops the task it has and counts on a new one.
        if (countdownUpdateTask.getStatus() != AsyncTask.Status.PENDING) {
            countdownUpdateTask.isCanceled = true;
            countdownUpdateTask.cancel(true);
            countdownUpdateTask = new CountdownClockUpdateTask();
        }
        // The thread pool executor runs it alongside other AsyncTasks instead of queuing it behind
        // them on the default serial executor.
        countdownUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                COUNTDOWN_SEC);
    }

    private void stopCountdown() {
        // Stopping also dismisses the confirm dialog and turns off rotation tracking.
        DialogConfirm.dismissDialog();
        myOrientationEventListener.disable();
        // Only a task not yet cancelled shows its final value; a negative count shows as 0, in red
        // at 15 or fewer.
        if (!countdownUpdateTask.isCancelled()) {
            if (COUNTDOWN_SEC <= 15) {
                countdownTextView
                        .setTextColor(getResources()
                                .getColor(
                                        R.color.textview_activity_countdown_red));
            }
            int countdownNum = 0;
            if (COUNTDOWN_SEC > 0) {
                countdownNum = COUNTDOWN_SEC;
            }

            if (100 > countdownNum && 9 < countdownNum) {
                countdownTextView.setText(" " + countdownNum + " ");
            } else if (10 > countdownNum) {
                countdownTextView.setText(countdownNum + "  ");
            } else {
                countdownTextView.setText("" + countdownNum);
            }
        }
        // If the task is still running, cancelling means onPostExecute won't run, so a stopped
        // countdown sends no message to callbackMessenger.
        countdownUpdateTask.isCanceled = true;
        countdownUpdateTask.cancel(true);
    }

    /**
     * Runs on the UI thread once per tick; the text turns red at 15 seconds or fewer and is not
     * reset here.
     */
    private void updateCountdownText() {
        if (COUNTDOWN_SEC <= 15) {
            countdownTextView
                    .setTextColor(getResources()
                            .getColor(
                                    R.color.textview_activity_countdown_red));
        }

        if (100 > COUNTDOWN_SEC && 9 < COUNTDOWN_SEC) {
            countdownTextView.setText(" " + COUNTDOWN_SEC + " ");
        } else if (10 > COUNTDOWN_SEC) {
            countdownTextView.setText(COUNTDOWN_SEC + "  ");
        } else {
            countdownTextView.setText("" + COUNTDOWN_SEC);
        }

        // For a 60-second count each tick adds 1/60, so the tick that shows 0 brings the bar to
        // 60/60.
        progressStep += stepNum;
        countdownProgressBar.setProgress(progressStep);

    }

    /**
     * isCanceled is this task's own stop flag, separate from AsyncTask's isCancelled().
     */
    private class CountdownClockUpdateTask extends AsyncTask<Integer, Void, Boolean> {
        private boolean isCanceled = false;

        @Override
        protected void onProgressUpdate(Void... values) {
            updateCountdownText();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateCountdownText();

            if (callbackMessenger != null) {
                try {
                    callbackMessenger.send(Message.obtain());
                } catch (RemoteException e) {
                    // A failed send is logged and otherwise ignored.
                    Log.e(TAG, "can't send message to Activity: "
                            + e.getMessage(), e);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // The first tick shows N - 1: e.g. 60 publishes 59, 58 down to 0, and the loop ends
            // with the count at -1.
            int startCountdownNum = params[0] - 1;
            COUNTDOWN_SEC = startCountdownNum;
            while (COUNTDOWN_SEC >= 0 && !isCanceled) {
                publishProgress();
                try {
                    // Interrupted sleeps are swallowed, so only isCanceled or the count running
                    // out ends the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                COUNTDOWN_SEC--;
            }
            // A count that ran out leaves -1 here, which is set back to 0 for the final label.
            if (COUNTDOWN_SEC <= 0) {
                COUNTDOWN_SEC = 0;
            }
            return true;
        }
    }

    private class MyOrientationEventListener extends OrientationEventListener {

        /**
         * Set from each bundle by onReceiveData; chooses which layout and rotation rules apply.
         */
        private boolean forcedPosition = false;

        public MyOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        /**
         * Rotation is the bucket's angle plus eosOrientationDiff; e.g. off EOS, landscape normal
         * gives 0 degrees and portrait normal 270.
         */
        private void changeRotation(int new_orientation) {
            switch (new_orientation) {
                case ORIENTATION_PORTRAIT_NORMAL: {
                    parentLayout.setRotation(270 + eosOrientationDiff);
                    break;
                }
                case ORIENTATION_PORTRAIT_INVERTED: {
                    parentLayout.setRotation(90 + eosOrientationDiff);
                    break;
                }
                case ORIENTATION_LANDSCAPE_NORMAL: {
                    parentLayout.setRotation(0 + eosOrientationDiff);
                    break;
                }
                case ORIENTATION_LANDSCAPE_INVERTED: {
                    parentLayout.setRotation(180 + eosOrientationDiff);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Readings with no usable orientation, such as a device lying flat, are ignored.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }

            int next_orientation = getResources().getConfiguration().orientation;
            if (forcedPosition) {
                // Forced mode re-applies the fixed position on every sensor event, then buckets
                // degrees: 315 to 44 portrait normal, 225 to 314 landscape normal, 135 to 224
                // portrait inverted, 45 to 134 landscape inverted.
                FloatCountdownWindow.this.updateViewLayout(WINDOW_ID, getForcedPositionParams(WINDOW_ID));
                if (orientation >= 315 || orientation < 45) {
                    currentOrientation = ORIENTATION_PORTRAIT_NORMAL;
                } else if (orientation < 315 && orientation >= 225) {
                    currentOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                } else if (orientation < 225 && orientation >= 135) {
                    currentOrientation = ORIENTATION_PORTRAIT_INVERTED;
                } else {
                    currentOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                }

                changeRotation(currentOrientation);

            } else {
                // Outside forced mode, only a change in the configuration orientation re-applies
                // the default layout.
                if (currentOrientation != next_orientation) {
                    FloatCountdownWindow.this.updateViewLayout(WINDOW_ID, getParams(WINDOW_ID));
                    currentOrientation = next_orientation;
                }
            }

        }
    }
}
