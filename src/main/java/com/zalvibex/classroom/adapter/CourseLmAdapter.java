/*
 * Shows courses as animated rows. The name size depends on its length, and the name color depends
 * on the course's role.
 */
package com.zalvibex.classroom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.model.CourseLM;
import com.zalvibex.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CourseLmAdapter extends ArrayAdapter<List<CourseLM>> {

    private Context context;
    /**
     * Replaced by the constructor's argument, which is the same list ArrayAdapter counts.
     */
    private List<CourseLM> courseList = new ArrayList<CourseLM>();
    private int viewId;

    public CourseLmAdapter(Context context, int view_id, List course_list) {
        super(context, view_id, course_list);

        this.context = context;
        this.courseList = course_list;
        this.viewId = view_id;
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from the course id, not the position.
        return Long.valueOf(courseList.get(i).getCourseId());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null)
            view = LayoutInflater.from(context).inflate(viewId, parent, false);

        if (courseList != null) {
            TextView rowCourseName = (TextView) ViewHolder.get(view, R.id.textview_row_name);
            TextView rowCourseMeta = (TextView) ViewHolder.get(view, R.id.textview_row_meta);

            CourseLM currentCourse = courseList.get(position);
            String courseName = currentCourse.getCourseName();
            // Names over 6 characters get 22sp, others 28sp; a 7-character name gets 22.
            if (6 < courseName.length())
                rowCourseName.setTextSize(22);
            else
                rowCourseName.setTextSize(28);
            rowCourseName.setText(courseName);
            // Only the exact, case-sensitive role "teacher" gets the first color; any other role
            // gets the second.
            if (currentCourse.getRole().equals("teacher"))
                rowCourseName.setTextColor(Color.parseColor("#fa7c0d"));
            else
                rowCourseName.setTextColor(Color.parseColor("#11d8f4"));

            // The meta line is cleared so recycled rows carry no old text.
            rowCourseMeta.setText("");
            view.startAnimation(AnimationUtils.makeInChildBottomAnimation(context));
        }

        return view;
    }
}
