/*
 * Drawing surface that first converts each touch into unzoomed drawing coordinates and then draws
 * with it. When an ignore view is given, a tap that moves less than 8 units toggles image zooming
 * in a question activity instead of drawing.
 */
package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.zalvibex.classroom.activity.AbsQuestionShowingActivity;

import java.lang.ref.WeakReference;

public class ZoomableDrawView extends DrawView {
	
	public ZoomableDrawView(Context context, String matrix_name) {
		super(context, matrix_name);
	}
	
	public ZoomableDrawView(Context context, String matrix_name, WeakReference<View> ignore_view) {
		super(context, matrix_name, ignore_view);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (enableDraw) {
			// Undoes the view transform: the expression reduces to (touch − translation) / scale.
			float locX = mWidth - (mtransX - event.getX()) / mscaleX - mWidth;  
			float locY = mHeight - (mtransY - event.getY()) / mscaleY - mHeight;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// With no ignore view a tap always draws.
				if (ignoreViewReference != null) {
					preTouchX = locX;
					preTouchY = locY;
					isClickPreviewImage = true;
				}
				else {
					isClickPreviewImage = false;
				}
				drawStart(locX, locY, true);
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(locX, locY, true);
				break;
			case MotionEvent.ACTION_UP:	
				if (isClickPreviewImage) {
					// A tap of less than 8 units, summed across x and y, in a question activity
					// discards the stroke points and skips drawEnd.
					if (8.0f > (Math.abs(preTouchX - locX) + Math.abs(preTouchY - locY)) &&
							activityContext.get() instanceof AbsQuestionShowingActivity) {
						((AbsQuestionShowingActivity) activityContext.get()).toggleImageZooming();
						pointDeque.clear();
						break;
					} 
				} 
				drawEnd(locX, locY, true);
				break;
			default:
				break;
			}
			invalidate();
			return true;
		} else {
			return false;
		}		
	}
	
}
