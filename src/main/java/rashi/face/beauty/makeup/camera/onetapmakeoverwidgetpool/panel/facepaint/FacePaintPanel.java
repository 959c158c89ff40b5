/*
 * Runs the face art editing panel, keeping the pattern list's selection in step with the face art
 * ids stored in the edit session. Taps, template loads and image state events first update the
 * adapter's selected positions and its unlisted ids (downloaded patterns with no row in the list).
 * saveSelection then writes the adapter's ids plus the unlisted ids into the session, and
 * applyStyle re-renders only when that list actually changed. A new pattern is refused once three
 * are selected, and position 0 is the None row. Long-pressing a deletable pattern enters an edit
 * mode, behind a barrier, in which patterns can be deleted.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.facepaint;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKFacePaintStoreEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.MoreButtonController;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExtraDownloadActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.TimedHintDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

import w.BarrierView;
import ui.dialogs.AlertDialog;
import ui.dialogs.BusyIndicatorDialog;

/**
 * Main control panel of face paint
 */
public class FacePaintPanel extends EditingSessionPanel {
    /**
     * Shows the maximum-pattern warning whenever a fourth pattern is requested, from either a tap
     * or a template.
     */
    private final TimedHintDialog.TimedHintPresenter hintPresenter =
            new TimedHintDialog.TimedHintPresenter(R.string.face_tattoo_maximum_pattern_warning_message);

    private RecyclerView recyclerView;
    private FacePaintPatternAdapter adapter;
    private MoreButtonController moreButtonController;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_ART;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_paint, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The recycler must be found before setupPatternAdapter, which hands it to the adapter,
        // and before initPanel, whose selection sync posts scrolls to it.
        recyclerView = findView(R.id.patternRecyclerView);
        setupPatternAdapter();
        setupRecyclerView();
        initPanel();
    }

    @Override
    protected Completable prepareTemplate(final MakeupTemplate makeupTemplate) {
        // The template is applied lazily, when the returned Completable is subscribed.
        return Completable
                .fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        applyPatternTemplate(makeupTemplate);
                    }
                });
    }

    private void applyPatternTemplate(MakeupTemplate makeupTemplate) {
        // With no pattern id, None is selected only if the session has no face art ids, so an
        // existing selection survives a template without a pattern; the style is not re-applied
        // here.
        if (TextUtils.isEmpty(makeupTemplate.getPatternId())) {
            if (CollectionUtils.isEmpty(getFaceArtState().getIds())) {
                // Select None
                selectAndScroll(0, false);
            }
        } else {
            List<String> itemList = adapter.getSelectedIds();
            if (itemList.contains(makeupTemplate.getPatternId())) {
                // The template is already overlaid
                return;
            }
            // Unlisted ids are appended so they are kept. The count check subtracts them, so only
            // listed selections count toward the limit. For example, selected [a,b] plus unlisted
            // [c] gives 3 - 1 = 2, so the template id is added, making [a,b,c,t].
            itemList.addAll(adapter.getUnlistedIds());
            if (itemList.size() - adapter.getUnlistedIds().size() >= 3) {
                showMaxWarning();
            } else {
                itemList.add(makeupTemplate.getPatternId());
                // Rebuilds the adapter selection from the merged list, then saves and re-renders
                // only if the stored ids changed.
                syncSelection(itemList);
                if (saveSelection(adapter.getSelectedIds())) {
                    applyStyle();
                }
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Patterns may have been downloaded while the panel was in the background, so the list is
        // reloaded and the selected positions are shifted to match.
        restoreSelection();
    }

    public void exitEditMode() {
        final EditViewActivity activity = getEditActivity();
        if (null != activity) {
            activity.hideBarrier();
            // Edit mode is left only when hiding actually removed the barrier, so the barrier and
            // the delete state stay consistent.
            if (!activity.isBarrierShown()) {
                adapter.leaveEditMode();
            }
        }
    }

    private void setupMoreButton() {
        moreButtonController = new MoreButtonController(findView(R.id.moreButtonView), getBeautyMode());
        // Requires an edit activity, since its throttle wraps the click; this runs from initPanel,
        // after the activity is created.
        moreButtonController.setClickListener(getEditActivity().getThrottle().throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves edit mode before opening the download page, so the list is not left
                // showing delete controls on return.
                adapter.leaveEditMode();

                exitEditMode();

                YMKFacePaintStoreEvent.setSource(YMKFacePaintStoreEvent.Source.FEATURE_ROOM);
                openDownloadPage();
            }
        }));
    }

    private void openDownloadPage() {
        final Intent intent = new Intent(getActivity(), ExtraDownloadActivity.class);
        // The extras select the face paint category on the download page and keep it from
        // returning to the main screen.
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 7420137L);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.beautifier_face_art));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.FACE_PAINT);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
        DownloadUseUtils.applyDownloadFlags(intent, true);
        startActivity(intent);
    }

    private void setupPatternAdapter() {
        adapter = new FacePaintPatternAdapter(this, recyclerView);
        adapter.setClickListener(FacePaintPatternAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                // Cancel all selection
                if (adapter.getSelectedPosition() != holder.getAdapterPosition()) {
                    beginEventSession();
                    selectAndScroll(holder.getAdapterPosition(), true);
                }
                return true;
            }
        });

        SelectableAdapter.Trigger groupTrigger = new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                final FacePaintPatternAdapter adapter = FacePaintPanel.this.adapter;
                // While in edit mode, a tap on a pattern only closes edit mode and does not toggle
                // the selection.
                if (adapter.isEditMode()) {
                    FacePaintPanel.this.exitEditMode();
                    return true;
                } else {
                    togglePattern(adapter, holder.getAdapterPosition());

                    // Applies the style only when the saved id list differs from the previous one,
                    // so a refused fourth pattern causes no re-render.
                    if (saveSelection(adapter.getSelectedIds())) {
                        applyStyle();
                    }

                    return true;
                }
            }
        };

        adapter.setClickListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), groupTrigger);

        SelectableAdapter.Trigger StoreTrigger = new SelectableAdapter.Trigger() {
            private final BarrierView.BarrierTouchListener barrierListener = new BarrierView.BarrierTouchListener() {
                @Override
                public boolean onBarrierTouch(final View view, final MotionEvent event, final boolean onChild) {
                    // Touches landing on a child of the recycler pass through, so delete buttons
                    // still work. Any other touch on the barrier closes edit mode.
                    if (onChild) {
                        return false;
                    }

                    FacePaintPanel.this.exitEditMode();

                    return true;
                }
            };

            @Override
            public boolean onTrigger(final SelectableAdapter.SelectableViewHolder holder) {
                final FacePaintPatternAdapter adapter = FacePaintPanel.this.adapter;

                // Returns false, leaving the long press unhandled, when edit mode is already on or
                // the pressed pattern cannot be deleted.
                if (!adapter.isEditMode() &&
                        ((BasePatternAdapter.PatternItem) adapter.getItem(holder.getAdapterPosition())).isDeletable()) {

                    adapter.enterEditMode();
                    FacePaintPanel.this.showBarrier(recyclerView, barrierListener);

                    return true;
                }

                return false;
            }
        };

        adapter.setLongClickListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), StoreTrigger);

        SelectableAdapter.Trigger deleteTrigger = new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(final SelectableAdapter.SelectableViewHolder holder) {
                // The sku key is read before the asynchronous check, so the dialog and the
                // deletion act on the pressed item even if the list changes.
                final String id = ((EditingSessionAdapter.ItemData) adapter.getItem(holder.getAdapterPosition())).getSkuKey();

                PanelDataCenter.isDownloaded(id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(final Boolean shouldDeleteDownload) throws Exception {
                                        // A downloaded pattern needs confirmation, and the dialog
                                        // opens only while the activity is alive. Otherwise the
                                        // pattern is deleted at once.
                                        if (shouldDeleteDownload &&
                                                HangupFilters.isActivityAlive(getActivity())) {

                                            new AlertDialog.StyledBuilder(getActivity())
                                                    .useNoTitleStyle()
                                                    .setTitleRes(R.string.beautifier_download_delete_warning)
                                                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(final DialogInterface dialog,
                                                                            final int which) {

                                                            onConfirmed(id, dialog, which);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.btn_no, null)
                                                    .show();
                                        } else {
                                            deleteAndClose(id);
                                        }
                                    }
                                },
                                LogErrorConsumer.INSTANCE);

                return true;
            }

            private void onConfirmed(final String id, final DialogInterface dialog, final int which) {
                deleteAndClose(id);
            }

            private void deleteAndClose(final String id) {
                deleteTemplate(id);

                // Closes edit mode once no deletable pattern remains, so the user is not left in
                // an empty delete state.
                if (!adapter.hasDeletableItem()) {
                    exitEditMode();
                }
            }

            private void deleteTemplate(final String id) {
                PanelDataCenter.deletePattern(id, true)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(final Boolean shouldRemove) throws Exception {
                                        removeSelection(id, shouldRemove);
                                    }
                                },
                                LogErrorConsumer.INSTANCE);
            }

            // Rebuilds the selected positions after a row disappears. For example, if {2,5,7} is
            // selected and the deleted id sat at 5, position 5 is dropped and 7 shifts to 6,
            // giving {2,6}. If the id is not in the list (index -1), nothing is removed or
            // shifted.
            private void removeSelection(final String id, final Boolean shouldRemove) throws Exception {
                final Set<Integer> oldSelected = adapter.getSelectedPositions();
                final Set<Integer> newSelected = new LinkedHashSet<>(oldSelected);
                int deletionIndex = adapter.indexOf(id);
                final Set<Integer> updatedSet = new LinkedHashSet<>();

                boolean removed = newSelected.remove(deletionIndex);

                // Shift the positions after the deleted item by one
                for (int pos : newSelected) {
                    if ((deletionIndex >= 0) && (pos > deletionIndex)) {
                        pos -= 1;
                        updatedSet.add(pos);
                    } else {
                        updatedSet.add(pos);
                    }
                }

                adapter.setSelectedPositions(updatedSet);
                adapter.reload();

                // The session is rewritten and re-rendered only if the deleted pattern was one of
                // the selected ones.
                if (removed) {
                    if (saveSelection(adapter.getSelectedIds())) {
                        applyStyle();
                    }
                }
            }
        };
        adapter.setDeleteTrigger(deleteTrigger);
    }

    /**
     * Makes position a single selection, dropping all other positions and all unlisted ids. When
     * updateStyle is false the session is left untouched, as when mirroring state that is already
     * saved.
     */
    private void selectAndScroll(int position, boolean updateStyle) {
        adapter.clearSelection();
        adapter.clearUnlistedIds();
        adapter.selectSingle(position);
        RecyclerViewScrollUtils.scrollToPosition(recyclerView, position);

        if (updateStyle) {
            if (saveSelection(adapter.getSelectedIds())) {
                applyStyle();
            }
        }
    }

    private void setupRecyclerView() {
        recyclerView.setAdapter(adapter);

    }

    private void initPanel() {
        // verify if view items still exist
        List<String> idList = new ArrayList<>();
        // Drops session ids whose pattern data can no longer be found, so a deleted pattern does
        // not stay applied.
        for (String id : getFaceArtState().getIds()) {
            if (null != PanelDataCenter.getPattern(id)) {
                idList.add(id);
            }
        }

        syncSelection(idList);

        // Turns the face art mode off in the stylist when the panel opens.
        Stylist.getInstance().setModeEnabled(BeautyMode.FACE_ART, false);

        // Saves the filtered ids without calling applyStyle, so opening the panel does not trigger
        // a render.
        saveSelection(idList);
        setupMoreButton();
    }

    private void togglePattern(final FacePaintPatternAdapter adapter, int groupIndex) {
        boolean deselect = adapter.isSelected(groupIndex);

        // Choosing any pattern clears None, since None and patterns are mutually exclusive.
        if (adapter.isSelected(0)) {
            // Unselect None
            adapter.deselect(0);
        }

        if (deselect) {
            beginEventSession();
            adapter.deselect(groupIndex);
        } else {
            // The limit counts only selected positions in the list, not unlisted ids.
            if (adapter.getSelectedCount() >= 3) {
                showMaxWarning();
            } else {
                beginEventSession();
                adapter.select(groupIndex);
            }
        }
        // Auto select None if none of patterns is selected
        if (adapter.getSelectedPositions().isEmpty() &&
                adapter.getUnlistedIds().isEmpty()) {
            adapter.selectSingle(0);
        }
    }

    /**
     * Rebuilds the adapter selection from session ids. Ids present in the list become selected
     * positions. An id missing from the list is kept as unlisted only if its pattern data is
     * flagged as downloaded (YES); other missing ids are dropped.
     */
    private void syncSelection(Iterable<String> idList) {
        int scrollPos = -1;

        adapter.clearSelection();
        adapter.clearUnlistedIds();
        for (String id : idList) {
            scrollPos = adapter.indexOf(id);
            adapter.select(scrollPos);
            if (scrollPos < 0) {
                YMKPrimitiveData.PatternData data = PanelDataCenter.getPattern(id);
                if (null != data) {
                    switch (data.getDownloadFlag()) {
                        case YES: {
                            adapter.addUnlistedId(id);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        // scrollPos holds the index of the last id in the list, so the scroll goes to that
        // pattern. If the last id is unlisted or the list is empty, no scroll happens.
        if (scrollPos < 0) {
            return;
        }

        final int position = scrollPos;
        // The scroll is posted so it runs after the adapter changes above have been laid out.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(position);
            }
        });

    }

    private void restoreSelection() {
        Set<Integer> selectedSet = adapter.getSelectedPositions();
        Set<Integer> newSet = new HashSet<>();
        int oldCountWithPatterns = adapter.getItemCount();
        adapter.reload();

        int newCountWithPatterns = adapter.getItemCount();
        // Positions are shifted only when the item count changed and the session has face art ids.
        // For example, if the count grows from 10 to 12, an offset of 2 moves the selection {3,5}
        // to {5,7}. This assumes new items were inserted before the selected ones.
        if ((oldCountWithPatterns != newCountWithPatterns) &&
                !getFaceArtState().getIds().isEmpty()) {
            int offset = newCountWithPatterns - oldCountWithPatterns;
            for (final int pos : selectedSet) {
                newSet.add(pos + offset);
            }
        } else {
            newSet.addAll(selectedSet);
        }

        adapter.setSelectedPositions(newSet);
    }

    private void showMaxWarning() {
        hintPresenter.showResource(getActivity(), 2000, false);
    }

    /**
     * Creates and attaches an empty face art item on first use, so callers always get a non-null
     * state.
     */
    private MakeupState.FaceArtItem getFaceArtState() {
        MakeupState makeupState = getEditSession();
        MakeupState.FaceArtItem state = makeupState.getFaceArt();
        if (null == state) {
            state = new MakeupState.FaceArtItem();
            makeupState.setFaceArt(state);
        }

        return state;
    }

    /**
     * Returns true only when the stored ids changed. The comparison uses List.equals, so a change
     * of order alone also counts as a change.
     */
    private boolean saveSelection(List<String> idList) {
        List<String> itemList = new ArrayList<>();
        itemList.addAll(idList);
        itemList.addAll(adapter.getUnlistedIds());

        Log.d("FacePaintPanel", "saveMakeupState::" + itemList, new Throwable());
        final MakeupState.FaceArtItem state = getFaceArtState();
        if (state.getIds().equals(itemList)) {
            return false;
        }

        state.setIds(itemList);
        return true;
    }

    private void applyStyle() {
        BeautifierTaskInfo tasks = BeautifierTaskInfo.builder()
                .withMakeup()
                .withImage()
                .withMask()
                .build();

        // Renders makeup, image and mask from a new MakeupState built from the edit session, with
        // a busy indicator shown while processing.
        applyStyle(new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), tasks)
                .withBusyIndicator(true)
                .withBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setListener(Stylist.getInstance().applyCallback)
                .build());
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        // Unchanged states are ignored. Otherwise the selection follows the session's face art if
        // the new state has any, and falls back to None without re-rendering if it does not.
        if (!event.isStateChanged()) {
            return;
        }

        SessionState sessionState = event.getSessionState();
        if ((null != sessionState.getEditData()) && (null != sessionState.getEditData().getFaceArt())) {
            syncSelection(getFaceArtState().getIds());
        } else {
            selectAndScroll(0, false);
        }
    }

    /**
     * Reports a face art feature-room page view when the sku panel closes.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new SkuPanel.SkuEventReporter() {
        @Override
        public void onClose() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.FaceArt).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }

    /**
     * Called right before each user-driven selection change, so every change starts its own apply
     * event session.
     */
    private static void beginEventSession() {
        YMKApplyBaseEvent.beginSession();
    }
}
