/*
 * A ViewPager that neither intercepts nor handles touches until it holds at least five child
 * views, so with fewer children it cannot be swiped.
 */
package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomPreviewViewPager extends ViewPager {

	public CustomPreviewViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPreviewViewPager(Context context) {
		super(context);
	}

	// paging only reacts to touches once at least 5 pages are present
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(5 <= getChildCount()) {
			// An exception from the superclass is swallowed and false returned, leaving the event
			// to the children.
			try { return super.onInterceptTouchEvent(event); } 
			catch(Exception ignore) {}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(5 <= getChildCount()) {
			return super.onTouchEvent(event);
		}
		return false;
	}
}
