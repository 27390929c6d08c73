/*
 * Shows course chapters as animated rows. Each row has the course name, sized by its length, the
 * course date, and a folder icon chosen from the chapter's public and drawing flags.
 */
package com.zalvibex.classroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.model.CourseChapter;
import com.zalvibex.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CourseAdapter extends ArrayAdapter<List<CourseChapter>> {

    private Context context;
    /**
     * Replaced by the constructor's argument, which is the same list ArrayAdapter counts.
     */
    private List<CourseChapter> courseChapterList = new ArrayList<CourseChapter>();
    private int viewId;

    public CourseAdapter(Context context, int view_id, List course_list) {
        super(context, view_id, course_list);

        this.context = context;
        this.courseChapterList = course_list;
        this.viewId = view_id;
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from the chapter id, not the position.
        return Long.valueOf(courseChapterList.get(i).getCourseChapterId());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null)
            view = LayoutInflater.from(context).inflate(viewId, parent, false);

        if (courseChapterList != null) {
            TextView rowCourseName = (TextView) ViewHolder.get(view, R.id.textview_row_name);
            TextView rowCourseMeta = (TextView) ViewHolder.get(view, R.id.textview_row_meta);

            CourseChapter currentCourseChapter = courseChapterList.get(position);
            String courseName = currentCourseChapter.getCourseName();
            // Names longer than 6 characters use 22sp and the rest use 28sp: "Geometry" (8) gets
            // 22, "Maths" (5) gets 28.
            if (6 < courseName.length())
                rowCourseName.setTextSize(22);
            else
                rowCourseName.setTextSize(28);
            rowCourseName.setText(courseName);

            // The meta line shows the course date.
            rowCourseMeta.setText(currentCourseChapter.getCourseDate());

            // Public chapters get their public/drawing icon; a non-public chapter gets the layout's
            // icon back, so a recycled row keeps no previous icon.
            if (currentCourseChapter.isPublic()) {
                ImageView rowCourseImage = (ImageView) ViewHolder.get(view, R.id.imageview_row_img);
                // A public chapter with a drawing gets the review icon. Without a drawing it gets
                // the preview icon, the same icon every non-public chapter gets.
                if (currentCourseChapter.isHasDrawing())
                    rowCourseImage.setImageResource(R.drawable.folder_review_icon);
                else
                    rowCourseImage.setImageResource(R.drawable.folder_preview_icon);
            } else
                ((ImageView) ViewHolder.get(view, R.id.imageview_row_img)).setImageResource(R.drawable.folder_preview_icon);
            // Every bind replays the slide-in-from-bottom child animation, recycled rows included.
            view.startAnimation(AnimationUtils.makeInChildBottomAnimation(context));
        }

        return view;
    }
}
