package com.zalvibex.classroom.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count bubble shown over the top right corner of a target view. The target is moved into
 * a new FrameLayout that takes its place (and layout params) in its parent, and the badge is added
 * on top of it; the badge starts hidden.
 */
public class BadgeView extends TextView {
	private static final int DEFAULT_BADGE_COLOR = Color.RED;

	private ShapeDrawable badgeBackground;

	public BadgeView(Context context, View target) {
		super(context);
		// Sizes are in dp. At density 2 the padding is 10 by 2 px and the corner radius is 16 px.
		float density = getResources().getDisplayMetrics().density;
		int paddingH = (int) (5 * density);
		int paddingV = (int) (1 * density);
		float radius = 8 * density;

		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setPadding(paddingH, paddingV, paddingH, paddingV);
		// Eight radii give an x and a y for each corner. The null inset and inner radii make a
		// solid rounded fill.
		badgeBackground = new ShapeDrawable(new RoundRectShape(new float[] { radius, radius, radius, radius, radius,
				radius, radius, radius }, null, null));
		badgeBackground.getPaint().setColor(DEFAULT_BADGE_COLOR);
		setBackgroundDrawable(badgeBackground);
		setVisibility(View.GONE);

		// The target must already sit in a ViewGroup. Its index and params are read before
		// removal, so the container takes the same slot.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, targetParams);
		container.addView(target);
		// Added last, so it draws above the target, pinned to the top right.
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/**
	 * @param horizontal distance in pixels from the target's right edge
	 * @param vertical distance in pixels from the target's top edge
	 */
	public void setBadgeMargin(int horizontal, int vertical) {
		// The cast holds only because the constructor added the badge to a FrameLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.rightMargin = horizontal;
		params.topMargin = vertical;
		setLayoutParams(params);
	}

	public void setBadgeBackgroundColor(int color) {
		badgeBackground.getPaint().setColor(color);
		invalidate();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
