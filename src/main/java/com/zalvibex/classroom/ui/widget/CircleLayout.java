/*
 * A ViewGroup that measures each visible child, sizes itself for a ring of them, and places each
 * child's centre on a circle whose radius leaves room for the largest child. setBackground decodes
 * a bitmap that onDraw stretches over the whole view. recycleBitmap frees it, and setBackground
 * calls recycleBitmap first so the old bitmap is released before a new one is decoded.
 */
package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pop-out tool menu: lays out its non-GONE children evenly on a circle inside its bounds, the
 * first one at the top and the rest clockwise, with an optional bitmap drawn behind them.
 */
public class CircleLayout extends ViewGroup {
	private Bitmap backgroundBitmap = null;
	private Paint backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Rect backgroundRect = new Rect();

	public CircleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default; without this call the background bitmap would never
		// be drawn.
		setWillNotDraw(false);
	}

	/**
	 * Draws the given drawable resource, decoded into a bitmap, behind the children.
	 * @param drawableResId
	 * @param alpha 0 (transparent) to 255 (opaque)
	 */
	public void setBackground(int drawableResId, int alpha) {
		recycleBitmap();
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), drawableResId);
		backgroundPaint.setAlpha(alpha);
		invalidate();
	}

	public void recycleBitmap() {
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
		}
		backgroundBitmap = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childSize = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				// childSize ends as the largest width or height of any visible child; onLayout
				// recomputes it the same way from the measured sizes.
				childSize = Math.max(childSize, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
			}
		}
		// wrap_content: a circle three children wide, enough room for six of them
		setMeasuredDimension(resolveSize(childSize * 3 + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(childSize * 3 + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int visibleCount = 0;
		int childSize = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				visibleCount++;
				childSize = Math.max(childSize, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
			}
		}
		int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
		int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
		int centerX = getPaddingLeft() + innerWidth / 2;
		int centerY = getPaddingTop() + innerHeight / 2;
		// The radius keeps every child inside the padded area: 300 by 300 inner pixels and
		// 60-pixel children give (300 - 60) / 2 = 120. It is clamped to 0 when the children are
		// larger than the area.
		int radius = Math.max(0, (Math.min(innerWidth, innerHeight) - childSize) / 2);

		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Angles start at -90 degrees, the top because y grows downward, and step 360 /
			// visibleCount clockwise: four children sit at -90, 0, 90 and 180, that is top, right,
			// bottom and left.
			double angle = Math.toRadians(-90 + 360.0 * index / visibleCount);
			int x = centerX + (int) Math.round(radius * Math.cos(angle));
			int y = centerY + (int) Math.round(radius * Math.sin(angle));
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			child.layout(x - width / 2, y - height / 2, x - width / 2 + width, y - height / 2 + height);
			index++;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(backgroundBitmap, null, backgroundRect, backgroundPaint);
		}
	}
}
