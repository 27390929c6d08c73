/*
 * A ScrollView whose touch behavior is fixed at construction by the logged-in user's role. For a
 * teacher, each finger lift starts a background task that broadcasts the latest scroll offsets.
 * For a student in study mode, horizontal flings ask SimpleCanvasActivityStudent to show the next
 * or previous slide drawing. onScrollChanged keeps scrolledX and scrolledY current for that
 * broadcast, and setScrollingEnabled can turn off both scrolling and touch interception.
 */
package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.zalvibex.classroom.AppContext.USER_ROLE;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.SimpleCanvasActivityStudent;

import java.lang.ref.WeakReference;

public class CustomScrollView extends ScrollView {
	/**
	 * The minimum horizontal travel in pixels between the fling's start and end events. For
	 * example, a finger moving from x=400 to x=250 travels 150, which passes.
	 */
	private static final int SWIPE_MIN_DISTANCE_SLIDING = 100;
	/**
	 * The minimum horizontal fling speed; GestureDetector reports velocity in pixels per second.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 60;

	/**
	 * True only for a teacher. For a teacher no gesture detector is created, so broadcasting and
	 * swipe navigation never run together.
	 */
	private boolean broadcastFlag = false;
	private boolean mScrollable = true;
	private WeakReference<AbsCustomActivity> activityContext;
	private int scrolledX = 0, scrolledY = 0;
	/**
	 * Stays null unless the user is not a teacher and the application is in study mode.
	 */
	private GestureDetector gestureDetector;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstruct(context);
	}

	public CustomScrollView(Context context) {
		super(context);
		commonConstruct(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		scrolledX = l;
		scrolledY = t;
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	public boolean isScrollable() {
		return mScrollable;
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false from onDown lets the down event fall through to the ScrollView's own
			// handling.
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// swipe right to left
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE_SLIDING && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				((SimpleCanvasActivityStudent) activityContext.get()).goNextSlideDrawing();
			}
			// swipe left to right
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE_SLIDING && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				((SimpleCanvasActivityStudent) activityContext.get()).goPreviousSlideDrawing();
			}
			// Every fling reports consumed, even one below the thresholds, so onTouchEvent skips
			// the ScrollView's handling of that lift.
			return true;
		}
	}

	private void commonConstruct(Context context) {
		scrolledX = 0;
		scrolledY = 0;
		// The context must be an AbsCustomActivity. In student study mode it must also be a
		// SimpleCanvasActivityStudent, because onFling casts to it.
		activityContext = new WeakReference<AbsCustomActivity>((AbsCustomActivity) context);

		if (USER_ROLE.TEACHER == activityContext.get().getMyApplication().getLoginUser().getUserRole()) {
			broadcastFlag = true;
		} else {
			if (activityContext.get().getMyApplication().IS_STUDY_MODE) {
				// Gesture detection
				gestureDetector = new GestureDetector(context, new MyGestureDetector());
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		// The gesture detector sees each event first; only events it does not consume reach the
		// action switch.
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
			result = true;
		} else {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// With scrolling disabled, down and up events return false without reaching the
				// ScrollView, while move and other events still go to it.
				result = (mScrollable) ? super.onTouchEvent(ev) : mScrollable;
				break;
			case MotionEvent.ACTION_UP:
				if (broadcastFlag) {
					// Started before the superclass handles the lift, so it sends the offsets last
					// recorded by onScrollChanged, read when the background task runs.
					new ScrollingCanvasTask().execute();
				}
				result = (mScrollable) ? super.onTouchEvent(ev) : mScrollable;
				break;
			default:
				result = super.onTouchEvent(ev);
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When scrolling is disabled, the view never steals touches from its children.
		return (!mScrollable) ? false : super.onInterceptTouchEvent(ev);
	}

	protected class ScrollingCanvasTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and sends the stored offsets through the application's
			// broadcast service.
			activityContext.get().getMyApplication().getBroadcastService().toScrollSimpleCanvas(scrolledX, scrolledY);
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
		}
	}
}
