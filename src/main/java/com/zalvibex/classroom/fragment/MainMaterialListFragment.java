/*
 * Shows classrooms as a material list and passes each tapped classroom to the host
 * MainRealActivity's updateSelectedMaterial. newInstance stores the list and onActivityCreated
 * binds it to a MaterialAdapter. Unlike the two course lists, setup has no try block, so a failure
 * there propagates.
 */
package com.zalvibex.classroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.classroom.adapter.MaterialAdapter;
import com.zalvibex.classroom.model.Classroom;

import java.util.ArrayList;
import java.util.List;

public class MainMaterialListFragment extends AbsCustomFragment {
	
	/**
	 * Null until newInstance or setClassroomList sets it; a recreated instance gets none.
	 */
	private List<Classroom> classroomList;

	public MainMaterialListFragment() {
	}
	
	protected void setClassroomList(List<Classroom> classroom_list) {
		this.classroomList = classroom_list;
	}
	
	public static final MainMaterialListFragment newInstance(List<Classroom> classroom_list) {
		
		MainMaterialListFragment listFragment = new MainMaterialListFragment();
		listFragment.setClassroomList(classroom_list);
		
        return listFragment;
    }
	
	@Override
	public void notifyContentDataChanged() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_viewpager_data_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A null list becomes an empty one, so the adapter always gets a list and the fragment
		// shows no rows.
		if(classroomList == null)
			classroomList = new ArrayList<Classroom>();
		
		ListView listView = (ListView) getView().findViewById(R.id.listview_data_list);
		listView.setAdapter(new MaterialAdapter(getActivity(), R.layout.listview_data_item_row, classroomList, true));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter_view, View v,
					int position, long id) {
				
				// Taken from the adapter by tap position and passed on as is; the cast throws
				// ClassCastException for any host that isn't a MainRealActivity.
				Classroom selectedClassroom = (Classroom) adapter_view.getAdapter().getItem(position);
				
				((MainRealActivity)getActivity()).updateSelectedMaterial(selectedClassroom);			
			}
		});
	}


}
