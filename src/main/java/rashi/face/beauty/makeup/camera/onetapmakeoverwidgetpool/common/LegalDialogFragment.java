package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * The about page's legal information: the notices of the libraries the app is built with, in a
 * scrolling dialog that its close button dismisses.
 */
public class LegalDialogFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_legal_information, container, false);
        view.findViewById(R.id.legalCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }
}
