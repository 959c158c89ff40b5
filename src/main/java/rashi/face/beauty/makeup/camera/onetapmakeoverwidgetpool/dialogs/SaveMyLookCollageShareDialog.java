/*
 * Joins two images cached in the view engine into one side-by-side collage and shows it. The
 * collage can be written as a JPEG for a send chooser or inserted into the media store. init must
 * run before the view is created, since onCreateView only shows the collage already built.
 * Sharing, a successful save and closing all end in done, which may bring a named activity forward
 * and then dismisses.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseDialogFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.core.ImageBufferBridge;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

/**
 * Shows the saved look as a before/after collage and shares it, or saves it to the gallery. The
 * before and after images are the ones the event unit cached in the view engine's slots -10L and
 * -11L. Arguments: a mode's key set true (brand campaign or contest) and "eventId"; or
 * "COLLAGE_DONE_TARGET" (the activity class opened when the dialog is done) and "SHOW_SAVE_BUTTON".
 */
public class SaveMyLookCollageShareDialog extends BaseDialogFragment {
    private static final String TAG = "SaveMyLookCollageShareDialog";

    /** What the collage is shared for; the key is the boolean argument naming the mode. */
    public enum Mode {
        BRAND_CAMPAIGN("BRAND_CAMPAIGN_MODE"),
        BC_CONTEST("BC_CONTEST_MODE");

        private final String key;

        Mode(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private PanelDataCenter.LookType lookType;
    private Bitmap collageBitmap;

    public void setLookType(PanelDataCenter.LookType lookType) {
        this.lookType = lookType;
    }

    /** Builds the collage from the cached before and after images; null when none is cached. */
    public void init() {
        Bitmap before = cachedBitmap(-10L);
        Bitmap after = cachedBitmap(-11L);
        // With only one image cached, that image alone becomes the collage. With neither,
        // collageBitmap is null and both share and save return early.
        if (before == null || after == null) {
            collageBitmap = before != null ? before : after;
            return;
        }
        // The canvas is as wide as both images together and as tall as the taller one. For
        // example, 720x960 before and 720x1280 after give 1440x1280, with the shorter image
        // leaving a transparent strip below it.
        int height = Math.max(before.getHeight(), after.getHeight());
        collageBitmap = Bitmap.createBitmap(before.getWidth() + after.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collageBitmap);
        canvas.drawBitmap(before, 0, 0, null);
        // The after image starts at x equal to the before image's width, so the two meet edge to
        // edge.
        canvas.drawBitmap(after, before.getWidth(), 0, null);
    }

    private static Bitmap cachedBitmap(long id) {
        BitmapInput input = ViewEngine.getInstance().getCachedBuffer(id);
        if (input == null) {
            return null;
        }
        // release runs in finally, so it happens whether toBitmap returns or throws.
        try {
            return ImageBufferBridge.toBitmap(input.getImageBuffer());
        } finally {
            input.release();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_save_my_look_collage_share, container, false);
        // A missing arguments bundle counts as empty, so the save button stays hidden and done
        // opens no target.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

        ImageView collageImage = rootView.findViewById(R.id.saveMyLookCollageImage);
        if (collageBitmap != null) {
            collageImage.setImageBitmap(collageBitmap);
        }

        rootView.findViewById(R.id.saveMyLookCollageShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCollage();
            }
        });

        View saveButton = rootView.findViewById(R.id.saveMyLookCollageSave);
        // The save button shows only when SHOW_SAVE_BUTTON is true, and is hidden when the
        // argument is absent.
        saveButton.setVisibility(arguments.getBoolean("SHOW_SAVE_BUTTON", false) ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCollage();
            }
        });

        rootView.findViewById(R.id.saveMyLookCollageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        return rootView;
    }

    private void shareCollage() {
        Activity activity = getActivity();
        if (activity == null || collageBitmap == null) {
            return;
        }
        // Uses the internal cache when getExternalCacheDir returns null. The fixed file name means
        // each share overwrites the last file.
        File file = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(), "save_my_look_collage.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // The stream is closed by try-with-resources. On a write error the method logs, shows
            // a toast and returns without the chooser, so the dialog stays open.
            collageBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "shareCollage", e);
            Toasts.showToast(activity, getString(R.string.camera_save_picture_faild), Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // done runs right after the chooser is started, so the dialog closes while the chooser is
        // showing.
        startActivity(Intent.createChooser(intent, getString(R.string.save_my_look_collage_share)));
        done();
    }

    private void saveCollage() {
        Activity activity = getActivity();
        if (activity == null || collageBitmap == null) {
            return;
        }
        // insertImage returns the new image's URI as text, or null on failure. Only success
        // dismisses; after a failure the dialog stays open for another try.
        String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), collageBitmap, "SaveMyLookCollage", null);
        Toasts.showToast(activity, getString(url != null ? R.string.photo_saved : R.string.camera_save_picture_faild), Toast.LENGTH_SHORT);
        if (url != null) {
            done();
        }
    }

    /** Dismisses the dialog and, when a target activity was named, brings it to the front. */
    private void done() {
        Activity activity = getActivity();
        String target = getArguments() != null ? getArguments().getString("COLLAGE_DONE_TARGET") : null;
        if (activity != null && !TextUtils.isEmpty(target)) {
            // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing instance of the
            // target and hands this intent to that instance, rather than creating a new one.
            Intent intent = new Intent().setClassName(activity, target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
        // The allowing-state-loss variant still dismisses after the activity's state has been
        // saved, for example once the chooser has taken the foreground.
        dismissAllowingStateLoss();
    }
}
