/*
 * Shows one of three lists (course LMs, course chapters or classrooms) as ViewPager pages of four
 * items each, with left and right buttons to move between pages. Each get...List method replaces
 * the stored list with a fresh empty one and returns it. The matching update...ViewPage method
 * then pages whatever that list holds: it counts pages, installs a new pager adapter and reveals
 * the buttons above eight items. The views are looked up in onActivityCreated, so the update
 * methods and toggleNavigationButtons need that step to have run first.
 */
package com.zalvibex.classroom.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.classroom.adapter.CourseListPagerAdapter;
import com.zalvibex.classroom.adapter.CourseLmListPagerAdapter;
import com.zalvibex.classroom.adapter.MaterialListPagerAdapter;
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.classroom.model.CourseChapter;
import com.zalvibex.classroom.model.CourseLM;
import com.zalvibex.classroom.ui.dialog.DialogAlert;

import java.util.ArrayList;
import java.util.List;

public class CourseDataContentFragment extends AbsCustomFragment {
	
	/**
	 * Each list is what its update method pages, and its getter swaps in a new empty list, so only
	 * items added to the list from the latest getter call are shown.
	 */
	private List<CourseLM> courseLmList = new ArrayList<CourseLM>();
	private List<CourseChapter> courseChapterList = new ArrayList<CourseChapter>();
	private List<Classroom> classroomList = new ArrayList<Classroom>();
	
	private ViewPager dataViewPager;
	private ImageButton pagerLeftButton, pagerRightButton;
	
	/**
	 * Page count from the latest update call; it stays 0 until one runs, and getTotalPages reports
	 * it.
	 */
	private int totalPages = 0;
	
	public CourseDataContentFragment() {
	}

	@Override
	public void notifyContentDataChanged() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_viewpager_content, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		dataViewPager = (ViewPager) getView().findViewById(R.id.pager_data_list);
		// This fragment is shown again for each list; a restored pager state would bring back the
		// pages of its first list, which stay in the activity's FragmentManager.
		dataViewPager.setSaveEnabled(false);
		pagerLeftButton = (ImageButton) getView().findViewById(R.id.imagebutton_viewpager_left);
		pagerRightButton = (ImageButton) getView().findViewById(R.id.imagebutton_viewpager_right);
		
		pagerLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back from the first page asks for page -1, which ViewPager clamps to page
				// 0.
				dataViewPager.setCurrentItem(dataViewPager.getCurrentItem() - 1, true);
			}
		});
		
		pagerRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nextPage = dataViewPager.getCurrentItem() + 1;
				if(nextPage < dataViewPager.getAdapter().getCount() - 1) {
					dataViewPager.setCurrentItem(nextPage, true);
				}
			}
		});
		
		// initially disable the buttons
		toggleNavigationButtons(false);
	}
	
	/**
	 * The field is set to a new empty list and that same list is returned, so whatever is added to
	 * it is what updateCourseLmListViewPage pages next.
	 */
	public List<CourseLM> getCourseLmList() {
		return courseLmList = new ArrayList<CourseLM>();
	}
	
	public List<CourseChapter> getCourseChapterList() {
		return courseChapterList = new ArrayList<CourseChapter>();
	}
	
	public List<Classroom> getClassroomList() {
		return classroomList = new ArrayList<Classroom>();
	}
	
	/**
	 * True makes both buttons visible and enabled; false only disables them and leaves their
	 * visibility as it was. Before onActivityCreated the button fields are null and these calls
	 * throw NullPointerException.
	 */
	public void toggleNavigationButtons(boolean is_enabled) {
		if(is_enabled) {
			pagerLeftButton.setVisibility(View.VISIBLE);
			pagerRightButton.setVisibility(View.VISIBLE);
		}
		
		pagerLeftButton.setEnabled(is_enabled);
		pagerRightButton.setEnabled(is_enabled);
	}
	
	/**
	 * Unlike the other two update methods, an empty list still gets a zero-page adapter, which
	 * replaces the previous pages, before the alert appears; the alert's button only dismisses it.
	 */
	public void updateCourseLmListViewPage() {
		
		// calculate page count, four items per page
		totalPages = (courseLmList.size()%4 > 0) ? (courseLmList.size()/4)+1 : (courseLmList.size()/4);
		
		// The page count rounds up: 9 items give 9/4 = 2 with remainder 1, so 3 pages, while 8
		// items give exactly 2.
		if(totalPages > 0) {
			Log.v("totalPages:","---->"+totalPages);
			dataViewPager.setAdapter(new CourseLmListPagerAdapter(getActivity().getSupportFragmentManager(), courseLmList, totalPages));
			dataViewPager.getAdapter().notifyDataSetChanged();
			
			// activate the navigation as needed
			if(8 < courseLmList.size()) {
				// Buttons appear only above eight items, which means three pages or more; with 5
				// to 8 items there are two pages and the buttons stay as they were.
				toggleNavigationButtons(true);
			}
			
		} else {
			Log.v("totalPages:","---->"+totalPages);
			dataViewPager.setAdapter(new CourseLmListPagerAdapter(getActivity().getSupportFragmentManager(), courseLmList, totalPages));
			dataViewPager.getAdapter().notifyDataSetChanged();
			
			DialogAlert.show(getActivity(), getResources().getString(R.string.dialog_alert_no_couses_list), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(getActivity() instanceof MainRealActivity) {
						// do nothing
					}
				}
			});
		}
		
		
	}
	
	/**
	 * Pages courseChapterList the same way. With no chapters it leaves the pager untouched, shows
	 * the alert and makes its button trigger the activity's back action.
	 */
	public void updateCourseListViewPage() {
		
		// calculate page count, four items per page
		totalPages = (courseChapterList.size()%4 > 0) ? (courseChapterList.size()/4)+1 : (courseChapterList.size()/4);
		
		if(totalPages > 0) {
			dataViewPager.setAdapter(new CourseListPagerAdapter(getActivity().getSupportFragmentManager(), courseChapterList, totalPages));
			dataViewPager.getAdapter().notifyDataSetChanged();
			
			// activate the navigation as needed
			if(8 < courseChapterList.size()) {
				toggleNavigationButtons(true);
			}
		} else {
			
			DialogAlert.show(getActivity(), getResources().getString(R.string.dialog_alert_no_couses_list), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().onBackPressed();
				}
			});
		}
	}
	
	/**
	 * Same paging for classroomList, with the same alert and back action when the list is empty.
	 */
	public void updateMaterialListViewPage() {
		
		// calculate page count, four items per page
		totalPages = (classroomList.size()%4 > 0) ? (classroomList.size()/4)+1 : (classroomList.size()/4);
		
		if(totalPages > 0) {
			dataViewPager.setAdapter(new MaterialListPagerAdapter(getActivity().getSupportFragmentManager(), classroomList, totalPages));
			dataViewPager.getAdapter().notifyDataSetChanged();
			
			// activate the navigation as needed
			if(8 < classroomList.size()) {
				toggleNavigationButtons(true);
			}
		} else {
			
			DialogAlert.show(getActivity(), getResources().getString(R.string.dialog_alert_no_couses_list), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().onBackPressed();
				}
			});
		}
	}
	
	/**
	 * Pages from the latest update call, including 0 for an empty list.
	 */
	public int getTotalPages() {
		return totalPages;
	}
}
