/*
 * Works like the chapter list but for CourseLM items. newInstance stores the list in a field,
 * onActivityCreated binds it to a CourseLmAdapter, and each tap passes the item to the host
 * MainRealActivity's updateSelectedCourseLM.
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
import com.zalvibex.classroom.adapter.CourseLmAdapter;
import com.zalvibex.classroom.model.CourseLM;

import java.util.ArrayList;
import java.util.List;

public class MainCourseLmListFragment extends AbsCustomFragment{
	
	private static final String TAG = MainCourseLmListFragment.class.getSimpleName();
	
	/**
	 * Null unless set through newInstance or setCourseList before onActivityCreated.
	 */
	private List<CourseLM> courseLmList;
	
	public MainCourseLmListFragment() {
	}

	protected void setCourseList(List<CourseLM> course_list) {
		this.courseLmList = course_list;
	}
	
	public static final MainCourseLmListFragment newInstance(List<CourseLM> course_list) {
		
		MainCourseLmListFragment listFragment = new MainCourseLmListFragment();
		listFragment.setCourseList(course_list);
		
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
		if(courseLmList == null)
			courseLmList = new ArrayList<CourseLM>();
		// Any exception during setup is logged under TAG, and the fragment is left without a bound
		// list or click listener.
		try {
			ListView listView = (ListView) getView().findViewById(R.id.listview_data_list);
			listView.setAdapter(new CourseLmAdapter(getActivity(), R.layout.listview_data_item_row, courseLmList));
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adapter_view, View v, int position,	long id) {
					
					// Runs on tap, outside the try block, so a host that isn't a MainRealActivity
					// throws ClassCastException here.
					CourseLM selectedCourse = (CourseLM) adapter_view.getAdapter().getItem(position);
					((MainRealActivity)getActivity()).updateSelectedCourseLM(selectedCourse);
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
