/*
 * A settings panel with one checkbox, bound to the boolean preference connect_cachebox_server in
 * the host's shared preferences. The checkbox is loaded in onActivityCreated, defaulting to
 * checked when the key is absent, and is written back only when submit is pressed. The close
 * button shuts the panel without saving. Both buttons close it through
 * MainRealActivity.closeSettingWindow, so the host must be that activity.
 */
package com.zalvibex.classroom.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.MainRealActivity;

public class MainSettingFragment extends AbsCustomFragment {
	
	private CheckBox cacheboxBox;

	public MainSettingFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_setting, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		cacheboxBox = (CheckBox) getView().findViewById(R.id.checkbox_setting_connect_cachebox);
		
		// When the host has no preferences, the checkbox keeps its default from the layout.
		if(((AbsCustomActivity)getActivity()).getSharedPref() != null) {
			cacheboxBox.setChecked(((AbsCustomActivity)getActivity()).getSharedPref().getBoolean("connect_cachebox_server", true));
		}
		
		((Button)getView().findViewById(R.id.button_setting_submit)).setOnClickListener(new View.OnClickListener() {
			
			// commit() writes synchronously, so the new value is stored before closeSettingWindow
			// runs.
			@Override
			public void onClick(View v) {
				// save changes to SharedPreferences
				
				((AbsCustomActivity)getActivity())
					.getSharedPref().edit()
						.putBoolean("connect_cachebox_server", cacheboxBox.isChecked())
						.commit();
				
				// close the setting popup window
				((MainRealActivity)getActivity()).closeSettingWindow();
			}
		});
		
		((Button)getView().findViewById(R.id.button_setting_close)).setOnClickListener(new View.OnClickListener() {
			
			// Any change to the checkbox is dropped here, since only submit writes the preference.
			@Override
			public void onClick(View v) {
				// close the setting popup window
				((MainRealActivity)getActivity()).closeSettingWindow();
			}
		});
		
		PreferenceManager.getDefaultSharedPreferences( getActivity() ).edit();
	}

	@Override
	public void notifyContentDataChanged() {
	}
}
