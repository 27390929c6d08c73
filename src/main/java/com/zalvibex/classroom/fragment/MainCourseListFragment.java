/*
 * Shows course chapters in a list and reports each tap to the host MainRealActivity through
 * updateSelectedCourse. newInstance keeps the given list in a field rather than in the fragment's
 * arguments, and onActivityCreated binds it to a CourseAdapter and installs the click listener.
 */
package com.zalvibex.classroom.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.classroom.adapter.CourseAdapter;
import com.zalvibex.classroom.model.CourseChapter;

import java.util.ArrayList;
import java.util.List;

public class MainCourseListFragment extends AbsCustomFragment {
	
	private static final String TAG = MainCourseListFragment.class.getSimpleName();
	
	/**
	 * Set only through newInstance or setCourseChapterList; otherwise null until onActivityCreated
	 * replaces it.
	 */
	private List<CourseChapter> courseChapterList;
	
	
	public MainCourseListFragment() {
	}
	
	protected void setCourseChapterList(List<CourseChapter> course_Chapter_list) {
		this.courseChapterList = course_Chapter_list;
	}
	
	public static final MainCourseListFragment newInstance(List<CourseChapter> course_Chapter_list) {
		
		MainCourseListFragment listFragment = new MainCourseListFragment();
		listFragment.setCourseChapterList(course_Chapter_list);
		
        return listFragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_viewpager_data_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A recreated fragment has no list; it gets an empty one, as the adapter needs a list.
		if(courseChapterList == null)
			courseChapterList = new ArrayList<CourseChapter>();
		// Any failure while building the list, such as a missing view, is only logged, leaving
		// the list empty.
		try {
			// getView() is the layout inflated in onCreateView, so the list view is searched for
			// only inside this fragment.
			ListView listView = (ListView) getView().findViewById(R.id.listview_data_list);
			listView.setAdapter(new CourseAdapter(getActivity(), R.layout.listview_data_item_row, courseChapterList));
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adapter_view, View v, int position, long id) {
					
					// Runs on tap, outside the try block, which guards only setup. A host that
					// isn't a MainRealActivity makes the cast throw ClassCastException at this
					// point.
					CourseChapter selectedCourseChapter = (CourseChapter) adapter_view.getAdapter().getItem(position);
					((MainRealActivity)getActivity()).updateSelectedCourse(selectedCourseChapter);
				}
			});
		} catch(Exception e) {
			Log.e(TAG, "update listView error: ", e);
		}
		
	}
	
	@Override
	public void notifyContentDataChanged() {
	}
}
