/*
 * Keeps the app's shared session state on MainApplication across fragment recreation: the
 * logged-in user, selected course chapter, classroom, slide index and the heads-up and study-mode
 * flags are written into the saved-instance bundle and put back from it. Restoration runs in both
 * onCreate and onActivityCreated, so the same bundle sets the application fields twice. Subclasses
 * supply notifyContentDataChanged to reload what they display.
 */
package com.zalvibex.classroom.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.classroom.model.CourseChapter;
import com.zalvibex.classroom.model.User;

/**
 * base fragment that saves and restores the application state
 */
public abstract class AbsCustomFragment extends Fragment {
	
	
	/***********************************
	 * customized methods
	 */
	public MainApplication getMyApplication() {
		// Returns null while the fragment has no host activity; subclasses check for this before
		// touching application state.
		return getActivity() != null ? (MainApplication) getActivity().getApplication() : null;
	}
	
	
	/*********************************************
	 * override methods from fragment
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// restore interrupted app state now
        restoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putParcelable("loginUser", getMyApplication().getLoginUser());
		outState.putParcelable("selectedCourse", getMyApplication().getSelectedCourseChapter());
		// The classroom goes under the key "selectedMaterial", and restoreInstanceState reads that
		// same key, so both places must change together.
		outState.putParcelable("selectedMaterial", getMyApplication().getSelectedClassroom());
		outState.putInt("selectedSlide", getMyApplication().getSelectedSlide());
		
		// The two flags are public fields on the application, read and written directly rather
		// than through accessors.
		outState.putBoolean("is_headsup", getMyApplication().IS_HEADSUP);
		outState.putBoolean("is_study_mode", getMyApplication().IS_STUDY_MODE);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// restore interrupted app state now
        restoreInstanceState(savedInstanceState);
        
		super.onActivityCreated(savedInstanceState);
	}


	/*****************************
	 * Customized Methods
	 */
    
    private void restoreInstanceState(Bundle savedInstanceState) {
    	
        // A null bundle means a fresh start, so the application's current values are left as they
        // are.
        if (savedInstanceState != null) {
        	
			getMyApplication().setLoginUser(savedInstanceState.<User>getParcelable("loginUser"));
			getMyApplication().setSelectedCourseChapter(savedInstanceState.<CourseChapter>getParcelable("selectedCourse"));
			getMyApplication().setSelectedClassroom(savedInstanceState.<Classroom>getParcelable("selectedMaterial"));
			// getInt falls back to 0 if the key is absent.
			getMyApplication().setSelectedSlide(savedInstanceState.getInt("selectedSlide"));
			
			getMyApplication().IS_HEADSUP = savedInstanceState.getBoolean("is_headsup");
			getMyApplication().IS_STUDY_MODE = savedInstanceState.getBoolean("is_study_mode");
        }
    }
    
    /*****
     * 
     * reload the content shown by this fragment
     */
    public abstract void notifyContentDataChanged();
    
}
