/*
 * Shows course activities as animated rows. Each title is the localized activity type in
 * parentheses followed by the activity name. The type label comes from a string resource whose
 * name is built at run time.
 */
package com.zalvibex.classroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CourseActivityAdapter extends ArrayAdapter<List<CourseActivity>> {

    private Context context;
    /**
     * This empty list is replaced by the constructor's argument, which is the same list
     * ArrayAdapter counts.
     */
    private List<CourseActivity> activityList = new ArrayList<CourseActivity>();
    private int viewId;

    public CourseActivityAdapter(Context context, int view_id, List activity_list) {
        super(context, view_id, activity_list);

        this.context = context;
        this.activityList = activity_list;
        this.viewId = view_id;
    }

    @Override
    public long getItemId(int i) {
        // Falls back to id 0 when the lookup or conversion throws, so every failing row shares
        // that id.
        long courseId = 0;
        try {
            courseId = Long.valueOf(activityList.get(i).getActivityId());
        } catch (Exception e) {

        }
        return courseId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null)
            view = LayoutInflater.from(context).inflate(viewId, parent, false);

        TextView rowActivityName = (TextView) ViewHolder.get(view, R.id.textview_row_name);
        TextView rowActivityMeta = (TextView) ViewHolder.get(view, R.id.textview_row_meta);

        // Rows are filled only when the list is non-null and non-empty.
        if (activityList != null && activityList.size() > 0) {
            CourseActivity currentActivity = activityList.get(position);

            rowActivityName.setTextSize(28);
            // For a type that prints as abc, the title is " (", then the text of string resource
            // code_main_activity_type_abc, then ") ", then the activity name.
            rowActivityName.setText(" (" + getStringResourceByName(currentActivity.getActivityType().toString()) + ") "
                    + currentActivity.getActivityName());

            // The meta text is cleared so a recycled row shows no old text.
            rowActivityMeta.setText("");

            view.startAnimation(AnimationUtils.makeInChildBottomAnimation(context));
        }

        return view;
    }

    private String getStringResourceByName(String res_string) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string resource has this name, and getString(0) then
        // throws Resources.NotFoundException.
        int resId = context.getResources().getIdentifier("code_main_activity_type_" + res_string, "string", packageName);

        return context.getString(resId);
    }
}
