/*
 * Lists canvas drawings and hands a tapped one to the host activity. A CanvasActivityStudent host
 * starts a simple canvas with it; any other host is treated as a SimpleCanvasActivityStudent whose
 * drawing is replaced. The list comes from setDrawingList and is bound to an adapter in
 * onActivityCreated, together with the selected classroom's id from getMyApplication(). During the
 * hand-off the list and the host's toolbox mode are disabled and then re-enabled, and the toolbox
 * is closed; a null item shows a short alert instead.
 */
package com.zalvibex.classroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsCircleLayoutInfraActivity;
import com.zalvibex.classroom.activity.CanvasActivityStudent;
import com.zalvibex.classroom.activity.SimpleCanvasActivityStudent;
import com.zalvibex.classroom.adapter.DrawingAdapter;
import com.zalvibex.classroom.model.CanvasDrawing;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class DrawingListFragment extends AbsCustomFragment {
	
	/**
	 * Starts empty. setDrawingList must run before onActivityCreated, because the adapter is built
	 * from whatever the field holds then and a later replacement doesn't reach it.
	 */
	private List<CanvasDrawing> drawingList = new ArrayList<CanvasDrawing>();	
	private ListView drawingListView;
	
	public DrawingListFragment() {
	}
	
	@Override
	public void notifyContentDataChanged() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_canvas_drawing_list, container, false);
	}
	
	/* ************************ Extended Methods Begin ************************ */
	public void setDrawingList(List<CanvasDrawing> drawing_list) {
		this.drawingList = drawing_list;
	}
	
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Looked up in the activity's whole view tree, not this fragment's own view; if the id is
		// absent, setAdapter below throws NullPointerException.
		drawingListView = (ListView) getActivity().findViewById(R.id.listview_drawing_list);
		drawingListView.setAdapter(new DrawingAdapter(getActivity(), 
						R.layout.listview_drawing_data_item_row, drawingList, getMyApplication().getSelectedClassroom().getClassroomId()));
		
		drawingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter_view, View v,
					int position, long id) {
				
				// disable user interaction
				toggleWidgets(false);
				
				// Runs synchronously between the disable and re-enable calls, so the widgets are
				// off only while the host handles the drawing.
				changeCanvasDrawing((CanvasDrawing) drawingListView.getAdapter().getItem(position));
				
				// enable user interaction
				toggleWidgets(true);
				((AbsCircleLayoutInfraActivity)getActivity()).closeToolBox(null, null);
			}
		});
	}
	
	/**
	 * The list and the host's toolbox follow the same flag; a host that isn't an
	 * AbsCircleLayoutInfraActivity makes the cast throw ClassCastException.
	 */
	private void toggleWidgets(boolean is_enabled) {
		drawingListView.setEnabled(is_enabled);
		((AbsCircleLayoutInfraActivity)getActivity()).toggleToolboxMode(is_enabled);
	}
	
	private void changeCanvasDrawing(CanvasDrawing result) {
		
		if(result != null) {
			// Any host that isn't a CanvasActivityStudent is cast to SimpleCanvasActivityStudent,
			// which throws ClassCastException for other activity types.
			if(getActivity() instanceof CanvasActivityStudent) {
				((CanvasActivityStudent)getActivity()).performStartSimpleCanvasActivity(result);
			} else {
				((SimpleCanvasActivityStudent)getActivity()).updateCanvasDrawing(result);		
			}			
		} else {
			// Shown for 700 ms with fade-in and fade-out animations when the tapped item is null.
			Crouton.makeText(getActivity(), this.getString(R.string.dialog_message_no_drawing_info), Style.ALERT).setConfiguration(new Configuration.Builder()
			.setInAnimation(R.anim.notification_fade_in)
			.setOutAnimation(R.anim.notification_fade_out)
			.setDuration(700).build()).show();
		}
		
	}
	
	/* ************************ Extended Methods End ************************ */
	
	/* ************************ Getters / Setters Methods Begin ************************ */
	public ListView getDrawingListView() {
		return drawingListView;
	}
	
	public List<CanvasDrawing> getDrawingList() {
		return drawingList;
	}
	/* ************************ Getters / Setters Methods End ************************ */
}
