package com.zalvibex.classroom.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

/**
 * Dropdown adapter for the school AutoCompleteTextView. The items already come from a server
 * search on the typed text, so the filter keeps every item instead of matching name prefixes.
 */
public class CustomAutoCompleteAdapter extends ArrayAdapter<String> {

    /**
     * The array given to the constructor; the filter hands back this same array, so the dropdown
     * shows exactly what the caller passed in.
     */
    private String[] items;

    private Filter keepAllFilter = new Filter() {
        // Runs off the UI thread on each text change. The constraint is ignored, so empty or null
        // text also gives all items.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.values = items;
            results.count = items.length;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With no items the dropdown is invalidated rather than refreshed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public CustomAutoCompleteAdapter(Context context, int view_id, String[] items) {
        super(context, view_id, items);
        this.items = items;
    }

    @Override
    public Filter getFilter() {
        return keepAllFilter;
    }
}
