/*
 * Shows a saved result photo in a dialog and lets the user send it, with the arguments' message,
 * through the system share chooser. The photo URI may be set before or after the view exists. The
 * setter updates the image view if it is already inflated, and onCreateView shows it otherwise.
 * The look id and the two flags are only stored here and read back by callers.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseDialogFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;

/**
 * The page shown once the edited photo is saved: the photo, and a share button that hands it (with
 * the message of the arguments' "BUNDLE_KEY_MESSAGE") to the apps that take an image. Closing it
 * closes the session it was given (setCloseCallback).
 */
public class SharePageDialog extends BaseDialogFragment {
    /**
     * Null until set. While it is null, the share button does nothing.
     */
    private Uri resultUri;
    private String guid;
    private boolean fromEditView;
    private boolean useSessionCollage;
    private BusySession closeCallback;
    private ImageView photoView;

    /**
     * Before onCreateView, photoView is null, so only the field is kept and onCreateView shows the
     * photo later.
     */
    public void setResultUri(Uri resultUri) {
        this.resultUri = resultUri;
        if (photoView != null) {
            photoView.setImageURI(resultUri);
        }
    }

    public Uri getResultUri() {
        return resultUri;
    }

    /** The look the photo wears. */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    public void setFromEditView(boolean fromEditView) {
        this.fromEditView = fromEditView;
    }

    public boolean isFromEditView() {
        return fromEditView;
    }

    public void setUseSessionCollage(boolean useSessionCollage) {
        this.useSessionCollage = useSessionCollage;
    }

    public boolean isUseSessionCollage() {
        return useSessionCollage;
    }

    /** The session closed with the page. */
    public void setCloseCallback(BusySession closeCallback) {
        this.closeCallback = closeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_page, container, false);
        photoView = view.findViewById(R.id.share_page_photo);
        if (resultUri != null) {
            photoView.setImageURI(resultUri);
        }
        // Read once per view creation. It is null when there are no arguments or no such key, and
        // the same value becomes the share text.
        final String message = getArguments() != null ? getArguments().getString("BUNDLE_KEY_MESSAGE") : null;
        ((TextView) view.findViewById(R.id.share_page_message)).setText(message);
        view.findViewById(R.id.share_page_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no photo the tap is ignored, so no share without an image is started.
                if (resultUri == null) {
                    return;
                }
                Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, resultUri)
                        .putExtra(Intent.EXTRA_TEXT, message);
                // A chooser is shown even if only one app takes image shares. Its title is left
                // null.
                startActivity(Intent.createChooser(send, null));
            }
        });
        view.findViewById(R.id.share_page_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base dismissal runs first. The session is closed only when a callback was set, so a
        // page shown without one just closes.
        super.onDismiss(dialog);
        if (closeCallback != null) {
            closeCallback.close();
        }
    }
}
