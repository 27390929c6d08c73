/*
 * Shows each student who has not replied as a row with the name and, when present, the time taken.
 */
package com.zalvibex.classroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.model.Student;
import com.zalvibex.util.StringUtils;
import com.zalvibex.util.ViewHolder;

import java.util.List;

public class AnswerNoReplyAdapter extends ArrayAdapter<List<Student>> {
    private Context myContext;
    private List<Student> studentList;
    private int viewId;

    /**
     * The same list goes to ArrayAdapter, which supplies the row count, and is kept here for
     * getView and getItemId.
     */
    public AnswerNoReplyAdapter(Context context, int view_id, List no_reply_list) {
        super(context, view_id, no_reply_list);
        this.myContext = context;
        this.studentList = no_reply_list;
        this.viewId = view_id;
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the student's id rather than the position.
        return Long.valueOf(studentList.get(position).getStudentId());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(myContext).inflate(viewId, parent, false);

        // initial view
        TextView instanceTextView = (TextView) ViewHolder.get(view, R.id.textview_instance_name);
        final Student studentObj = studentList.get(position);
        // A null entry skips the text update, so the row keeps whatever the inflated or recycled
        // view already shows.
        if (studentObj != null) {
            // The trimmed name, followed by two spaces and the time, but only when the time is
            // non-empty.
            String display = (studentObj.getStudentName()).trim();
            if (StringUtils.isNotEmpty(studentObj.getAnswerConsumedTimeDisplay()))
                display += "  " + studentObj.getAnswerConsumedTimeDisplay();
            instanceTextView.setText(display);
        }

        return view;
    }

}
