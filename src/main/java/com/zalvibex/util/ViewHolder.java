package com.zalvibex.util;

import android.util.SparseArray;
import android.view.View;

/**
 * Row-view cache for adapters: the child views found in a row are kept in a SparseArray held in
 * the row view's tag, so each id is looked up only once per row.
 */
public final class ViewHolder {

	private ViewHolder() {
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		// The row's tag must be unset or this SparseArray. Any other tag object makes the cast
		// fail.
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = view.findViewById(id);
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
