/*
 * Inflates a fixed empty-page layout as the whole fragment view, with no list setup.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;

/**
 * Shows an empty page.
 */

public class EmptyPageFragment extends PageableListViewFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.bc_fragment_page_empty, container, false);
    }
}
