/*
 * Fills a grid cell per student from a list given at construction, showing the name and a fixed
 * student icon. Arrival sets the look: arrived students get black text and a fully opaque icon,
 * the rest get red text and an icon at 0.2 alpha. Cells are recycled through convertView, and
 * child views are fetched with ViewHolder.get.
 */
package com.zalvibex.classroom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.model.Student;
import com.zalvibex.util.ViewHolder;

import java.util.List;

public class StudentInfoAdapter extends BaseAdapter {

	private List<Student> studentList;
	
	private Context myContext;
	
	public StudentInfoAdapter(Context context, List<Student> student_list) {

		this.myContext = context;
		this.studentList = student_list;
	}
	
	@Override
	public int getCount() {

		// A null list gives an empty grid rather than an exception.
		return studentList != null ? studentList.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = LayoutInflater.from(myContext).inflate(R.layout.gridtview_student_item, parent, false);
		
		TextView instanceTextView = ViewHolder.get(convertView, R.id.textview_student_name);
		ImageView studentImageView = ViewHolder.get(convertView, R.id.imageview_student_image);
		Student studentObj = studentList.get(position);
		// A null entry skips all setup, so a recycled cell keeps whatever text, colour and alpha
		// it showed last.
		if (studentObj != null) {
			instanceTextView.setText(studentObj.getStudentName());
			studentImageView.setImageResource(R.drawable.student_icon);
			// Colour and alpha are set on both branches because a recycled cell may still carry
			// the other state.
			if (studentObj.isArrived()) {
				instanceTextView.setTextColor(Color.BLACK);
				studentImageView.setAlpha(1.0f);
			} else {
				instanceTextView.setTextColor(Color.RED);
				studentImageView.setAlpha(0.2f);
			}
		}
		
		return convertView;
	}

}
