/*
 * Shows classroom materials as animated rows with the material name at a fixed size. The folder
 * icon depends on the material's public and drawing flags, but only when the adapter was built
 * with the public check turned on.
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
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MaterialAdapter extends ArrayAdapter<List<Classroom>> {

    private Context context;
    private List<Classroom> classroomList = new ArrayList<Classroom>();
    private int viewId;
    /**
     * When false, every row gets the preview icon, whatever the material's own flags say.
     */
    private boolean checkIsPublic = false;

    public MaterialAdapter(Context context, int view_id, List material_list, boolean check_is_public) {
        super(context, view_id, material_list);

        this.context = context;
        this.classroomList = material_list;
        this.viewId = view_id;
        this.checkIsPublic = check_is_public;
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from the classroom id, not the position.
        return Long.valueOf(classroomList.get(i).getClassroomId());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null)
            view = LayoutInflater.from(context).inflate(viewId, parent, false);

        Classroom currentClassroom = classroomList.get(position);

        TextView rowCourseName = (TextView) ViewHolder.get(view, R.id.textview_row_name);
        TextView rowCourseMeta = (TextView) ViewHolder.get(view, R.id.textview_row_meta);

        // A fixed 28sp whatever the name's length, unlike the course rows.
        rowCourseName.setTextSize(28);
        rowCourseName.setText(currentClassroom.getMaterialName());

        // The meta line is cleared so recycled rows show no old text.
        rowCourseMeta.setText("");

        // When this check is false, the row gets the layout's icon back, so a recycled row keeps
        // no old icon.
        if (checkIsPublic && currentClassroom.isPublic()) {
            ImageView rowCourseImage = (ImageView) ViewHolder.get(view, R.id.imageview_row_img);
            if (currentClassroom.isHasDrawing())
                rowCourseImage.setImageResource(R.drawable.folder_review_icon);
            else
                rowCourseImage.setImageResource(R.drawable.folder_preview_icon);
        } else
            ((ImageView) ViewHolder.get(view, R.id.imageview_row_img)).setImageResource(R.drawable.folder_preview_icon);

        // Every bind replays the slide-in-from-bottom child animation.
        view.startAnimation(AnimationUtils.makeInChildBottomAnimation(context));

        return view;
    }
}
