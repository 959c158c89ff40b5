/*
 * Base panel for single-switch beauty features. It inflates the switch layout, builds the switch
 * and a preview listener in onActivityCreated, and then syncs the switch with the edit session's
 * value, clearing it to off when none is stored. Each toggle begins an apply event session, writes
 * the new value through the subclass and applies it through the Stylist behind a busy indicator.
 * The switch is not clickable while the preview is shown, and image state changes resync it.
 * Subclasses supply the data field, Stylist state, task info, manual button visibility and close
 * event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.toggle;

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
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ToggleSwitchUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

import ui.dialogs.BusyIndicatorDialog;

// The base panel for blemish remover, red eye remover and so on
abstract class TogglePanel extends EditingSessionPanel {

    private ToggleSwitchUnit switchWidget;
    private SessionStatusListener statusListener;
    /**
     * The value the user last toggled to; it is written only in onToggled.
     */
    private boolean switchChecked;

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyPendingTask() {
        // Turns preview off before the base class applies the pending task.
        getEditSession().setPreviewEnabled(false);
        return super.applyPendingTask();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.panel_beautify_switch, viewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Must run first: it creates the switch widget and the listener that applySwitch and the
        // registration below use.
        setupColorPickerButton();
        registerStatusListener();
        // Restore the switch from the edit data, or reset it when the data has no value yet
        if (hasSwitchState(getEditSession())) {
            restoreSwitchState(getEditSession());
        } else {
            clearSwitchState(getEditSession());
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        // Events without a state change leave the switch as it is.
        if (!event.isStateChanged()) {
            return;
        }

        SessionState sessionState = event.getSessionState();
        // Checks the event's edit data for a stored value, then restores or clears the switch from
        // the panel's edit session.
        if (hasSwitchState(sessionState.getEditData())) {
            restoreSwitchState(getEditSession());
        } else {
            clearSwitchState(getEditSession());
        }
    }

    /*
     * Dependencies: switch button
     */
    protected void applySwitch(boolean switchChecked) {
        switchWidget.setActivatedState(switchChecked);
    }

    private void setupColorPickerButton() {
        statusListener = new SessionStatusListener();

        // Manual editing button
        findView(R.id.editingManualButton).setVisibility(createTemplate());

        // Switch button
        switchWidget = new ToggleSwitchUnit(findView(R.id.unit_switch_button_container)) {
            @Override
            public void onToggled(boolean enabled) {
                // The event session starts before the value changes. The new value is stored
                // before setupQuickLaunch reads the edit session.
                saveLookData();
                switchChecked = enabled;
                storeSwitchState(getEditSession(), switchChecked);
                setupQuickLaunch();
            }
        };
    }

    private void setupQuickLaunch() {
        // Builds a MakeupState from the edit session, which by now holds the toggled value.
        MakeupState makeupState = new MakeupState(getEditSession());
        // The subclass's task info and Stylist state decide what the apply runs on; the busy
        // dialog shows the processing text.
        Stylist.StylistApply stylistApply = new Stylist.StylistApply.ApplyBuilder(makeupState, buildTaskInfo())
                .withBusyIndicator(true).withBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .withState(getStylistTarget()).build();
        applyStyle(stylistApply);
    }

    abstract BeautifierTaskInfo buildTaskInfo();

    abstract int createTemplate();

    abstract void storeSwitchState(MakeupState data, boolean checked);

    abstract boolean hasSwitchState(MakeupState data);

    abstract void restoreSwitchState(MakeupState data);

    abstract void clearSwitchState(MakeupState data);

    abstract Stylist.AccessoryStylistState getStylistTarget();

    abstract void logFeatureUsed();

    @Override
    public void onDestroyView() {
        // Removed before the view goes, so preview changes stop reaching a switch whose view is
        // gone.
        unregisterStatusListener();
        super.onDestroyView();
    }

    private void registerStatusListener() {
        StatusManager.getInstance().addPreviewObserver(statusListener);
    }

    private void unregisterStatusListener() {
        StatusManager.getInstance().removePreviewObserver(statusListener);
    }

    private void setSwitchEnabled(boolean viewEnabled) {
        switchWidget.setClickableState(viewEnabled);
    }

    private class SessionStatusListener implements StatusManager.PreviewObserver {
        @Override
        public void onPreview(boolean inPreview) {
            // The switch is clickable only while not in preview.
            setSwitchEnabled(!inPreview);
        }
    }

    /**
     * Closing the SKU panel makes the subclass send its feature event.
     */
    private final SkuPanel.SkuEventListener skuListener = new SkuPanel.SkuEventReporter() {
        @Override
        public void onClose() {
            logFeatureUsed();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Begins an apply event session through YMKApplyBaseEvent before each toggle is stored.
     */
    private static void saveLookData() {
        YMKApplyBaseEvent.beginSession();
    }
}
