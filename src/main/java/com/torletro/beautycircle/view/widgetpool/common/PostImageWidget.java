/*
 * Manages the single photo attached to a post. inflate builds the views and hides them,
 * setImageUri normalizes a chosen URI and shows the photo with its caption box and delete button,
 * and the delete button clears the URI and hides them again. Each change goes through updateViews,
 * which also starts a check that warns the user if the photo cannot be decoded or is too small.
 * inflate must run before setImageUri, since updateViews uses the views that inflate finds.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torletro.beautycircle.R;
import com.renvivel.utility.ImageUtils;
import com.torletro.beautycircle.utility.UriUtils;
import com.pf.common.PfCommon;
import com.pf.common.utility.PromisedTask;

import w.PfImageView;
import ui.dialogs.AlertDialog;

public class PostImageWidget {
    private final Activity activity;
    private View rootView;

    /**
     * When true, the photo is shown with no delete button and cannot be edited; the caption is
     * kept only if it already has text.
     */
    private boolean readOnly = false;
    private Uri imageUri = null;
    private View addPhotoLayout = null;
    private View deleteButton = null;
    private EditText textInput = null;
    private PfImageView imageView = null;
    private View separator = null;

    /**
     * Passes false, so with no image this hides the image, delete, text and separator views and
     * clears any text; the add-photo layout stays shown for a new photo.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            imageUri = null;
            updateViews(false);
        }
    };

    public PostImageWidget(Activity activity, boolean readOnly) {
        this.activity = activity;
        this.readOnly = readOnly;
    }

    public View inflate (LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.bc_widget_feedback_image,
                parent,
                false);

        addPhotoLayout = view.findViewById(R.id.write_post_add_photo_layout);
        imageView = (PfImageView) view.findViewById(R.id.image_container);
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        deleteButton = view.findViewById(R.id.delete_image_btn);
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setOnClickListener(deleteClickListener);
        }
        separator = view.findViewById(R.id.write_post_separator);
        textInput = (EditText) view.findViewById(R.id.write_post_text);
        // imageUri is still null here, so this hides the image, delete button, caption and
        // separator while the add-photo layout stays visible.
        updateViews(false);

        rootView = view;
        return view;
    }

    public View getRootView() {
        return rootView;
    }

    private void updateViews(boolean addPhotoOnly) {
        if (imageUri != null) {
            // Verify in the background that the selected image can be decoded and is large enough
            new PromisedTask<Void, Void, Void>() {

                @Override
                protected Void run(Void v) {
                    // Checks the URI again because the delete button may have cleared it before
                    // this task ran.
                    if (imageUri != null) {
                        Bitmap bmp = ImageUtils.decodeBitmap(PfCommon.getContext(), imageUri);
                        if (bmp == null) {
                            // The warning dialog is built inside runOnUiThread, so it is shown on
                            // the UI thread; the photo stays on screen either way.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.
                                            StyledBuilder(activity).
                                            setPositiveButton(R.string.bc_dialog_button_ok, null).
                                            setMessageRes(R.string.bc_write_post_message_open_photo_fail).
                                            show();
                                }
                            });
                        } else if (bmp.getWidth() <= 100 || bmp.getHeight() <= 100) {
                            // Both sides must be larger than 100 px: 101×101 passes, while 100×500
                            // or 500×80 brings up the too-small warning.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.
                                            StyledBuilder(activity).
                                            setPositiveButton(R.string.bc_dialog_button_ok, null).
                                            setMessageRes(R.string.bc_write_post_message_photo_too_small).
                                            show();
                                }
                            });
                        }
                    }
                    return null;
                }
            }.execute(null);

            // The views are updated at once, without waiting for the decode check to finish.
            imageView.setImageURI(imageUri);
            imageView.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            textInput.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);

            if (readOnly) {
                deleteButton.setVisibility(View.GONE);
                imageView.setEnabled(false);
                // A read-only caption that has text stays visible but disabled and loses its edit
                // background; an empty one is hidden.
                if (textInput.length() > 0) {
                    textInput.setEnabled(false);
                    textInput.setBackgroundResource(0);
                } else {
                    textInput.setVisibility(View.GONE);
                }
            }
        } else {
            // Passing true only hides the add-photo layout and leaves the other views as they are.
            if (addPhotoOnly) {
                addPhotoLayout.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                textInput.setVisibility(View.GONE);
                textInput.getText().clear();
                separator.setVisibility(View.GONE);
            }
        }
    }


    public Uri getImageUri() { return imageUri; }

    public void setImageUri(Uri uri) {
        // A null URI is ignored, so the photo can only be removed through the delete button.
        if (uri == null)
            return;

        imageUri = UriUtils.normalize(uri);
        updateViews(false);
    }
}
