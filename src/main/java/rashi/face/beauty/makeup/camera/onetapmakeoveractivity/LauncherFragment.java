package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Toasts;
import com.torletro.beautycircle.controller.fragment.BaseFragment;

import rashi.face.beauty.makeup.camera.onetapmakeover.Meri_Add_Wali_Class;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

/**
 * The launcher tab of LauncherActivity: the camera button (its click handler is
 * LauncherFragment$27), the one-time quick-launch hint and the launcher's ad area.
 */
public class LauncherFragment extends BaseFragment {
    View quickLaunchHint;
    boolean isButtonClicked;
    Meri_Add_Wali_Class meraAD;
    private View cameraButton;
    private View adContainer;
    private boolean exiting;
    private final View.OnClickListener cameraClickListener = new LauncherFragment$27(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_launcher, container, false);
        meraAD = new Meri_Add_Wali_Class(inflater.getContext());
        cameraButton = view.findViewById(R.id.launcher_camera_button);
        cameraButton.setOnClickListener(cameraClickListener);
        quickLaunchHint = view.findViewById(R.id.launcher_quick_launch_hint);
        adContainer = view.findViewById(R.id.launcher_ad_container);
        refreshTiles();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the camera: the button takes clicks again.
        isButtonClicked = false;
        setButtonClickable(true);
    }

    /** The hint shows until the camera button is first clicked, and never in quick launch. */
    public void refreshTiles() {
        if (quickLaunchHint != null) {
            boolean show = !QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()
                    && !PreferenceHelper.getBoolean("HAS_SHOWN_QUICK_LAUNCH_HINT", false);
            quickLaunchHint.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** With no camera on the device the user is told so, and true stops the click. */
    boolean showNoCameraHint() {
        if (Camera.getNumberOfCameras() > 0) {
            return false;
        }
        Toasts.showResource(R.string.launcherNoCameraAvailable);
        return true;
    }

    void setButtonClickable(boolean clickable) {
        if (cameraButton != null) {
            cameraButton.setClickable(clickable);
        }
    }

    void finishActivity() {
        Activity activity = getActivity();
        if (activity != null && !exiting) {
            exiting = true;
            activity.finish();
        }
    }

    /** The bottom bar's camera action: the same path as a click on the camera button. */
    public void openCamera(boolean fromTile) {
        if (!exiting && cameraButton != null) {
            cameraClickListener.onClick(cameraButton);
        }
    }

    public void setLauncherVisible(boolean visible) {
        View view = getView();
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setExiting(boolean exiting) {
        this.exiting = exiting;
    }

    /** A paying user sees no ad area on the launcher. */
    public void removeAds() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }
}
