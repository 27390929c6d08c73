/*
 * Reloads course materials for the selected chapter: performAction empties the fragment's list,
 * has the course service fill it for that chapter and study mode, then posts a message whose
 * handling refreshes the fragment's list view.
 */
package com.zalvibex.classroom.handler;

import android.os.Message;

import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.classroom.fragment.CourseDataContentFragment;

public class MaterialUpdateHandler extends AbsUpdateHandler {

	private MainRealActivity mainActivity;
	private CourseDataContentFragment dataFragment;

	public MaterialUpdateHandler(AbsCustomActivity activity_context) {
		super(activity_context);
		mainActivity = (MainRealActivity) activityContext.get();
		dataFragment = ((MainRealActivity) activityContext.get()).getMaterialDataFragment();
	}

	@Override
	public void performAction() {
		// The same list object is handed to the service, so it is emptied here first.
		dataFragment.getClassroomList().clear();

		mainActivity.getMyApplication()
				.getCourseService()
				.getMaterialListByCourseId(
						mainActivity.getMyApplication().getSelectedCourseChapter().getCourseChapterId(),
						dataFragment.getClassroomList(), mainActivity.getMyApplication().IS_STUDY_MODE,
						mainActivity.getMyApplication());
		// Posted only after the service call returns; handleMessage then redraws the list on the
		// handler's thread.
		sendEmptyMessage(1);
	}

	@Override
	public void handleMessage(Message msg) {
		dataFragment.updateMaterialListViewPage();
	}
}
