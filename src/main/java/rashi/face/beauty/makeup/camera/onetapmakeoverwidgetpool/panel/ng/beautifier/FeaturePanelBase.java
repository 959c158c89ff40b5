/*
 * Base for beauty panels driven by one slider that edits a single intensity in the edit session's
 * MakeupState. onCreateView inflates the slider layout. onActivityCreated then builds the seek bar
 * from the session's current intensity, registers an observer that disables the slider while
 * previewing, and applies the initial style. User drags write the new value into the session and
 * re-run the stylist on a copy of it. Image state events push the image's stored intensity back
 * into both the slider and the session.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

import ui.dialogs.BusyIndicatorDialog;

/**
 * The base class for panels of features using 1 SeekBar
 */
public abstract class FeaturePanelBase extends EditingSessionPanel
{
    /**
     * Created in setupSeekBar, so it is null until onActivityCreated has run.
     */
    protected SeekBarUnit seekBarUnit;
    protected ImageViewer imageViewer;

    /**
     * Created in initPanel, which onActivityCreated calls before registering it with
     * StatusManager.
     */
    private SeekBarPreviewObserver previewObserver;

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyPendingTask()
    {
        // Ends the session's editing mode before the parent applies the pending task.
        getEditSession().setEditing(false);
        return super.applyPendingTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.panel_beautifier_slider, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initPanel();
        registerPreviewObserver();

        // Apply the initial state of this feature
        applyStyle(false, false);
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event)
    {
        super.onImageStateChanged(event);

        final SessionState sessionState = event.getSessionState();

        if (!event.isStateChanged())
        {
            return;
        }

        // Only a changed state is synced. The value is truncated to int, so 42.7 becomes 42 on
        // both the slider and the session.
        final int intensity = (int)getIntensity(sessionState.getEditData());

        setToolbarVisibility(intensity);
        setIntensity(getEditSession(), intensity);
    }

    private void initPanel()
    {
        previewObserver = new SeekBarPreviewObserver();

        setupSeekBar();

        imageViewer = getImageViewer();
    }

    protected void setToolbarVisibility(final int intensity)
    {
        seekBarUnit.setProgress(intensity);
    }

    protected void setupSeekBar()
    {
        // Acts only on user moves while the panel is editable, so setProgress calls from code
        // don't trigger a re-apply. When fullInfo is false the lighter preview, refresh and quick
        // task runs; otherwise a plain refresh runs.
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onChanged (int progress, boolean fromUser, boolean fullInfo)
            {
                if (fromUser && isEditable())
                {
                    beginEditSession();

                    setIntensity(getEditSession(), progress);

                    applyStyle(false, !fullInfo);
                }
            }
        };

        seekBarUnit.setCallback (WorkUnitFactory.forEditView(this)
            .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .build ());

        // Starts the slider at the session's stored value and writes the truncated value back, so
        // the session and slider agree before the first drag.
        final float intensity = getIntensity (getEditSession());

        seekBarUnit.setProgress ((int)intensity);

        setIntensity(getEditSession(), (int)intensity);
    }

    /**
     * dismissSeekBar is passed through to the stylist request, and the busy dialog shows the
     * processing text.
     */
    final void applyStyle(final boolean dismissSeekBar, final boolean isPreviewPressed)
    {
        final BeautifierTaskInfo taskInfo = isPreviewPressed ?
            BeautifierTaskInfo.builder().preview().refresh().quick().build() :
            BeautifierTaskInfo.builder().refresh().build();

        // Run the stylist on a copy of the edit session
        applyStyle(
            new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), taskInfo)
                .setDismissSeekBar(dismissSeekBar)
                .withBusyText (BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .withState(getStylistTarget())
                .build());
    }

    @Override
    public void onDestroyView()
    {
        // Unregistered before the parent tears down the view, so StatusManager stops calling into
        // this panel's seek bar.
        unregisterPreviewObserver();

        super.onDestroyView();
    }

    private void registerPreviewObserver()
    {
        StatusManager.getInstance().addPreviewObserver(previewObserver);
    }

    private void unregisterPreviewObserver()
    {
        StatusManager.getInstance().removePreviewObserver(previewObserver);
    }

    /**
     * Sends the page view event of this feature.
     */
    abstract void reportSkuClose();

    abstract Stylist.AccessoryStylistState getStylistTarget();

    abstract float getIntensity(final MakeupState state);

    abstract void setIntensity(final MakeupState state, final int intensity);

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }

    /**
     * Returned by getSkuPanelMode; its close callback sends this feature's page view event.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new SkuPanel.SkuEventReporter() {
        @Override
        public void onClose()
        {
            reportSkuClose();
        }

    };

    /**
     * Disables the slider while a preview is on and enables it again when the preview ends.
     */
    private class SeekBarPreviewObserver implements StatusManager.PreviewObserver
    {
        @Override
        public void onPreview(final boolean isPreviewing)
        {
            seekBarUnit.setEnabled(!isPreviewing);
        }
    }

    /**
     * Called before each user change stores a new intensity, so the apply event session begins
     * first.
     */
    static void beginEditSession()
    {
        YMKApplyBaseEvent.beginSession();
    }
}
