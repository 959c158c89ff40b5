/*
 * Shows the draggable bottom panel by inflating its layout, with no other logic.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;

public class DraggableBottomFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bc_live_fragment_draggable_bottom, container, false);
    }
}
