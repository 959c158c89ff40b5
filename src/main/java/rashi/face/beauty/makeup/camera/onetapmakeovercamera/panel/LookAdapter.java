package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.view.MotionEvent;
import android.view.View;

import com.pf.common.rx.LogErrorConsumer;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView;

/**
 * The look list of {@link BasePanelFragment}: the original look first, then the items that
 * {@link #loadLookItems()} gives. The items bind themselves (LookEffectItem.BaseLookItem) and read
 * the listeners, the panel's photo/video state and the running downloads from here.
 */
public class LookAdapter<T extends LookEffectItem.BaseLookItem> extends FlexibleAdapter<IFlexible> {

    /** A touch on a look item; true consumes it. */
    public interface TouchListener {
        TouchListener NONE = (view, event, position) -> false;

        boolean onTouch(View view, MotionEvent event, int position);
    }

    /** The delete icon of a look item was tapped. */
    public interface DeleteListener {
        DeleteListener NONE = position -> { };

        void onDelete(int position);
    }

    /** What the list knows about its looks as a whole. */
    public static final class State {
        private boolean allDownloaded;

        /** True once every listed look was found on the device when the list loaded. */
        public boolean isAllDownloaded() {
            return allDownloaded;
        }
    }

    final BasePanelFragment panelState;
    final CameraPageView camera;
    /** Keys whose download progress this list follows; a key is followed once. */
    final Set<String> downloadingKeys = new HashSet<>();
    TouchListener touchListener = TouchListener.NONE;
    DeleteListener deleteListener = DeleteListener.NONE;
    FlexibleAdapter.OnItemClickListener clickListener;

    private final State state = new State();
    private int selectedPosition;
    private boolean editing;
    private boolean previewing;
    private boolean barrierShown;

    public LookAdapter(BasePanelFragment panel, CameraPageView camera) {
        super(new ArrayList<>());
        this.panelState = panel;
        this.camera = camera;
    }

    /** True for a list that loads as soon as its panel is created, not when it is first shown. */
    public boolean isAutoLoad() {
        return false;
    }

    /** The looks after the original one: the makeup looks that PanelDataCenter lists. */
    public Single<List<T>> loadLookItems() {
        return PanelDataCenter.loadLookGuids(Arrays.asList(YMKPrimitiveData.SourceType.DEFAULT.name(),
                YMKPrimitiveData.SourceType.DOWNLOAD.name())).map(guids -> {
            final List<T> items = new ArrayList<>();
            for (String guid : guids) {
                @SuppressWarnings("unchecked") final T item = (T) new LookEffectItem.PathLookItem(guid);
                items.add(item);
            }
            return items;
        });
    }

    /** Loads the looks again and shows them behind the original look. */
    public void refresh() {
        panelState.addDisposable(loadLookItems()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setLookItems, LogErrorConsumer.INSTANCE));
    }

    void setLookItems(List<T> looks) {
        final List<IFlexible> items = new ArrayList<>();
        items.add(new LookEffectItem.DefaultLookItem());
        boolean allDownloaded = true;
        for (T look : looks) {
            items.add(look);
            allDownloaded &= look.isLoaded();
        }
        state.allDownloaded = allDownloaded;
        if (selectedPosition >= items.size()) {
            selectedPosition = 0;
        }
        updateDataSet(items);
    }

    public State getState() {
        return state;
    }

    /** The look at a position, or null when there is none. */
    public LookEffectItem.LookEffectStatus getLookItem(int position) {
        if (position < 0 || position >= getItemCount()) {
            return null;
        }
        final IFlexible item = getItem(position);
        return item instanceof LookEffectItem.LookEffectStatus ? (LookEffectItem.LookEffectStatus) item : null;
    }

    public LookEffectItem.LookEffectStatus getStatus(int position) {
        return getLookItem(position);
    }

    public int findPosition(String key) {
        for (int i = 0; i < getItemCount(); i++) {
            final LookEffectItem.LookEffectStatus item = getLookItem(i);
            if (item != null && item.getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public void removeItem(int position) {
        final List<IFlexible> items = new ArrayList<>(getCurrentItems());
        items.remove(position);
        if (selectedPosition == position) {
            selectedPosition = 0;
        } else if (selectedPosition > position) {
            selectedPosition--;
        }
        updateDataSet(items);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        final int old = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    /** The how-to button shows on the selected look. */
    public int getHowToPosition() {
        return selectedPosition;
    }

    /** Follows a download of the look with this key until the list goes away. */
    void trackDownload(Disposable download, String key) {
        downloadingKeys.add(key);
        panelState.addDisposable(download);
    }

    void onDownloadFinished(String key) {
        downloadingKeys.remove(key);
        final int position = findPosition(key);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        notifyDataSetChanged();
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    public boolean isBarrierShown() {
        return barrierShown;
    }

    public void setBarrierShown(boolean barrierShown) {
        this.barrierShown = barrierShown;
    }
}
