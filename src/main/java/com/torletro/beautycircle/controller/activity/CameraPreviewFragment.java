package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;

/**
 * The camera tile at the head of the photo picker: it names the camera, which a tap on the tile
 * opens.
 */
public class CameraPreviewFragment extends Fragment {
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText(R.string.bc_camera_preview_tile);
        return view;
    }

    /** The screen the tile's picker belongs to. */
    public void bindActivity(Activity activity) {
        this.activity = activity;
    }
}
