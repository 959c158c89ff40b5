package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import io.reactivex.Single;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite.FavoriteLookInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.ContourItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;

/**
 * The editor's look list: the original look first, then the app's, downloaded and user-made looks
 * of the photo editor. Keeps the selected position, the favorite look guids ("names") and the
 * guids whose download is running.
 */
public class LooksImageAdapter extends FlexibleAdapter<LooksImageAdapter.LookItem> {

    /** Which looks the list holds. */
    public enum Mode {
        /** Every look of the editor. */
        USER
    }

    /** Touches on a look cell, with the cell's adapter position. */
    public interface OnItemTouchListener {
        boolean onTouch(View view, MotionEvent event, int position);
    }

    /** The loaded look guids (in list order) and the favorite guids among them. */
    public static final class LookLists {
        final List<String> lookGuids;
        final Set<String> favoriteGuids;

        LookLists(List<String> lookGuids, Set<String> favoriteGuids) {
            this.lookGuids = lookGuids;
            this.favoriteGuids = favoriteGuids;
        }
    }

    /** One look cell. */
    public static class LookItem extends AbstractFlexibleItem<LookImageViewHolder> {
        private final LooksImageAdapter owner;
        private final YMKPrimitiveData.PrimitiveResult look;
        /** The listed guid: the original look ("none") has no look row, so its look is NONE. */
        private final String guid;

        LookItem(LooksImageAdapter owner, String guid) {
            this.owner = owner;
            this.guid = guid;
            this.look = PanelDataCenter.getLookItem(guid);
        }

        public YMKPrimitiveData.PrimitiveResult getLook() {
            return look;
        }

        /** A look sold with the premium plan. */
        public boolean isPremium() {
            return look.getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
        }

        /** A look of the subscribers' collections. */
        public boolean isFreeForSubscribers() {
            return look.getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_COLLECTION;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.look_image_item;
        }

        @Override
        public LookImageViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new LookImageViewHolder(owner.activity, view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, final LookImageViewHolder holder, int position, List<Object> payloads) {
            holder.setName(PanelDataCenter.getLookName(look));
            holder.setNewIconVisible(look.isNew());
            holder.setFavoriteVisible(owner.favoriteGuids.contains(guid));
            holder.setChecked(position == owner.selectedIndex);
            if (PanelDataCenter.isDefaultOriginalLook(guid)) {
                holder.showNone();
            } else {
                holder.loadImage(null, look.getThumbnailPath());
            }
            if (owner.pendingGuids.contains(guid)) {
                if (!holder.isDownloading()) {
                    holder.showDownloadingState();
                }
            } else {
                holder.updateState(!isPremium() || IAPInfo.getInstance().isSubscribed(),
                        !look.isDownloadRequired() || look.isDownloaded());
            }
            holder.itemView.setOnTouchListener((v, event) -> owner.touchListener.onTouch(v, event, holder.getAdapterPosition()));
        }
    }

    private final Activity activity;
    private final OnItemTouchListener touchListener;
    private final Set<String> favoriteGuids = new HashSet<>();
    private final Set<String> pendingGuids = new HashSet<>();
    private int selectedIndex = -1;
    private boolean refreshMode;
    private ContourItem hairDye;

    public LooksImageAdapter(Activity activity, OnItemTouchListener touchListener) {
        super(new ArrayList<LookItem>());
        this.activity = activity;
        this.touchListener = touchListener;
    }

    /** The bound holder of the position, or null when the row is not bound. */
    public static LookImageViewHolder findViewHolder(RecyclerView recyclerView, int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        return holder instanceof LookImageViewHolder ? (LookImageViewHolder) holder : null;
    }

    /**
     * Reads the look guids (the original look first) and the favorite guids off the calling
     * thread; with favoritesOnly, only the favorite looks are listed after the original look.
     */
    public Single<LookLists> loadLookLists(final boolean favoritesOnly) {
        return Single.fromCallable(() -> {
            final Set<String> favorites = new HashSet<>(FavoriteLookInfoDao.getGuidsForModes(YmkDatabase.getReadableDb(),
                    ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.EDIT)));
            final List<String> guids = new ArrayList<>();
            guids.add("default_original_looks");
            final Collection<String> looks = PanelDataCenter.getLookIds(ImmutableList.of(
                    YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.SourceType.DOWNLOAD,
                    YMKPrimitiveData.SourceType.CUSTOM, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM,
                    YMKPrimitiveData.SourceType.MAKEUP_COLLECTION), ImmutableList.of(
                    PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.EDIT));
            for (String guid : looks) {
                if (!guids.contains(guid) && (!favoritesOnly || favorites.contains(guid))) {
                    guids.add(guid);
                }
            }
            return new LookLists(guids, favorites);
        });
    }

    /** Shows the lists; the selection follows the selected look's guid, or is cleared. */
    public void applyLists(LookLists lists) {
        final String selectedGuid = getLookItem(selectedIndex) != null ? getLookItem(selectedIndex).guid : null;
        favoriteGuids.clear();
        favoriteGuids.addAll(lists.favoriteGuids);
        final List<LookItem> items = new ArrayList<>();
        for (String guid : lists.lookGuids) {
            items.add(new LookItem(this, guid));
        }
        selectedIndex = selectedGuid != null ? lists.lookGuids.indexOf(selectedGuid) : -1;
        updateDataSet(items);
    }

    public LookItem getLookItem(int position) {
        return position >= 0 && position < getItemCount() ? getItem(position) : null;
    }

    /** The look of the position, or PrimitiveResult.NONE. */
    public YMKPrimitiveData.PrimitiveResult getLookData(int position) {
        final LookItem item = getLookItem(position);
        return item != null ? item.look : YMKPrimitiveData.PrimitiveResult.NONE;
    }

    /** The selected look, or null when none is selected. */
    public YMKPrimitiveData.PrimitiveResult getSelectedLook() {
        final LookItem item = getLookItem(selectedIndex);
        return item != null ? item.look : null;
    }

    /** Keeps the hair dye of the applied look, which its intensity changes carry on. */
    public void updateHairDye(ContourItem hairDye) {
        this.hairDye = hairDye;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean selectedIndexSet() {
        return selectedIndex >= 0;
    }

    /** Selects the position and redraws the old and the new selected cells. */
    public void activateLook(int position) {
        final int old = selectedIndex;
        selectedIndex = position;
        if (old >= 0 && old < getItemCount()) {
            notifyItemChanged(old);
        }
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    /** Downloaded and user-made looks can be removed. */
    public boolean isRemovableAt(int position) {
        final YMKPrimitiveData.SourceType source = getLookData(position).getSourceType();
        return source == YMKPrimitiveData.SourceType.DOWNLOAD || source == YMKPrimitiveData.SourceType.CUSTOM;
    }

    /** A look the user made. */
    public boolean isCustomAt(int position) {
        return getLookData(position).getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    /** Whether the look of the position is among the favorite looks. */
    public boolean isDefaultAt(int position) {
        return favoriteGuids.contains(getLookData(position).getGuid());
    }

    /** Marks the guid as a favorite look. */
    public void addName(String guid) {
        favoriteGuids.add(guid);
    }

    public void removeName(String guid) {
        favoriteGuids.remove(guid);
    }

    public void notifyLooksChanged() {
        notifyDataSetChanged();
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    public boolean isRefreshMode() {
        return refreshMode;
    }

    public void setRefreshMode(boolean refreshMode) {
        this.refreshMode = refreshMode;
    }

    /** Shows the download progress (a fraction) on the look's cell, when it is bound. */
    public void updateProgress(String guid, RecyclerView recyclerView, double progress) {
        pendingGuids.add(guid);
        for (int i = 0; i < getItemCount(); i++) {
            if (getLookData(i).getGuid().equals(guid)) {
                final LookImageViewHolder holder = findViewHolder(recyclerView, i);
                if (holder != null) {
                    if (!holder.isDownloading()) {
                        holder.showDownloadingState();
                    }
                    holder.setDownloadProgress((int) (progress * 100));
                }
                return;
            }
        }
    }

    /** The look's download ended. */
    public void removePendingGuid(String guid) {
        pendingGuids.remove(guid);
    }

    /** Renames the look (one the user made) to the name typed in SoftInputUtils' input dialog. */
    public static class SaveLookCallback implements rashi.face.beauty.makeup.camera.onetapmakeover.utility.SoftInputUtils.InputCallback {
        private final YMKPrimitiveData.PrimitiveResult look;

        public SaveLookCallback(YMKPrimitiveData.PrimitiveResult look) {
            this.look = look;
        }

        @Override
        public void onResult(String result) {
            saveLook(result);
        }

        public void saveLook(String newName) {
            PanelDataCenter.renameLook(look, newName);
        }
    }
}
