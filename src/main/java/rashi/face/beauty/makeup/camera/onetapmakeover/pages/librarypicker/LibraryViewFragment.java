/*
 * Hosts a photo-library picker that switches among three pages: the album list, the photos of one
 * album, and a zoomed single photo. The current page and album id live in a serializable Status
 * object, which is saved with the instance state and restored on recreation. On a fresh start,
 * StatusManager's image stamp, image id and face index pick the first page. The fragment also runs
 * a delete-selection mode with an animated action bar, and a sample-image download whose listener
 * callbacks are posted to the UI thread to drive a progress dialog. Back presses step from zoom to
 * photos to albums, then leave the activity; show and leave analytics events track page changes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.torletro.beautycircle.service.CloudAlbumService;
import com.torletro.beautycircle.view.widgetpool.common.UploadProgressDialog;
import com.pf.common.android.PackageUtils;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.HangupFilters;


import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.SenderIntentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLivePhotoEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSelectPhotoEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.albumpage.AlbumView;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.libraryviewfragment.Status;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage.PhotoView;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage.PhotoViewAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.PhotoZoomFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DebugLogger;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SampleImageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LibraryPickerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

import ui.dialogs.AlertDialog;

public class LibraryViewFragment extends Fragment {
    /**
     * Key under which status is written in onSaveInstanceState and read in onCreate. It is built
     * from the Class object's string form plus "_STATE".
     */
    public static final String STATE_KEY = LibraryViewFragment.class + "_STATE";
    private static final String TAG = "LibraryViewFragment";
    /**
     * Created once when the class loads and shared by every instance. It is passed to
     * StatusManager when the final back press clears the image id and ids.
     */
    public static final UUID sessionUuid = UUID.randomUUID();
    private Context context;
    private AlbumView albumView;
    private PhotoView photoView;
    private PhotoZoomFragment photoZoomFragment;
    private TopBarFragment topBarFragment;
    private PhotoSelectionListener photoSelectionListener;
    /**
     * Last value given to setMode; it stays null until then. updateDeleteButton treats null like
     * NORMAL, because only DELETE passes its check.
     */
    private Mode mode;
    private GestureSelectionCallback gestureCallback;
    /**
     * Never null after onCreate, which either restores it or creates a fresh one. Holds the page
     * type and, for the photo page, the album id.
     */
    private Status status;
    private View deleteActionBar;
    private Animation enterAnimation;
    private Animation exitAnimation;
    private TextView deleteButton;
    /**
     * Holds at most one dialog at a time, created lazily by showProgressDialog. It is set back to
     * null by its dismiss listener, by cancelDownloadProgress, and by a mode-mismatch dismissal,
     * so a null value means a new dialog is needed.
     */
    private Dialog progressDialog;
    private boolean permissionGranted;
    /**
     * Reset to false when the user confirms a download and set to true by onFinished. Closing the
     * dialog needs both this flag and a displayed progress of 100, so whichever of "finished" and
     * "last progress animation ended" comes second closes it.
     */
    private boolean isFinish;
    /**
     * Written by onTotal on the UI thread and used as the denominator in onProgress.
     */
    private int downloadTotal;
    /**
     * Attached to the dialog's cancel button and also run when the dialog is cancelled by back or
     * outside touch. It stops the downloads and returns to the album list, sending events.
     */
    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.w(TAG, "[OnClickListener] onClick!");
            SampleImageHelper.stopDownloads();
            showAlbumView(true);
        }
    };
    /**
     * Given to SampleImageHelper.startSampleCheck. The callbacks that touch views or fields post
     * to activity.runOnUiThread, and they do nothing once the fragment has no activity.
     */
    private final SampleImageHelper.SampleDownloadListener downloadListener =
            new SampleImageHelper.SampleDownloadListener() {
                @Override
                public void onTotal(int total) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadTotal = total;
                                // A non-null progress of 0.0f asks for a determinate dialog, and
                                // no completion action is passed. The first call creates the
                                // dialog with the cancel listener.
                                showProgressDialog(R.string.more_downloading, 0.0f, cancelListener, null);
                            }
                        });
                    }
                }

                @Override
                public void onProgress(int remaining) {
                    // Fraction done. Example: total 10 and remaining 4 give (10 - 4) / 10 = 0.6,
                    // shown as 60. It reaches 1.0 only when remaining is 0.
                    final float progress = (((float) (downloadTotal - remaining)) / downloadTotal);
                    // dismissWhenFinished runs after each progress animation ends. It closes the
                    // dialog only once onFinished has run and the bar reads 100.
                    showProgressDialog(R.string.more_downloading, progress, cancelListener, dismissWhenFinished);
                    Log.w(TAG, "[onProgress] progress:" + progress);
                }

                @Override
                public void onFinished() {
                    Log.w(TAG, "[onFinish] mIsFinish:" + isFinish);
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isFinish = true;
                                // Closes right away only if the bar already shows 100. Otherwise
                                // the final progress animation's end runs dismissWhenFinished,
                                // which sees isFinish true and closes the dialog.
                                if (progressDialog != null && ((UploadProgressDialog) progressDialog).getProgress() == 100) {
                                    cancelDownloadProgress();
                                    showAlbumView(true);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFileDone() {
                    Log.w(TAG, "[onCancel] mIsFinish:" + isFinish);
                }

                @Override
                public void onError(String description) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The progress dialog is dismissed before the alert appears. The
                                // error description is not shown; a fixed network message is used
                                // instead.
                                cancelDownloadProgress();
                                new AlertDialog.StyledBuilder(activity)
                                        .useNoTitleStyle()
                                        .setTitleRes(R.string.network_not_available)
                                        .setPositiveButton(R.string.dialog_Ok, null)
                                        .show();
                            }
                        });
                    }
                }
            };

    /**
     * Completion action for download progress animations. It mirrors the check in onFinished, so
     * the dialog closes only when both conditions hold.
     */
    private final Runnable dismissWhenFinished = new Runnable() {
        @Override
        public void run() {
            if (isFinish && progressDialog != null && ((UploadProgressDialog) progressDialog).getProgress() == 100) {
                cancelDownloadProgress();
                showAlbumView(true);
            }
        }
    };
    /**
     * Each selection toggle in the photo grid recomputes the delete button's count label and
     * enabled state.
     */
    private final PhotoView.OnToggleItemSelectionListener toggleListener =
            new PhotoView.OnToggleItemSelectionListener() {
                @Override
                public void onItemToggled() {
                    updateDeleteButton();
                }
            };
    /**
     * Relays PhotoView's gesture-selection event to the optional gestureCallback.
     */
    private final PhotoView.OnEnableGestureSelectionListener gestureSelectionListener =
            new PhotoView.OnEnableGestureSelectionListener() {
                @Override
                public void onGestureSelectionEnabled() {
                    if (gestureCallback != null) {
                        gestureCallback.onSelectionGesture();
                    }
                }
            };
    /**
     * Hands every selected image id to photoSelectionListener. It returns silently when the photo
     * view or its adapter is not ready, or when no listener is set.
     */
    private final View.OnClickListener deleteClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photoView == null || photoView.getAdapter() == null) {
                        return;
                    }
                    if (photoSelectionListener == null) {
                        return;
                    }
                    ArrayList<Long> ids = ((PhotoViewAdapter) photoView.getAdapter()).getSelectedIds();
                    photoSelectionListener.onPhotosSelected(ids);
                }
            };
    /**
     * Forwards the zoom page's chosen image id. photoSelectionListener is called without a null
     * check, so it must be set before a zoom selection happens.
     */
    private final PhotoZoomFragment.OnZoomSelectedListener zoomListener = new PhotoZoomFragment.OnZoomSelectedListener() {
        @Override
        public void onImageSelected(long imageId) {
            photoSelectionListener.onPhotoSelected(imageId);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLogger.logDebug(TAG, "onCreate start");
        // The permission flag is computed before any UI work. Every show method returns early
        // while it is false.
        updatePermissionFlag();
        context = getActivity();

        // Restores the saved Status only when one was serialized under STATE_KEY; otherwise a new
        // Status is created below.
        if (savedInstanceState != null) { // Recreating
            Status s = (Status) savedInstanceState.getSerializable(STATE_KEY);
            // s holds the view state of the last use
            if (s != null) {
                this.status = s;
            }
        }
        if (null == status) {
            status = new Status();
        }
    }

    private void updatePermissionFlag() {
        DebugLogger.logDebug(TAG, "updatePermissionFlag start");
        if (null != getActivity()) {
            permissionGranted = PermissionRequest.hasPermissions(getActivity(), LibraryPickerActivity.getRequiredPermissions());
        }
        DebugLogger.logDebug(TAG, "updatePermissionFlag end");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugLogger.logDebug(TAG, "onActivityCreated start");
        initUi(savedInstanceState);
        DebugLogger.logDebug(TAG, "onActivityCreated end");
    }

    /**
     * With no saved state, show(false) chooses the page from StatusManager. With saved state, the
     * page comes from status: a zoom or photo page reopens as the album's photos from position 0,
     * and a missing album id falls back to the album list. No analytics events are sent either
     * way.
     */
    private void initUi(Bundle savedInstanceState) {
        DebugLogger.logDebug(TAG, "initUi start");
        if (savedInstanceState == null) {
            show(false);
            return;
        }

        if (status.getViewType() == ViewType.ALBUM_VIEW) {
            showAlbumView(false);
        } else {
            Long albumId = status.getAlbumId();
            if (albumId == null) {
                showAlbumView(false);
            } else {
                showAlbumPhotos(albumId, false);
            }
        }
    }

    /**
     * Re-checks permissions and rebuilds the UI as if starting fresh (null state). Nothing happens
     * when HangupFilters.forActivity(...).pass() is false.
     */
    public void reinitAfterPermissionsGranted() {
        DebugLogger.logDebug(TAG, "reInitAfterPermissionsGranted start");
        if (HangupFilters.forActivity(getActivity()).pass()) {
            updatePermissionFlag();
            initUi(null);
            DebugLogger.logDebug(TAG, "reInitAfterPermissionsGranted initUi");
        }
        DebugLogger.logDebug(TAG, "reInitAfterPermissionsGranted end");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLogger.logDebug(TAG, "onCreateView start");
        // Each view is looked up once here. The show and hide methods later use albumView,
        // photoView, photoZoomFragment and topBarFragment without null checks.
        View v = inflater.inflate(R.layout.fragment_library_view, container, false);
        albumView = v.findViewById(R.id.AlbumView);
        albumView.setLibraryViewFragment(this);
        photoView = v.findViewById(R.id.PhotoView);
        photoView.setOnToggleItemSelectionListener(toggleListener);
        photoView.setOnEnableGestureSelectionListener(gestureSelectionListener);
        DebugLogger.logDebug(TAG, "mPhotoZoomFragment getSupportFragmentManager");
        // The zoom fragment is looked up first in the activity's fragment manager, then in the
        // child manager. requireNonNull throws if the fragment is detached, and the
        // setOnZoomSelectedListener call below throws if neither manager has the fragment.
        photoZoomFragment = (PhotoZoomFragment) Objects.requireNonNull(getActivity()).getSupportFragmentManager()
                .findFragmentById(R.id.PhotoZoomFragment);
        if (photoZoomFragment == null) {
            DebugLogger.logDebug(TAG, "mPhotoZoomFragment getChildFragmentManager");
            photoZoomFragment = (PhotoZoomFragment) getChildFragmentManager().findFragmentById(R.id.PhotoZoomFragment);
        }
        photoZoomFragment.setOnZoomSelectedListener(zoomListener);
        // The zoom page starts hidden. getView() can be null if the zoom fragment's view has not
        // been created yet.
        if (photoZoomFragment.getView() != null) {
            photoZoomFragment.getView().setVisibility(View.GONE);
        }
        // Slide animations for the delete action bar, loaded once and reused by animateDeleteBar.
        enterAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_bottom);
        exitAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_bottom);
        deleteActionBar = v.findViewById(R.id.deleteActionBar);
        deleteButton = v.findViewById(R.id.deleteActionBarDeleteButton);
        deleteButton.setOnClickListener(deleteClickListener);
        // The top bar belongs to the activity, and each show method tells it which page is
        // visible.
        topBarFragment = (TopBarFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_top_bar);
        DebugLogger.logDebug(TAG, "onCreateView end");
        return v;
    }

    @Override
    public void onDestroy() {
        DebugLogger.logDebug(TAG, "onDestroy start");
        super.onDestroy();

        // Unregisters from the global fragment tracker, then resets the photo grid through
        // releasePhotoView.
        Globals.getFragmentTracker().onFragmentDestroyed(this);
        releasePhotoView();
        DebugLogger.logDebug(TAG, "onDestroy end");
    }

    /**
     * True when the photo table returns at least one image id for the album. This is used to
     * decide whether an album page is still worth showing.
     */
    private static boolean hasAlbumItems(long albumId) {
        return DatabaseHub.getPhotoTable().getImageIds(albumId).length > 0;
    }

    /**
     * Chooses the first page after permission checks. Example: image stamp 42 with images and the
     * ShowZoomView extra true opens zoom on the StatusManager image id; the same stamp without the
     * extra opens album 42 at the face index. Stamp 42 with no images opens the album list. Stamp
     * -1 with status album 7 opens album 7 from the top, and -1 with no saved album opens the
     * album list.
     */
    public void show(boolean sendEvent) {
        DebugLogger.logDebug(TAG, "show(boolean sendEvent) start");
        if (!permissionGranted) {
            return;
        }

        long albumId = StatusManager.getInstance().getImageStamp();
        final int itemIndex = StatusManager.getInstance().getFaceIndex();
        final long imageId = StatusManager.getInstance().getImageId();
        // -1 stands for "no saved album", matching the stamp's -1 convention.
        final long lastAlbumId = (status.getAlbumId() != null ? status.getAlbumId() : -1);
        // context is the activity captured in onCreate. Its intent carries the one-time zoom
        // request.
        Intent data = ((Activity) context).getIntent();
        boolean flag = false;
        if (null != data) {
            flag = data.getBooleanExtra("ShowZoomView", false);
            DebugLogger.logDebug(TAG, "SHOW_ZOOM_VIEW" + flag);
            if (photoView != null) {
                photoView.setIsGotoZoomView(flag);
            }
            // The extra is removed once read, so a later show() on the same intent does not reopen
            // the zoom page.
            if (flag) {
                data.removeExtra("ShowZoomView");
            }
        }

        DebugLogger.logDebug(TAG, "globalAlbumId" + albumId);
        if (albumId != -1) {
            if (hasAlbumItems(albumId)) {
                if (flag) {
                    showPhotoZoomView(albumId, imageId, sendEvent);
                } else {
                    showPhotoAtPosition(albumId, itemIndex, sendEvent);
                }
            } else {
                showAlbumView(sendEvent);
            }
        } else if (lastAlbumId != -1) {
            showAlbumPhotos(lastAlbumId, sendEvent);
        } else {
            showAlbumView(sendEvent);
        }
        DebugLogger.logDebug(TAG, "show(boolean sendEvent) start");
    }

    /**
     * Clears the saved album id and the StatusManager stamp (-1), so a later show() or back lands
     * on the album list. Albums are reloaded on every call. The photo and zoom pages are hidden,
     * and the delete bar is hidden without animation.
     */
    public void showAlbumView(boolean sendEvent) {
        DebugLogger.logDebug(TAG, "showAlbumView start");
        if (!permissionGranted) {
            return;
        }
        DebugLogger.logDebug(TAG, "show album view");
        status.setViewType(ViewType.ALBUM_VIEW);
        status.setAlbumId(null);
        updatePickerState(false);
        StatusManager.getInstance().setImageStamp(-1);
        topBarFragment.setViewType(TopBarFragment.ViewType.ALBUM_VIEW);
        albumView.reloadAlbums();
        albumView.setVisibility(View.VISIBLE);
        // A LEAVE event for the photo page is sent only if that page was visible and sendEvent is
        // true.
        hidePhotoView(sendEvent);
        if (photoZoomFragment.getView() != null) {
            photoZoomFragment.getView().setVisibility(View.GONE);
        }
        animateDeleteBar(false, false);
        if (sendEvent) {
            // send show event
            new YMKSelectPhotoEvent.Builder(
                    YMKSelectPhotoEvent.Operation.SHOW,
                    YMKSelectPhotoEvent.Page.ALBUM)
                    .submit();
        }
        DebugLogger.logDebug(TAG, "showAlbumView end");
    }

    /**
     * Shows the album's photos starting from position 0.
     */
    public void showAlbumPhotos(final long albumId, boolean sendEvent) {
        DebugLogger.logDebug(TAG, "showPhotoView(final long albumId, boolean sendEvent) start");
        if (!permissionGranted) {
            return;
        }
        DebugLogger.logDebug(TAG, "show photo view");
        showPhotoAtPosition(albumId, 0, sendEvent);
        DebugLogger.logDebug(TAG, "showPhotoView(final long albumId, boolean sendEvent) end");
    }

    /**
     * Records the photo page and album in status, and writes the album id into StatusManager's
     * image stamp. show(), onBackPressed and the zoom page read that stamp later. hideAlbumView
     * sends ALBUM LEAVE only if the album list was visible.
     */
    public void showPhotoAtPosition(final long albumId, final int position, boolean sendEvent) {
        DebugLogger.logDebug(TAG, "showPhotoView(final long albumId, final int position, boolean sendEvent) start");
        if (!permissionGranted) {
            return;
        }
        DebugLogger.logDebug(TAG, "show photo view");
        status.setViewType(ViewType.PHOTO_VIEW);
        status.setAlbumId(albumId);
        updatePickerState(true);
        topBarFragment.setViewType(TopBarFragment.ViewType.PHOTO_VIEW);
        hideAlbumView(sendEvent);
        photoView.setVisibility(View.VISIBLE);
        if (photoZoomFragment.getView() != null) {
            photoZoomFragment.getView().setVisibility(View.GONE);
        }
        photoView.loadAlbum(albumId, position);
        animateDeleteBar(false, false);
        // The stamp is written after loadAlbum, so it always names the album currently loaded in
        // the grid.
        StatusManager.getInstance().setImageStamp(albumId);

        // Each of the location and cloud banners can submit its own SELECT_PHOTO SHOW event. Both
        // events carry the banner location text.
        if (sendEvent) {
            // send show events
            if (shouldShowLocationBanner()) {
                new YMKSelectPhotoEvent.Builder(
                        YMKSelectPhotoEvent.Operation.SHOW,
                        YMKSelectPhotoEvent.Page.SELECT_PHOTO)
                        .setBanner(YMKSelectPhotoEvent.Banner.LOCATION, getLocationText())
                        .setLoggedIn()
                        .submit();
            }
            if (shouldShowCloudBanner()) {
                new YMKSelectPhotoEvent.Builder(
                        YMKSelectPhotoEvent.Operation.SHOW,
                        YMKSelectPhotoEvent.Page.SELECT_PHOTO)
                        .setBanner(YMKSelectPhotoEvent.Banner.CLOUDALBUM, getLocationText())
                        .setLoggedIn()
                        .submit();
            }
        }
        DebugLogger.logDebug(TAG, "showPhotoView(final long albumId, final int position, boolean sendEvent) start");
    }

    /**
     * Sets the zoom page type but leaves status's album id unchanged. Back from zoom rebuilds the
     * photo page from StatusManager's stamp. The live-photo SHOW event is sent whatever the value
     * of sendEvent.
     */
    public void showPhotoZoomView(long albumId, long imageId, boolean sendEvent) {
        DebugLogger.logDebug(TAG, "showPhotoZoomView(final long albumId, final long imageId, boolean sendEvent) start");
        if (getActivity() == null) {
            return;
        }
        if (!permissionGranted) {
            return;
        }
        new YMKLivePhotoEvent(YMKLivePhotoEvent.Operation.Show).send();
        status.setViewType(ViewType.PHOTO_ZOOM_VIEW);
        updatePickerState(false);
        topBarFragment.setViewType(TopBarFragment.ViewType.PHOTO_ZOOM_VIEW);
        hideAlbumView(sendEvent);
        hidePhotoView(sendEvent);
        if (photoZoomFragment.getView() != null) {
            photoZoomFragment.getView().setVisibility(View.VISIBLE);
        }
        animateDeleteBar(false, false);
        photoZoomFragment.showImage(albumId, imageId);
        DebugLogger.logDebug(TAG, "showPhotoZoomView(final long albumId, final long imageId, boolean sendEvent) end");
    }

    /**
     * Re-sends SHOW events for whichever page is visible. When CameraCtrl.reloadFlag is set the
     * grid is only refreshed; otherwise refreshPhotoView checks that the current page still has
     * content.
     */
    @Override
    public void onResume() {
        DebugLogger.logDebug(TAG, "onResume start");
        super.onResume();
        sendShowEvents();
        if (CameraCtrl.reloadFlag.isSet()) {
            photoView.refresh();
        } else {
            refreshPhotoView();
        }
        DebugLogger.logDebug(TAG, "onResume end");
    }

    /**
     * On the photo page, the activity's cloud banner is refreshed when cloud albums are
     * unsupported or the service is disabled. On any other page the banner is hidden and tile ads
     * are enabled. The host activity must be a LibraryPickerActivity for these casts.
     */
    private void updatePickerState(boolean isPhotoPage) {

        if (HangupFilters.forActivity(getActivity()).pass()) {
            if (isPhotoPage && (!isCloudAlbumAvailable() || !CloudAlbumService.isEnabled())) {
                ((LibraryPickerActivity) getActivity()).refreshCloudBanner();
            }
            if (!isPhotoPage) {
                ((LibraryPickerActivity) getActivity()).setBannerVisible(false);
                setTileAdEnabled(true);
            }
        }
    }

    private boolean isCloudAlbumAvailable() {
        return HangupFilters.forActivity(getActivity()).pass() && LibraryPickerActivity.isCloudAlbumSupported();
    }

    private boolean shouldShowLocationBanner() {
        return HangupFilters.forActivity(getActivity()).pass() && ((LibraryPickerActivity) getActivity()).hasLocationBanner();
    }

    private boolean shouldShowCloudBanner() {
        return HangupFilters.forActivity(getActivity()).pass() && ((LibraryPickerActivity) getActivity()).hasCloudAlbumBanner();
    }

    /**
     * Returns an empty string when the fragment is detached, so the banner events never receive
     * null.
     */
    private String getLocationText() {
        return getActivity() != null ?
                ((LibraryPickerActivity) getActivity()).getBannerLocation() : "";
    }

    /**
     * Repeats the SHOW events of the show methods for the pages that are visible. It is used on
     * resume, to pair with sendLeaveEvents on pause.
     */
    private void sendShowEvents() {
        if (photoView.getVisibility() == View.VISIBLE) {
            if (shouldShowLocationBanner()) {
                new YMKSelectPhotoEvent.Builder(
                        YMKSelectPhotoEvent.Operation.SHOW,
                        YMKSelectPhotoEvent.Page.SELECT_PHOTO)
                        .setBanner(YMKSelectPhotoEvent.Banner.LOCATION, getLocationText())
                        .setLoggedIn()
                        .submit();
            }
            if (shouldShowCloudBanner()) {
                new YMKSelectPhotoEvent.Builder(
                        YMKSelectPhotoEvent.Operation.SHOW,
                        YMKSelectPhotoEvent.Page.SELECT_PHOTO)
                        .setBanner(YMKSelectPhotoEvent.Banner.CLOUDALBUM, getLocationText())
                        .setLoggedIn()
                        .submit();
            }
        }
        if (albumView.getVisibility() == View.VISIBLE) {
            new YMKSelectPhotoEvent.Builder(
                    YMKSelectPhotoEvent.Operation.SHOW,
                    YMKSelectPhotoEvent.Page.ALBUM)
                    .submit();
        }
    }

    /**
     * Hides the photo grid only when it is visible, so a LEAVE event is never sent for a page that
     * was not showing.
     */
    private void hidePhotoView(boolean sendEvent) {
        if (photoView.getVisibility() == View.VISIBLE) {
            if (sendEvent) {
                new YMKSelectPhotoEvent.Builder(
                        YMKSelectPhotoEvent.Operation.LEAVE,
                        YMKSelectPhotoEvent.Page.SELECT_PHOTO)
                        .submit();
            }
            photoView.setVisibility(View.GONE);
        }
    }

    private void hideAlbumView(boolean sendEvent) {
        if (albumView.getVisibility() == View.VISIBLE) {
            if (sendEvent) {
                new YMKSelectPhotoEvent.Builder(
                        YMKSelectPhotoEvent.Operation.LEAVE,
                        YMKSelectPhotoEvent.Page.ALBUM)
                        .submit();
            }
            albumView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends LEAVE events for the visible pages without hiding them; onResume sends the matching
     * SHOW events.
     */
    private void sendLeaveEvents() {
        if (photoView.getVisibility() == View.VISIBLE) {
            new YMKSelectPhotoEvent.Builder(
                    YMKSelectPhotoEvent.Operation.LEAVE,
                    YMKSelectPhotoEvent.Page.SELECT_PHOTO)
                    .submit();
        }
        if (albumView.getVisibility() == View.VISIBLE) {
            new YMKSelectPhotoEvent.Builder(
                    YMKSelectPhotoEvent.Operation.LEAVE,
                    YMKSelectPhotoEvent.Page.ALBUM)
                    .submit();
        }
    }

    @Override
    public void onPause() {
        DebugLogger.logDebug(TAG, "onPause start");
        super.onPause();
        if (getActivity() == null) {
            return;
        }
        sendLeaveEvents();
        DebugLogger.logDebug(TAG, "onPause end");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Status must stay serializable; onCreate reads it back under the same key.
        outState.putSerializable(STATE_KEY, status);
    }

    /**
     * Back steps one level: zoom to photo grid, photo grid to album list, album list out of the
     * activity. Nothing happens when HangupFilters does not pass.
     */
    public void onBackPressed() {
        final LibraryPickerActivity activity = (LibraryPickerActivity) getActivity();
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        if (status.getViewType() == ViewType.PHOTO_ZOOM_VIEW) {
            // case 1: photo zoom view, back to photo view. stay the same place inside photo view.
            new YMKLivePhotoEvent(YMKLivePhotoEvent.Operation.Album).send();
            // Returns to the album held in StatusManager's stamp, at the grid's current selected
            // position, so the grid keeps its place.
            showPhotoAtPosition(StatusManager.getInstance().getImageStamp(), photoView.getSelectedItemPosition(), true);
        } else if (status.getViewType() == ViewType.PHOTO_VIEW) {
            // case 2: photo view, back to album view.
            photoView.clearSelection();
            // showAlbumView is posted to the grid's message queue. It therefore runs on a later UI
            // loop pass, after clearSelection and onBackNavigated(true) have returned.
            photoView.post(new Runnable() {
                @Override
                public void run() {
                    showAlbumView(true);
                }
            });
            activity.onBackNavigated(true);
        } else {
            // case 3: default
            Globals.getInstance().setSourcePath((String) null);
            StatusManager.getInstance().setImageStamp(-1);
            StatusManager.getInstance().setImageId(-1, sessionUuid);
            StatusManager.getInstance().setImageIds(null, sessionUuid);
            // Navigation happens only when the activity was not started for a result. A sender
            // intent gets a reply first; otherwise the launcher opens if shouldGotoLauncher says
            // so.
            if (!activity.isForResult()) {
                if (SenderIntentHelper.hasSenderIntent(activity)) {
                    Intent replyIntent = SenderIntentHelper.createSenderReply(activity);
                    startActivity(replyIntent);
                } else if (shouldGotoLauncher(activity)) {
                    final Intent i = new Intent(activity.getApplicationContext(), LauncherActivity.class);
                    startActivity(i);
                    activity.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            }
            activity.onBackNavigated(false);
            activity.finish();
        }
    }

    /**
     * Despite its name, this can start an activity itself. When the source is "editViewForIntent"
     * and the named package is enabled, it tries the URI intent and then an explicit class. If
     * either one starts, it returns false. It returns true only when nothing was launched and
     * activity.canReturnToLauncher() is true. Example: any other source leaves canGo true, so the
     * result equals canReturnToLauncher().
     */
    private boolean shouldGotoLauncher(LibraryPickerActivity activity) {
        DebugLogger.logDebug(TAG, "shouldGotoLauncher start");
        boolean shouldGo = false;
        // set once the other app's launcher has been opened
        boolean launched = false;
        boolean canGo = true;
        // When editing for the other app, try to go back to that app's launcher instead of ours.
        if (activity.getLaunchInfo().getSource().equals("editViewForIntent") &&
                PackageUtils.isPackageEnabled(Globals.getInstance(), "xxxxxxxxxxxxxxxxxx")) {
            canGo = false;
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("ycp://launcher")));
                launched = true;
            } catch (Throwable t1) {
                Log.e(TAG, "#shouldGotoLauncher 1st exception", t1);
                try {
                    Intent launcherIntent = new Intent();
                    launcherIntent.setClassName("xxxxxxxxxxxxxxxxxx",
                            "xxxxxxxxxxxxxxxxxx.activity.LauncherActivity");
                    startActivity(launcherIntent);
                    launched = true;
                } catch (Throwable t2) {
                    Log.e(TAG, "#shouldGotoLauncher 2nd exception", t2);
                    // Both launch attempts failed, so our own launcher is allowed again.
                    canGo = true;
                }
            }
        }

        if (!launched && activity.canReturnToLauncher()) {
            shouldGo = canGo;
        }
        DebugLogger.logDebug(TAG, "shouldGotoLauncher " + shouldGo);
        return shouldGo;

    }

    /**
     * Asks before downloading sample images. Yes clears isFinish and starts the check with
     * downloadListener; No only closes the alert.
     */
    public void confirmDownload() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.StyledBuilder(activity)
                .useNoTitleStyle()
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isFinish = false;
                        SampleImageHelper.startSampleCheck(downloadListener);
                    }
                })
                .setNegativeButton(R.string.btn_no, null)
                .setTitleRes(R.string.common_download_sample_source)
                .show();
    }

    /**
     * Runs its body on the UI thread and does nothing when detached. A null progress requests an
     * indeterminate dialog. Message and cancel behaviour are set only when a dialog is created, so
     * a call that reuses an existing dialog ignores messageRes and cancelListener. onComplete runs
     * when the progress animation ends.
     */
    public void showProgressDialog(final int messageRes, final Float progress, final DialogInterface.OnClickListener cancelListener, final Runnable onComplete) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Dismiss if ProgressDialog mode is not match
                if (progressDialog != null && ((progress != null) ^ !((UploadProgressDialog) progressDialog).isIndeterminate())) {
                    Log.w(TAG, "[showDownloadProgress] dismiss current ProgressDialog");
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (progressDialog == null) {
                    progressDialog = new UploadProgressDialog(activity);
                    // Restyle the cancel button
                    progressDialog.findViewById(R.id.bc_upload_dialog_cancel_btn)
                            .setBackground(getResources().getDrawable(R.drawable.image_selector_tutorial_get_stared_btn));
                    // Set Message
                    ((UploadProgressDialog) progressDialog).setMessage(getString(messageRes));
                    // Add a OnDismissListener to clear progressDialog when dismiss
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing the field on dismiss lets the next call create a fresh
                            // dialog, however the old one was closed.
                            progressDialog = null;
                        }
                    });

                    if (cancelListener != null) {
                        progressDialog.setCancelable(true);
                        ((UploadProgressDialog) progressDialog).setCancelListener(cancelListener);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or outside-touch cancellation goes to the same listener as
                                // the cancel button, with which = 0.
                                cancelListener.onClick(progressDialog, 0);
                            }
                        });
                    } else {
                        progressDialog.setCancelable(false);
                    }

                    ((UploadProgressDialog) progressDialog).setMax(100);
                    progressDialog.show();
                }

                if (progress != null) {
                    // ObjectAnimator sets the "Progress" property through the dialog's
                    // setProgress(int), moving from the current value to progress * 100 over 200
                    // ms. Example: 0.6 animates to 60.
                    ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressDialog, "Progress",
                            (int) (progress * 100)).setDuration(200);
                    progressAnimator.setInterpolator(new DecelerateInterpolator());
                    progressAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // This is where dismissWhenFinished gets its chance to close the
                            // dialog after the bar has visibly reached its value.
                            if (onComplete != null) {
                                onComplete.run();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    progressAnimator.start();
                }
            }
        });
    }

    /**
     * Dismisses and clears the dialog on the UI thread. It does nothing if detached or if no
     * dialog exists.
     */
    public void cancelDownloadProgress() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "[cancelDownloadProgress] run!");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });

    }

    /**
     * The mode is stored even when the grid is not ready, but then nothing is applied. DELETE
     * switches the grid to SELECT and slides the bar in; any other mode restores NORMAL and slides
     * the bar out. The delete button is refreshed afterwards.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        if (photoView == null || photoView.getAdapter() == null) {
            return;
        }
        switch (mode) {
            case DELETE:
                photoView.setMode(PhotoView.Mode.SELECT);
                animateDeleteBar(true, true);
                break;
            case NORMAL:
            default:
                photoView.setMode(PhotoView.Mode.NORMAL);
                animateDeleteBar(false, true);
                break;
        }
        updateDeleteButton();
    }

    /**
     * Without animation, visibility changes at once. With animation, showing sets VISIBLE while
     * the enter animation plays. Hiding waits for the exit animation to end before setting
     * INVISIBLE, and then removes its own listener so the shared animation object carries no stale
     * callback.
     */
    private void animateDeleteBar(boolean show, boolean animate) {
        if (deleteActionBar == null) {
            return;
        }

        if (animate) {
            if (show) {
                deleteActionBar.startAnimation(enterAnimation);
                deleteActionBar.setVisibility(View.VISIBLE);
            } else {
                exitAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animations) {
                        exitAnimation.setAnimationListener(null);
                        deleteActionBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                deleteActionBar.startAnimation(exitAnimation);
            }
        } else {
            deleteActionBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Outside DELETE mode the button is just disabled. In DELETE mode, the label is a plural
     * string built from the selected count, and the button is enabled only when that count is
     * non-zero. Example: 3 selected gives the "3" form of the plural and an enabled button.
     */
    private void updateDeleteButton() {
        if (mode != Mode.DELETE) {
            deleteButton.setEnabled(false);
            return;
        }
        if (photoView == null || photoView.getAdapter() == null) {
            return;
        }
        Resources r = context.getResources();
        int numItems = ((PhotoViewAdapter) photoView.getAdapter()).getSelectedIds().size();
        String text = r.getQuantityString(R.plurals.photos_selected_for_delete, numItems, numItems);
        deleteButton.setText(text);
        deleteButton.setEnabled((numItems != 0));
    }

    public void setPhotoSelectionListener(PhotoSelectionListener photoSelectionListener) {
        this.photoSelectionListener = photoSelectionListener;
    }

    public void setGestureCallback(GestureSelectionCallback gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    /**
     * On the photo page, an album that has lost all its images sends the view back to the album
     * list; otherwise the album reloads at the current position. That page's album id was set by
     * showPhotoAtPosition and is unboxed here. The zoom page is refreshed, and the album list is
     * left as is.
     */
    public void refreshPhotoView() {
        DebugLogger.logDebug(TAG, "notifyPhotoViewUpdate viewType:" + status.getViewType());
        switch (status.getViewType()) {
            case PHOTO_VIEW:
                if (!hasAlbumItems(status.getAlbumId())) {
                    showAlbumView(true);
                } else if (photoView != null) {
                    photoView.loadAlbum(status.getAlbumId(), photoView.getSelectedItemPosition());
                }
                break;
            case PHOTO_ZOOM_VIEW:
                if (photoZoomFragment != null) {
                    photoZoomFragment.refresh();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passed through to the grid; ignored until the grid exists.
     */
    public void setZoomEnabled(boolean isEnabled) {
        if (photoView != null) {
            photoView.setIsZoomEnabled(isEnabled);
        }
    }

    public ViewType getViewType() {
        return status.getViewType();
    }

    /**
     * Also called by updatePickerState with true whenever a non-photo page is shown.
     */
    public void setTileAdEnabled(final boolean isTileAdEnable) {
        if (photoView != null) {
            photoView.setEnableTileAD(isTileAdEnable);
        }
    }

    /**
     * Called from onDestroy and reloads the grid. photoView must already have been set by
     * onCreateView.
     */
    public void releasePhotoView() {
        photoView.reload();
    }

    /**
     * DELETE maps to PhotoView's SELECT mode; NORMAL maps to PhotoView's NORMAL mode.
     */
    public enum Mode {
        NORMAL, DELETE
    }

    /**
     * onPhotoSelected receives the image chosen on the zoom page. onPhotosSelected receives the
     * delete-bar selection.
     */
    public interface PhotoSelectionListener {
        void onPhotoSelected(long id);

        void onPhotosSelected(ArrayList<Long> imageIds);
    }

    /**
     * Called when the photo grid reports that gesture selection was enabled.
     */
    public interface GestureSelectionCallback {
        void onSelectionGesture();
    }

    /**
     * Stored in Status. It drives what onBackPressed, refreshPhotoView and initUi do.
     */
    public enum ViewType {
        PHOTO_VIEW, ALBUM_VIEW, PHOTO_ZOOM_VIEW
    }

}
