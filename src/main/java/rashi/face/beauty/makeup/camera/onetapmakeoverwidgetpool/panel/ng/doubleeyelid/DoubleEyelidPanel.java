/*
 * Runs the double-eyelid editing panel, where a pattern list and a strength slider both write into
 * the edit session's double-eyelid item and then ask the stylist to render it again. On start it
 * records whether the session already had an item, builds the slider and the list, and restores
 * the selection from that item. Picking a pattern stores its id with a strength, and moving the
 * slider stores only the strength. Either path ends in applyStyle, which commits and records only
 * on a final change. Templates and image-state resets feed the same item back into the views.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.doubleeyelid;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

import ui.dialogs.BusyIndicatorDialog;

public class DoubleEyelidPanel extends EditingSessionPanel {
    private DoubleEyelidPatternAdapter adapter;
    private SeekBarUnit seekBarUnit;
    private RecyclerView recyclerView;
    /**
     * True when the session had no double-eyelid item on entry; restoreState then leaves the
     * slider at its default of 50 instead of the stored strength.
     */
    private boolean newSession;

    /**
     * Sku-panel hooks for this panel; closing sends a feature-room page view for the double-eyelid
     * feature.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new DualSkuPanel() {
        @Override
        public void onClose() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.DoubleEyelid).send();
        }

        @Override
        public void onStop() {

        }

        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return null;
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.DOUBLE_EYELID;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_double_eyelid, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before initViews, because restoreState calls getDoubleEyelidItem, which creates
        // the item, so a later check would always see one.
        newSession = getEditSession().getDoubleEyelid() == null;

        initViews();
    }

    @Override
    protected Completable prepareTemplate(final MakeupTemplate template) {
        // Deferred until subscription, so the template is applied only when the returned
        // Completable runs.
        return Completable.fromRunnable( () -> applyTemplate(template));
    }

    /**
     * Does nothing when the template has no pattern id. The pattern is selected first because
     * applyPattern reads the id back from the adapter, and the style is rendered only when that id
     * differs from the stored one.
     */
    private void applyTemplate(final MakeupTemplate template) {
        if (!TextUtils.isEmpty(template.getPatternId())) {
            selectPattern(template.getPatternId());
            if (applyPattern(adapter.getSelectedPatternId())) {
                applyStyle(true, true);
            }
        }
    }

    /**
     * Order matters: restoreState needs the slider for visibility and progress, and the adapter
     * for selection.
     */
    private void initViews() {
        initSeekBar();
        initRecyclerView();
        restoreState();
    }

    private void initSeekBar() {
        // Reacts only to user moves, so the setProgress calls from restore, reset and pattern
        // switches render nothing. While dragging it renders a preview only; on release it
        // commits.
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d("DoubleEyelidPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    applyProgress(progress);
                    applyStyle(false, !isTracking);
                }
            }
        };
        // Attaches a work callback built for this edit view, carrying the processing message.
        seekBarUnit.setCallback(WorkUnitFactory.forEditView(this).setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        // Default strength of 50 before any stored value is restored.
        seekBarUnit.setProgress(50);
    }

    private void initRecyclerView() {
        recyclerView = findView(R.id.theGridView);
        adapter = new DoubleEyelidPatternAdapter(this, recyclerView);

        // Shared by the none row and the pattern rows; it always consumes the click.
        final SelectableAdapter.Trigger trigger = new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(@NonNull final SelectableAdapter.SelectableViewHolder holder) {
                // When switching from none to a pattern, the slider is reset to 50 so the pattern
                // starts there rather than at a progress left while the slider was hidden
                // (restoring a none item sets it to 0).
                if (isNoneToPattern(adapter.getSelectedPatternId(), adapter.getItem(holder.getAdapterPosition()).getPatternId())) {
                    seekBarUnit.setProgress(50);
                }

                adapter.selectSingle(holder.getAdapterPosition());
                // Clicking the pattern that is already stored re-renders nothing; otherwise the
                // slider visibility and scroll are updated, and then the style is rendered and
                // committed.
                if (applyPattern(adapter.getSelectedPatternId())) {
                    selectPattern(adapter.getSelectedPatternId());
                    applyStyle(true, true);
                }

                return true;
            }
        };

        adapter.setClickListener(DoubleEyelidPatternAdapter.ViewType.NONE.ordinal(), trigger);
        adapter.setClickListener(DoubleEyelidPatternAdapter.ViewType.PATTERN.ordinal(), trigger);

        recyclerView.setAdapter(adapter);
    }

    /**
     * A fresh session's item has the none id, so the none row is selected and the slider hidden;
     * strength is cast from the stored value to an int.
     */
    private void restoreState() {
        MakeupState.DoubleEyelidItem doubleEyelidItem = getDoubleEyelidItem();
        selectPattern(doubleEyelidItem.getPatternId());
        if (!newSession)
            seekBarUnit.setProgress((int)doubleEyelidItem.getStrength());
    }

    /**
     * True only for a move from none to a real pattern, e.g. prev "" and curr "a" gives true,
     * while "a" to "b" or "a" to "" gives false.
     */
    private static boolean isNoneToPattern(@NonNull final String prev, @NonNull final String curr) {
        return isNone(prev) && !isNone(curr);
    }

    private static boolean isNone(@NonNull final String pattern) {
        return "".equals(pattern);
    }

    /**
     * Creates the item lazily with no pattern, strength 0 and a fixed color, and stores it in the
     * session so every later call works on the same object.
     */
    private MakeupState.DoubleEyelidItem getDoubleEyelidItem() {
        final MakeupState euc = getEditSession();

        MakeupState.DoubleEyelidItem doubleEyelidItem = euc.getDoubleEyelid();
        if (doubleEyelidItem == null) {
            doubleEyelidItem = new MakeupState.DoubleEyelidItem("", 0, new YMKPrimitiveData.ColorData(0xFF000000));
            euc.setDoubleEyelid(doubleEyelidItem);
        }

        return doubleEyelidItem;
    }

    /**
     * Returns false when the id is already stored, so callers skip rendering. A new none id stores
     * strength 0; any other id takes the current slider progress.
     */
    private boolean applyPattern(@NonNull final String patternId) {
        final MakeupState.DoubleEyelidItem doubleEyelidItem = getDoubleEyelidItem();
        if (patternId.equals(doubleEyelidItem.getPatternId()))
            return false;

        doubleEyelidItem.setPatternId(patternId);

        applyProgress(isNone(patternId) ? 0 : seekBarUnit.getProgress());
        return true;
    }

    /**
     * The same value goes both into the color intensity and into the strength.
     */
    private void applyProgress(final int progress) {
        final MakeupState.DoubleEyelidItem doubleEyelidItem = getDoubleEyelidItem();
        doubleEyelidItem.getColor().setIntensity(progress);
        doubleEyelidItem.setStrength(progress);
    }

    private void applyStyle(final boolean interim, final boolean lastMoment) {
        // A final change builds a task that commits, previews and records; an intermediate one
        // only previews.
        final BeautifierTaskInfo pti = lastMoment ? BeautifierTaskInfo.builder().commit().preview().record().build() :  BeautifierTaskInfo.builder().preview().build();

        // The stylist is prepared before each apply request.
        Stylist.getInstance().prepare();

        // The request carries a MakeupState built from the current edit session, so it sees the
        // item just changed.
        applyStyle(new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), pti)
            .setInterim(interim)
            .setListener(Stylist.getInstance().applyCallback)
            .build());
    }

    /**
     * Hides the slider for none. An id absent from the list clears the selection; otherwise that
     * row is selected and scrolled into view.
     */
    private void selectPattern(final String pattern) {
        seekBarUnit.setVisibility(isNone(pattern) ? View.INVISIBLE : View.VISIBLE);

        final int index = adapter.indexOfPattern(pattern);
        if (index < 0) {
            adapter.clearSelection();
        } else {
            adapter.selectSingle(index);
            RecyclerViewScrollUtils.scrollToPosition(recyclerView, index);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        // Only a reset reloads the views from the stored item; setProgress here is not a user
        // move, so it renders nothing.
        if (event.isResetRequired()) {
            MakeupState.DoubleEyelidItem doubleEyelidItem = getDoubleEyelidItem();
            selectPattern(doubleEyelidItem.getPatternId());
            seekBarUnit.setProgress((int)doubleEyelidItem.getStrength());
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }
}
