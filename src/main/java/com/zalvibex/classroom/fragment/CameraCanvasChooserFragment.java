/*
 * Offers two buttons that hand work to the host CanvasActivity: one starts its simple-canvas
 * broadcast task, the other its camera task. Each click first disables both buttons so only one
 * choice is acted on, and no code here enables them again. Both listeners cast the host to
 * CanvasActivity.
 */
package com.zalvibex.classroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.CanvasActivity;

public class CameraCanvasChooserFragment extends AbsCustomFragment {

    private Button canvasButton;
    private Button cameraButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simplecanvas_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        canvasButton = (Button) getActivity().findViewById(R.id.button_open_simple_canvas);
        canvasButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disabling both buttons before delegating blocks a second tap while the activity
                // carries out the first choice.
                toggleWidgets(false);
                ((CanvasActivity) getActivity()).performBroadcastSimpleCanvasTask();
            }
        });

        cameraButton = (Button)getActivity().findViewById(R.id.button_open_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleWidgets(false);
                ((CanvasActivity) getActivity()).performCameraTask();
            }
        });
    }

    @Override
    public void notifyContentDataChanged() {
    }

    /**
     * Applies the same enabled state to both buttons.
     */
    private void toggleWidgets(boolean is_enabled) {
        canvasButton.setEnabled(is_enabled);
        cameraButton.setEnabled(is_enabled);
    }

}
