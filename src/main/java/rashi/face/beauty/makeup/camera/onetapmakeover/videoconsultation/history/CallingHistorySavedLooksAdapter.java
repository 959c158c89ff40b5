/*
 * Lists a user's saved custom looks, newest first, and lets them be deleted in edit mode. The
 * constructor fills lookItems once, either from the given ID list or, when that list is null or
 * empty, from the user's saved-look preferences; both paths keep only IDs that PanelDataCenter
 * still reports as custom looks. A tap on a row's delete button runs the delete on an IO thread,
 * then the list removal, the size listener and notifyDataSetChanged go through the main thread.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.OneOnOnePreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.LookEffectItem;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit.LookThumbResolver;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class CallingHistorySavedLooksAdapter extends SelectableAdapter<CallingHistorySavedLooksAdapter.SavedLookViewHolder> {

    private static final String TAG = "CallingHistorySavedLooksAdapter";

    private final long userId;
    /**
     * Backing list for positions and counts; removals after a delete are posted to the main
     * thread.
     */
    private final List<LookEffectItem> lookItems = new ArrayList<>();

    private boolean editMode;
    private SavedLookHeaderItem.ItemSizeListener listener;

    CallingHistorySavedLooksAdapter(Activity activity, long userId, List<String> savedLookIdList) {
        super(activity, Arrays.asList(ViewType.values()));
        this.userId = userId;
        if (CollectionUtils.isEmpty(savedLookIdList)) {
            loadSavedLooks(userId);
        } else {
            loadLooksFromList(savedLookIdList);
        }
    }

    private void loadLooksFromList(List<String> savedLookIdList) {
        lookItems.clear();

        // IDs of custom looks across all support modes, used to drop saved IDs whose look is gone.
        final List<String> lookIdList =
            PanelDataCenter.getLookIds(
                ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL)
            );

        // Lists.reverse walks the list from its end, so for saved IDs [a, b, c] the rows show c,
        // b, a.
        for (String savedLookId : Lists.reverse(savedLookIdList)) {
            final LookEffectItem lookItem = new LookEffectItem.PathLookItem(savedLookId);
            if (lookIdList.contains(savedLookId)) {
                // A look is kept only if its PathLookItem key matches the ID; unlike
                // loadSavedLooks, a mismatch is dropped silently and preferences are left
                // untouched.
                if (savedLookId.equals(lookItem.getKey())) {
                    lookItems.add(lookItem);
                }
            } else {
                Log.e(TAG, "look is marked as deleted, ID=" + savedLookId);
            }
        }
    }

    private void loadSavedLooks(long userId) {
        lookItems.clear();

        final List<String> savedLooks = OneOnOnePreferenceHelper.SavedLookPreferences.getSavedLooks(userId);
        final List<String> lookIdList = PanelDataCenter.getLookIds(
            ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM),
            ImmutableList.of(PanelDataCenter.SupportMode.ALL));
        for (String savedLookId : Lists.reverse(savedLooks)) {
            final LookEffectItem lookItem = new LookEffectItem.PathLookItem(savedLookId);
            if (lookIdList.contains(savedLookId)) {
                if (savedLookId.equals(lookItem.getKey())) {
                    lookItems.add(lookItem);
                } else {
                    // A key mismatch is treated as a missing look, so the stale ID is also pruned
                    // from this user's saved-look preferences.
                    Log.e(TAG, "look doesn't exist ID=" + savedLookId);
                    OneOnOnePreferenceHelper.SavedLookPreferences.removeSavedLook(userId, savedLookId);
                }
            } else {
                Log.e(TAG, "look is marked as deleted, ID=" + savedLookId);
            }
        }
    }

    private Completable buildDeleteCompletable(LookEffectItem item) {
        // doOnComplete sits before observeOn, so refreshInBackground runs on the IO thread and
        // must post to the main thread itself; only the subscriber's callbacks are observed on the
        // main thread.
        return Completable.fromAction(() -> deleteLook(item))
            .doOnComplete(this::refreshInBackground)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    private void deleteLook(final LookEffectItem item) throws Exception {
        // The flag is cleared before the ID leaves preferences; an exception here fails the
        // Completable and skips the rest, including the list removal and refresh.
        PanelDataCenter.updateLookFlagSync(item.getKey(), false);
        OneOnOnePreferenceHelper.SavedLookPreferences.removeSavedLook(userId, item.getKey());
        // The list removal is handed to the main thread, where binding reads lookItems.
        PfCommon.runOnMainThread(() -> lookItems.remove(item));
    }

    private void refreshInBackground() throws Exception {
        PfCommon.runOnMainThread(this::notifyListenerChanged);
    }

    /**
     * Reports the new count to the listener before refreshing the rows.
     */
    private void notifyListenerChanged() {
        if (listener != null) {
            listener.onItemSizeChanged(lookItems.size());
        }
        notifyDataSetChanged();
    }

    void setListener(SavedLookHeaderItem.ItemSizeListener listener1) {
        listener = listener1;
    }

    /**
     * Returns null and logs for an out-of-range position instead of throwing; onBindViewHolder
     * indexes lookItems directly.
     */
    public LookEffectItem getItem(int position) {
        if (position < 0 || position >= lookItems.size()) {
            Log.e(TAG, "[getItem] lookItems.size()=" + lookItems.size() + " get position=" + position);
            return null;
        }
        return lookItems.get(position);
    }

    boolean isEditMode() {
        return editMode;
    }

    /**
     * Only stored; delete buttons change on their next bind.
     */
    void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public int getItemCount() {
        return lookItems.size();
    }

    @Override
    public void onBindViewHolder(SavedLookViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final LookEffectItem item = lookItems.get(position);
        holder.nameText.setText(item.getName());
        item.loadThumbnail(holder.thumbnail);

        // The delete button shows only in edit mode, and its listener captures this row's item
        // rather than its position.
        holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.deleteButton.setOnClickListener(view -> onDeleteClicked(item, view));
    }

    private void onDeleteClicked(final LookEffectItem item, final View v){
        // Subscribing starts the delete; success and failure are only logged.
        buildDeleteCompletable(item)
            .subscribe(
                CallingHistorySavedLooksAdapter::logDeleteSuccess,
                CallingHistorySavedLooksAdapter::logDeleteError
            );
    }

    private static void logDeleteSuccess() throws Exception {
        Log.v(TAG, "[onItemDeleteListener] item deleted");
    }

    private static void logDeleteError(Throwable e) throws Exception {
        Log.e(TAG, "[onItemDeleteListener] delete failed", e);
    }

    /**
     * The single view type; its values are passed to SelectableAdapter as the view holder
     * factories.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<CallingHistorySavedLooksAdapter.SavedLookViewHolder> {
        LOOK {
            @Override
            public SavedLookViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createLookViewHolder(inflater, parent);
            }

            public SavedLookViewHolder createLookViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflated with attachToRoot false, as RecyclerView attaches item views itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_look_item, parent, false);
                return new SavedLookViewHolder(view);
            }
        }
    }

    static class SavedLookViewHolder extends SelectableAdapter.SelectableViewHolder {

        private final ImageView thumbnail;
        private final TextView nameText;
        private final View deleteButton;

        public SavedLookViewHolder(View v) {
            super(v);

            thumbnail = (ImageView) v.findViewById(R.id.saved_look_item_thumbnail);
            nameText = (TextView) v.findViewById(R.id.saved_look_item_name);
            deleteButton = v.findViewById(R.id.saved_look_item_delete_btn);

            // Sets a default thumbnail image when the holder is created, before any item is bound.
            thumbnail.setImageResource(LookThumbResolver.thumbResId());
        }
    }
}
