/*
 * Drives the enlarged look detail panel: bind fills it from a look's metadata and its grid item
 * and shows it, the action button starts or cancels a download through the grid item or applies a
 * downloaded look to the camera or photo editor, and hide clears the thumbnail and hides the panel
 * while notifying the hide listener. Download results arrive through a weakly held callback that
 * refreshes the button only when they concern the currently bound look. The click listeners read
 * the metadata, grid item and display type stored by bind, so bind should run before the panel is
 * used.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.app.Activity;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;

import w.BarrierView;

public class DownloadLooksViewHolder
{
    private final Activity activity;

    private View rootView;
    private View thumbDialog;
    private ImageView thumbView;
    private Button downloadButton;
    private View closeButton;
    private View lockIcon;
    private TextView titleView;
    private TextView descriptionView;
    private TextView modeTitleView;
    private View useTemplateMenu;
    private View selectPhotoButton;
    private View takePhotoButton;
    private BarrierView barrierView;
    /**
     * Created once in bindViews and handed out by getDownloadListener; it holds this panel only
     * weakly.
     */
    private WeakDownloadListener downloadListener;

    private HideListener hideListener;
    private MakeupItemMetadata metadata;
    private DownloadGridItem gridItem;
    /**
     * Set by bind; the download button uses it to route a downloaded look to the camera or the
     * editor.
     */
    private MakeupItemTreeManager.DisplayMakeupType displayType;

    /**
     * Both menu buttons apply the bound look to their target and then close the panel.
     */
    private View.OnClickListener editViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) 
        {
            gridItem.useTemplate(DownloadItemUtility.UseTemplateTarget.EditView);
            hide();
        }
    };

    private View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) 
        {
            gridItem.useTemplate(DownloadItemUtility.UseTemplateTarget.Camera);
            hide();
        }
    };

    /**
     * Action button handler; its result depends on the bound item's download state and on which
     * modes the look supports.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view)
        {
            // Guards against a click arriving before bind has supplied an item.
            if (metadata == null || gridItem == null) {
                return;
            }

            DownloadItemTag tag = (DownloadItemTag) (gridItem.getTag());

            if (tag.getState() == DownloadGridItem.DownloadState.Downloaded) 
            {
                // Live display or a camera-only look goes straight to the camera; for example
                // supportsMakeupCam true and supportsPhoto false picks Camera even in an All
                // display.
                if (displayType == MakeupItemTreeManager.DisplayMakeupType.Live ||
                    isMakeupCamOnly())
                {
                    // Camera
                    gridItem.useTemplate(DownloadItemUtility.UseTemplateTarget.Camera);
                    hide();
                } 
                else if (
                   displayType == MakeupItemTreeManager.DisplayMakeupType.Edit ||
                   isPhotoOnly()) 
                {
                    // Edit
                    gridItem.useTemplate(DownloadItemUtility.UseTemplateTarget.EditView);
                    hide();
                }
                else 
                {
                    // A look that supports both modes in a mixed display toggles the choice menu
                    // instead of applying anything.
                    if (useTemplateMenu.getVisibility() == View.VISIBLE) 
                    {
                        useTemplateMenu.setVisibility(View.INVISIBLE);
                        barrierView.setVisibility(View.GONE);
                    } 
                    else 
                    {
                        useTemplateMenu.setVisibility(View.VISIBLE);

                        // The barrier treats the button and the menu as inside, so touches
                        // elsewhere close the menu through handleBarrierTouch.
                        showBarrierView(
                          Arrays.asList(view, useTemplateMenu),
                          (touchView, event, isInside) ->
                          {
                            return handleBarrierTouch(touchView, event, isInside);
                          }
                        );
                    }
                    // Returns without hiding so the panel stays open while the user picks a
                    // target.
                    return;
                }
            }
            else
            {
                // Any state other than Downloaded toggles the download through the grid item and
                // closes the panel; progress then reaches the button through the weak listener.
                gridItem.toggleDownload();
                hide();
            }
        }

        // Inside touches change nothing; an outside touch hides the barrier and the menu, and both
        // paths return false.
        private boolean handleBarrierTouch(View touchView, MotionEvent event, boolean isInside)
        {
            if (isInside) 
            {
                Log.d("DownloadLooksViewHolder", "downloadBtnClick, isInside");
                return false;
            }

            Log.d("DownloadLooksViewHolder", "downloadBtnClick, not isInside");
            barrierView.setVisibility(View.GONE);
            useTemplateMenu.setVisibility(View.INVISIBLE);
            return false;
        }

        // True only when the look supports the makeup camera and not photos.
        private boolean isMakeupCamOnly() 
        {
            return metadata.supportsMakeupCam() && !metadata.supportsPhoto();
        }

        // True only when the look supports photos and not the makeup camera.
        private boolean isPhotoOnly() 
        {
            return !metadata.supportsMakeupCam() && metadata.supportsPhoto();
        }
    };

    /**
     * Closes the panel, reporting to the hide listener before hiding the menu and the root view.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) 
        {
            if (hideListener != null) 
            {
                hideListener.onHide();
            }
            useTemplateMenu.setVisibility(View.INVISIBLE);
            rootView.setVisibility(View.INVISIBLE);
            hide();
        }
    };

    /**
     * Views and listeners are wired first, then the activity is checked for null, so a null
     * activity still fails the constructor.
     */
    public DownloadLooksViewHolder(Activity activity, View parentView)
    {
        bindViews(parentView);
        this.activity = Preconditions2.checkNotNull(activity);
    }

    /**
     * The grid item's tag must be a DownloadItemTag, since its state sets the button and later
     * callbacks compare its template id.
     */
    public void bind(MakeupItemMetadata meta, DownloadGridItem gridItem, MakeupItemTreeManager.DisplayMakeupType displayType)
    {
        this.metadata = meta;
        this.gridItem = gridItem;
        this.displayType = displayType;

        DownloadItemTag tag = (DownloadItemTag) (this.gridItem.getTag());
        // The button carries the grid item as its tag.
        downloadButton.setTag(this.gridItem);

        updateDownloadButton(tag.getState());


        if (metadata != null) 
        {
            // The old thumbnail is cleared before Glide loads the new one so the previous look is
            // not shown while loading.
            thumbView.setImageBitmap(null);
            Glide.with(activity).load(Uri.parse(metadata.getThumbnailUrl().toString())).into(thumbView);
            titleView.setText(metadata.getName());
            descriptionView.setText(metadata.getDescription());
            updateModeTitle();

            // The lock icon follows the look's locked flag on every bind, since the panel is
            // reused between looks.
            if (meta.isLocked()) 
            {
                lockIcon.setVisibility(View.VISIBLE);
            }
            else 
            {
                lockIcon.setVisibility(View.INVISIBLE);
            }
        }

        // The panel is shown even when the metadata is null, with only the button state refreshed.
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Callers register this listener with the downloader so results reach this panel without
     * keeping it alive.
     */
    public DownloadItemUtility.DownloadCallback getDownloadListener() 
    {
        return downloadListener;
    }

    public void setHideListener(HideListener listener) 
    {
        hideListener = listener;
    }

    /**
     * Finds every panel view under the given root and attaches the click listeners.
     */
    private void bindViews(final View parentView) 
    {
        rootView = parentView;
        
        thumbDialog = rootView.findViewById(R.id.extraLargeThumbDialog);
        thumbView = (ImageView) rootView.findViewById(R.id.extraLargeThumbView);
        downloadButton = (Button) rootView.findViewById(R.id.extraLargeThumbDownloadBtn);
        closeButton = (View) rootView.findViewById(R.id.extraLargeThumbCloseBtn);
        lockIcon = (View) rootView.findViewById(R.id.extraLargeThumbmDownloadLockIcon);
        titleView = (TextView) rootView.findViewById(R.id.DownloadItemTitle);
        descriptionView = (TextView) rootView.findViewById(R.id.DownloadItemDescription);
        modeTitleView = (TextView) rootView.findViewById(R.id.TemplateModeTitle);
        barrierView = (BarrierView) rootView.findViewById(R.id.lookDialogBarrierView);

        // Lets long descriptions scroll inside their text view.
        descriptionView.setMovementMethod(new ScrollingMovementMethod());

        downloadButton.setOnClickListener(downloadClickListener);
        closeButton.setOnClickListener(closeClickListener);

        useTemplateMenu = rootView.findViewById(R.id.useTemplateMenu);
        // The use template menu may be absent from the layout, in which case its buttons are never
        // wired.
        if (useTemplateMenu != null) 
        {
            selectPhotoButton = useTemplateMenu.findViewById(R.id.selectPhotoBtn);
            takePhotoButton = useTemplateMenu.findViewById(R.id.takePhotoBtn);

            selectPhotoButton.setOnClickListener(editViewClickListener);
            takePhotoButton.setOnClickListener(cameraClickListener);
        }

        downloadListener = new WeakDownloadListener(this);
    }

    /**
     * Reset comes first so touch state and targets from an earlier showing do not carry over.
     */
    public void showBarrierView(
      Iterable<View> viewIterable,
      BarrierView.BarrierTouchListener listener
    )
    {
        Log.d("DownloadLooksViewHolder", "Show Barrier View");
        barrierView.reset();
        barrierView.setTargetViews(viewIterable);
        barrierView.setOnBarrierTouchListener(listener);
        barrierView.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a download state to the button's enabled flag, selected flag and text; only Downloaded
     * selects the button and only Init disables it.
     */
    private void updateDownloadButton(
      DownloadGridItem.DownloadState state
    )
    {
        switch (state) 
        {
            case Init:
                downloadButton.setEnabled(false);
                downloadButton.setSelected(false);
                downloadButton.setText(R.string.more_loading);
                break;

            case CanDownload:
                downloadButton.setEnabled(true);
                downloadButton.setSelected(false);
                downloadButton.setText(R.string.more_download);
                break;

            case Downloading:
                downloadButton.setEnabled(true);
                downloadButton.setSelected(false);
                downloadButton.setText(R.string.common_Cancel);
                break;

            case Downloaded:
                downloadButton.setEnabled(true);
                downloadButton.setSelected(true);
                downloadButton.setText(R.string.common_Use);
                break;

            case Error:
                downloadButton.setEnabled(true);
                downloadButton.setSelected(false);
                downloadButton.setText(R.string.more_retry);
                break;

            // Any other state leaves the button as it was.
            default:
                break;
        }
    }

    /**
     * Picks the mode label from the metadata flags, with edit-only checked first; for example a
     * look with both flags set and isEditOnly true shows the photo label.
     */
    private void updateModeTitle() 
    {
        if (modeTitleView == null || metadata == null) 
        {
            return;
        }

        if (metadata.isEditOnly()) 
        {
            modeTitleView.setText(R.string.for_photo);
        } 
        else if (metadata.supportsPhoto() && metadata.supportsMakeupCam()) 
        {
            modeTitleView.setText(R.string.for_photo_makeup_cam);
        } 
        else if (metadata.supportsPhoto()) 
        {
            modeTitleView.setText(R.string.for_photo);
        } 
        else if (metadata.supportsMakeupCam()) 
        {
            modeTitleView.setText(R.string.for_makeup_cam);
        }
    }

    /**
     * Also run by the menu and action handlers after applying or starting a download, so the panel
     * closes after each action.
     */
    public void hide() 
    {
        if (hideListener != null) 
        {
            hideListener.onHide();
        }

        // Dropping the bitmap and drawing cache releases the large thumbnail while the panel is
        // hidden.
        thumbView.setImageBitmap(null);
        thumbView.destroyDrawingCache();
        useTemplateMenu.setVisibility(View.INVISIBLE);
        rootView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from the weak listener; the bound item's tag must hold a template id, since it is
     * unboxed for the comparison.
     */
    private void onDownloadStateChanged(
      MakeupItemMetadata meta,
      DownloadGridItem.DownloadState state
    ) 
    {
        DownloadItemTag tag = (DownloadItemTag) (gridItem.getTag());

        // Results for other looks are ignored, because one listener may hear about downloads that
        // are not the look on screen.
        if (meta.getId() == tag.getTemplateId().longValue()) 
        {
            updateDownloadButton(state);
        }
    }

    /**
     * Holds the panel through a weak reference so a pending download does not keep it alive;
     * callbacks after it is collected do nothing.
     */
    private static final class WeakDownloadListener implements DownloadItemUtility.DownloadCallback
    {
        private final WeakReference<DownloadLooksViewHolder> ref;
        WeakDownloadListener(DownloadLooksViewHolder view)
        {
            ref = new WeakReference<>(view);
        }

        /**
         * Progress is ignored; the button shows no percentage.
         */
        @Override
        public void onDownloadProgress(
          MakeupItemMetadata meta,
          double progress
        )
        {
        }

        @Override
        public void onDownloadComplete(MakeupItemMetadata metadata)
        {
            final DownloadLooksViewHolder view = ref.get();
            if (view != null) 
            {
                view.onDownloadStateChanged(metadata, DownloadGridItem.DownloadState.Downloaded);
            }
        }

        @Override
        public void onDownloadFailed(
          MakeupItemMetadata metadata, 
          Throwable throwable
        )
        {
            DownloadLooksViewHolder view = ref.get();
            if (view != null) 
            {
                DownloadGridItem.DownloadState status = toDownloadState(throwable);
                view.onDownloadStateChanged(metadata, status);
            }
        }

        /**
         * A cancelled download returns to CanDownload so the button offers the download again; any
         * other failure becomes Error, which offers a retry.
         */
        private DownloadGridItem.DownloadState toDownloadState(
          Throwable throwable
        ) 
        {
            if (throwable instanceof CancellationException) 
            {
                return DownloadGridItem.DownloadState.CanDownload;
            }

            return DownloadGridItem.DownloadState.Error;
        }
    }

    /**
     * Told each time the panel is hidden through hide or the close button.
     */
    public interface HideListener 
    {
        void onHide();
    }
}
