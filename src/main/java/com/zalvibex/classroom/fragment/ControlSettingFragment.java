/*
 * Inflates the tools control-setting layout and nothing more; it wires no views, keeps no state
 * and ignores content-change notifications.
 */
package com.zalvibex.classroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvibex.classroom.R;

public class ControlSettingFragment extends AbsCustomFragment {

	public ControlSettingFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tools_control_setting, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Left empty, so notifications of changed content have no effect on this panel.
	 */
	@Override
	public void notifyContentDataChanged() {
	}

}
