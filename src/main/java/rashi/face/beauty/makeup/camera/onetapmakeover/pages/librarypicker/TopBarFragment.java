/*
 * Drives the library picker's top toolbar: back, camera, title and a right-side delete or cancel
 * control. The host calls setViewType to choose one of three layouts, setRightButtonAction to
 * switch the right control, and setReady and setCameraAllowed to gate the camera button, which
 * shows only while ready is true. The title follows StatusManager's image stamp through an
 * observer registered in onCreateView and removed in onDestroyView. Back taps go to the
 * LibraryViewFragment in the same activity, right-control taps go to the registered
 * RightButtonListener, and camera taps log an event and hand over to the launcher activity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLivePhotoEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSelectPhotoEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.AlbumEntry;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

public class TopBarFragment extends Fragment implements StatusManager.StampObserver {
    /**
     * Static and random, so it is created once per class load and shared by every instance.
     */
    public static final UUID instanceId = UUID.randomUUID();

    private View backButtonContainer;
    private View backTextButton;
    private View cameraButton;
    private TextView titleView;
    private View deleteButton;
    /**
     * Remembered for PHOTO_ZOOM_VIEW, where camera visibility follows this flag instead of being
     * forced on.
     */
    private boolean cameraAllowed;
    private TextView rightCancelText;
    private ViewType viewType;
    private RightButtonAction rightButtonAction = RightButtonAction.NONE;
    private RightButtonListener rightButtonListener;
    /**
     * setCameraButtonVisible ANDs every request with this flag, so the camera button stays GONE
     * until setReady(true) is called.
     */
    private boolean ready;

    public TopBarFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // setReady only stores the flag, so each resume applies it here to hide the camera button
        // while not ready.
        if (!ready) {
            setCameraButtonVisible(false);
        }
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBackClicked();
        }
    };

    public void handleBackClicked() {
        try {
            // Finds the LibraryViewFragment by its container id; a null activity, a missing
            // fragment or a fragment of another type all end in the catch and are only logged.
            LibraryViewFragment f = (LibraryViewFragment) Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
            f.onBackPressed();
        } catch (Exception e) {
            Log.e("TopBarFragment", "handleButtonBackClicked " + e);
        }
    }

    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each view type logs its own analytics event, but the navigation that follows is the
            // same for all three.
            switch (viewType) {
                case PHOTO_VIEW:
                    new YMKSelectPhotoEvent.Builder(YMKSelectPhotoEvent.Operation.LIVE_CAM, YMKSelectPhotoEvent.Page.SELECT_PHOTO)
                            .submit();
                    break;
                case ALBUM_VIEW:
                    new YMKSelectPhotoEvent.Builder(YMKSelectPhotoEvent.Operation.LIVE_CAM, YMKSelectPhotoEvent.Page.ALBUM)
                            .submit();
                    break;
                case PHOTO_ZOOM_VIEW:
                    new YMKLivePhotoEvent(YMKLivePhotoEvent.Operation.LiveCam).send();
                    break;
            }

            returnToLauncher();
        }
    };

    private final View.OnClickListener rightButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps before a listener is set are dropped; the listener gets the last action set,
            // for example SELECT in photo view.
            if (rightButtonListener != null) {
                rightButtonListener.onRightButtonAction(rightButtonAction);
            }
        }
    };

    public void returnToLauncher() {
        Activity activity = getActivity();

        // The fragment may already be detached, in which case there is nothing to start or finish.
        if (activity == null) {
            return;
        }

        String targetField = Globals.getAppContext().getString(R.string.BACK_TARGET_CLASS);
        // Starts from the current activity's extras, then adds the launcher as the back target and
        // a flag to keep current settings.
        Intent intent = new Intent().putExtras(activity.getIntent())
                .putExtra(targetField, LauncherActivity.class)
                .putExtra("KEEP_CURRENT_SETTING", true);

        if (intent.getExtras() != null) {
            // Tags the source as album camera only when no Source extra is present, so an existing
            // source is passed on unchanged.
            if (intent.getExtras().get("Source") == null) {
                YMKLiveCamEvent.Source.ALBUM_CAM.saveTo(intent);
            }
        }

        // The downloaded-template extra copied from the current intent is stripped before the
        // launcher starts.
        if (intent.hasExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE")) {
            intent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        }

        ActivityHelper.startActivity(activity, intent);
        // Closes the picker after handing control to the launcher.
        activity.finish();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_top_bar, container, false);
        titleView = (TextView) rootView.findViewById(R.id.moduleTitle);
        // Fills the title from the current stamp before registering, so it is right even if no
        // stamp change ever arrives.
        updateTitle(StatusManager.getInstance().getImageStamp());
        // Paired with the removal in onDestroyView, so the observer lives only as long as this
        // view.
        StatusManager.getInstance().addStampObserver(this);

        backButtonContainer = rootView.findViewById(R.id.topToolBarBackBtnContainer);
        backButtonContainer.setOnClickListener(backClickListener);

        backTextButton = rootView.findViewById(R.id.topToolBarBackTextBtn);
        backTextButton.setOnClickListener(backClickListener);

        cameraButton = rootView.findViewById(R.id.topToolBarCameraBtn);
        cameraButton.setOnClickListener(cameraClickListener);

        deleteButton = rootView.findViewById(R.id.topToolBarDeleteBtn);
        deleteButton.setOnClickListener(rightButtonClickListener);

        rightCancelText = (TextView) rootView.findViewById(R.id.topToolBarRightCancelText);
        rightCancelText.setOnClickListener(rightButtonClickListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        StatusManager.getInstance().removeStampObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to the global watcher after the superclass teardown.
        Globals.getFragmentWatcher().watch(this);
    }

    @Override
    public void onStamp(long stamp) {
        // Ignores stamps that no longer match the current image stamp, so only the latest change
        // updates the title.
        if (StatusManager.getInstance().getImageStamp() != stamp) {
            return;
        }

        updateTitle(stamp);
    }

    // Shows the album name, or the default title when there is none
    private void updateTitle(long stamp) {
        // A stamp can arrive before onCreateView has found the title view.
        if (titleView == null) {
            return;
        }

        // -1 selects the default title directly; any other stamp is looked up as an album, and a
        // missing album or an empty name also falls back to the default.
        if (stamp == -1L) {
            titleView.setText(PfCommon.getContext().getString(R.string.LibraryView_Makeup_title));
        } else {
            AlbumEntry entry = DatabaseHub.getPhotoTable().getAlbum(stamp);

            String albumName = null;

            if (entry != null) {
                albumName = entry.getName();
            }

            if (albumName == null || albumName.isEmpty()) {
                titleView.setText(PfCommon.getContext().getString(R.string.LibraryView_Makeup_title));
            } else {
                titleView.setText(albumName);
            }
        }
    }

    public void setViewType(ViewType viewType) {
        // Requires onCreateView to have run, since every branch touches the inflated views.
        this.viewType = viewType;

        switch (viewType) {
            case PHOTO_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                setCameraButtonVisible(true);
                backTextButton.setVisibility(View.GONE);
                // Runs after viewType is stored, because updateToolbarLayout applies the SELECT
                // and CANCEL layouts only when viewType is PHOTO_VIEW.
                setRightButtonAction(RightButtonAction.SELECT);
                break;
            case PHOTO_ZOOM_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                // Zoom view shows the camera only after setCameraAllowed(true), and still only
                // while ready.
                setCameraButtonVisible(cameraAllowed);
                backTextButton.setVisibility(View.VISIBLE);
                setRightButtonAction(RightButtonAction.NONE);
                break;
            case ALBUM_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                setCameraButtonVisible(true);
                backTextButton.setVisibility(View.GONE);
                rightCancelText.setVisibility(View.INVISIBLE);
                setRightButtonAction(RightButtonAction.NONE);
                break;
        }
    }

    private void setCameraButtonVisible(boolean visible) {
        // For example, ready false with visible true gives GONE; only both true gives VISIBLE.
        cameraButton.setVisibility(ready && visible ? View.VISIBLE : View.GONE);
    }

    public void clickCameraButton() {
        cameraButton.performClick();
    }

    public void setRightButtonAction(RightButtonAction action) {
        rightButtonAction = action;
        updateToolbarLayout();
    }

    public void setRightButtonListener(RightButtonListener listener) {
        this.rightButtonListener = listener;
    }

    private void updateToolbarLayout() {
        // SELECT and CANCEL have layouts only in PHOTO_VIEW; every other combination falls through
        // to the default layout below.
        if (viewType == ViewType.PHOTO_VIEW) {
            ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.topToolBarRightCancelText);

            switch (rightButtonAction) {
                case SELECT:
                    deleteButton.setVisibility(View.VISIBLE);
                    rightCancelText.setVisibility(View.GONE);
                    backButtonContainer.setVisibility(View.VISIBLE);
                    setCameraButtonVisible(true);
                    return;
                case CANCEL:
                    deleteButton.setVisibility(View.GONE);
                    rightCancelText.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the back container's space in the layout
                    // while cancel is shown.
                    backButtonContainer.setVisibility(View.INVISIBLE);
                    setCameraButtonVisible(false);
                    return;
                default:
                    break;
            }
        }

        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.topToolBarApplyBtnContainer);
        deleteButton.setVisibility(View.GONE);
        rightCancelText.setVisibility(View.GONE);
        backButtonContainer.setVisibility(View.VISIBLE);
    }

    public void setCameraAllowed(boolean status) {
        cameraAllowed = status;
        // Takes effect at once, but the button still stays hidden until ready is true.
        setCameraButtonVisible(status);
    }

    public void setReady(boolean ready) {
        // Only records the flag; the button changes when visibility is next computed, for example
        // by setViewType or onResume.
        this.ready = ready;
    }

    public enum ViewType {
        PHOTO_VIEW, ALBUM_VIEW, PHOTO_ZOOM_VIEW
    }

    public enum RightButtonAction {
        NONE, SELECT, CANCEL
    }

    public interface RightButtonListener {
        void onRightButtonAction(RightButtonAction action);
    }
}
