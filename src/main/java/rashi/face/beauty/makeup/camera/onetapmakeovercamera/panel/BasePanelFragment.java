package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;
import java.util.concurrent.Executors;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.BrandCampaignPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.BaseCameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * The live camera's look list (the unpaged one): the original look, then the looks that its
 * {@link LookAdapter} loads. A tap selects a look on the camera; a long press opens the camera's
 * favourite/edit menu (LookTouchListener, LongPressRunnable). In a video consultation the list is
 * locked while the advisor holds control: taps then only show a hint.
 */
public class BasePanelFragment extends LiveBaseFragment implements PanelCallback {

    private static final String TAG = "BasePanelFragment";
    private static final ListeningExecutorService LOOK_EXECUTOR =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    /** Told when the panel applies another look. */
    public interface LookListener {
        void onLookChanged(YMKPrimitiveData.PrimitiveResult result);
    }

    /**
     * Whether the list is locked by a video consultation: the consultation's channel tells, as it
     * does for the paged list (LookTouchHandler).
     */
    final class ConsultationLock {
        /** A consultation is running. */
        boolean isEnabled() {
            return doServerMsg.isConnected();
        }

        /** The advisor has handed control to this side. */
        boolean isUnlocked() {
            return doServerMsg.isUserInControl();
        }
    }

    final ConsultationLock consultationMode = new ConsultationLock();
    final ConsultationLock controller = consultationMode;

    LookAdapter<LookEffectItem.BaseLookItem> lookAdapter;
    boolean panelVisible;
    final HintPopup favoriteHint = new HintPopup(R.string.camera_look_long_press_hint);

    private RecyclerView lookList;
    private boolean photoMode = true;
    private boolean favoriteCategory;

    /** Applies a look through the builder; the result is the configuration to hand the camera. */
    public static ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyLook(
            final ApplyEffectCtrl.ConfigurationBuilder builder, final YMKPrimitiveData.PrimitiveResult look) {
        return LOOK_EXECUTOR.submit(() -> builder.setLook(look).build());
    }

    protected int getLayoutId() {
        return R.layout.panel_camera_paging_looks;
    }

    /** The list's touch handling: tap and long press, locked in a consultation. */
    protected LookAdapter.TouchListener getTouchListener() {
        return new LookTouchListener(this);
    }

    protected LookAdapter<LookEffectItem.BaseLookItem> createLookAdapter() {
        return new LookAdapter<>(this, camera);
    }

    /** True for the panel that lists only the favourite looks. */
    public boolean isFavoritePanel() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lookAdapter = createLookAdapter();
        lookAdapter.touchListener = getTouchListener();
        // The base list takes its taps through LookTouchListener; a panel that listens to item
        // clicks itself (the consultation list) gets them from the adapter.
        if (this instanceof FlexibleAdapter.OnItemClickListener) {
            lookAdapter.clickListener = (FlexibleAdapter.OnItemClickListener) this;
        }
        lookList = (RecyclerView) getView().findViewById(R.id.cameraLookRecyclerView);
        lookList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        lookList.setAdapter(lookAdapter);
        favoriteCategory = isFavoritePanel();
    }

    /** Loads the look list; a panel whose list loads by itself calls it once it is created. */
    protected void initPanel() {
        if (lookAdapter != null) {
            lookAdapter.refresh();
        }
    }

    @Override
    public void onPanelShown() {
        super.onPanelShown();
        updateVisibility(true);
        if (lookAdapter != null && !lookAdapter.isAutoLoad() && lookAdapter.getItemCount() == 0) {
            initPanel();
        }
    }

    public void updateVisibility(boolean visible) {
        panelVisible = visible;
    }

    /** The camera resets its panels: the list's default (original) look is selected again. */
    @Override
    public void resetToDefault() {
        if (lookAdapter == null) {
            return;
        }
        for (int i = 0; i < lookAdapter.getItemCount(); i++) {
            final LookEffectItem.LookEffectStatus item = lookAdapter.getLookItem(i);
            if (item != null && item.isDefaultLook()) {
                selectLook(i, false, true);
                return;
            }
        }
    }

    @Override
    public void onPanelHidden() {
        updateVisibility(false);
    }

    /** The camera switched between photos and videos; the items show the matching check icon. */
    public void setPhotoMode(boolean photoMode) {
        this.photoMode = photoMode;
        if (lookAdapter != null) {
            lookAdapter.notifyDataSetChanged();
        }
    }

    public boolean isVideoMode() {
        return !photoMode;
    }

    LookAdapter<LookEffectItem.BaseLookItem> getLooksAdapter() {
        return lookAdapter;
    }

    boolean handleItemClick(View view, int position) {
        if (consultationMode.isEnabled() && !consultationMode.isUnlocked()) {
            showMessage(R.string.ask_your_beauty_advisor_for_help);
            return true;
        }
        onLookClicked(view, position);
        return true;
    }

    void onLookClicked(View view, int position) {
        if (lookAdapter != null && lookAdapter.isPreviewing()) {
            stopPreview();
        }
        selectLook(position, true, false);
    }

    /**
     * Selects the look at the position and makes it the camera's look. byUser tells a tap from a
     * programmatic selection; scroll brings the look into view.
     */
    void selectLook(int position, boolean byUser, boolean scroll) {
        final LookEffectItem.LookEffectStatus item = lookAdapter == null ? null : lookAdapter.getLookItem(position);
        if (item == null) {
            return;
        }
        lookAdapter.setSelectedPosition(position);
        if (scroll && lookList != null) {
            lookList.scrollToPosition(position);
        }
        final String lookGuid = item.isDefaultLook() ? null : item.getKey();
        if (camera instanceof CameraCtrl) {
            ((CameraCtrl) camera).setSelectedLook(lookGuid);
        }
        if (camera != null) {
            camera.setLookApplied(lookGuid != null);
            camera.setSelectionChanged(byUser);
            applyLookEffect(item);
        }
    }

    /**
     * Puts the look on the live makeup as the camera applies a look (LiveCameraCtrl's
     * applyLookEffect: the look's configuration, then the camera applies it).
     */
    private void applyLookEffect(final LookEffectItem.LookEffectStatus item) {
        final BaseCameraCtrl host = camera;
        addDisposable(item.observePrimitive().firstOrError()
                .subscribe(look -> Futures.transformAsync(applyLook(applyEffectCtrl.newConfigurationBuilder(), look),
                        effect -> host.getCameraConfig().applyEffect(effect), MoreExecutors.directExecutor()),
                        LogErrorConsumer.INSTANCE));
    }

    /** The long-press menu's edit choice: the pressed look is selected and the list edits. */
    void previewLook(int position) {
        selectLook(position, false, true);
        lookAdapter.setEditing(true);
    }

    void stopPreview() {
        lookAdapter.setPreviewing(false);
        lookAdapter.setEditing(false);
    }

    boolean isFavoriteCategory() {
        return favoriteCategory;
    }

    /** The favourites gained their first look or lost their last one. */
    void updateFavoriteCategory(boolean hasFavoriteLooks) {
        PreferenceHelper.setFavoriteBadgeVisible(hasFavoriteLooks);
    }

    /** A look's favourite flag changed: the list shows it at once. */
    void onFavoriteChanged(LookEffectItem item) {
        if (lookAdapter != null) {
            lookAdapter.notifyDataSetChanged();
        }
    }

    /** The brand campaign's first look that the list holds is selected. */
    public void showBrandCampaign() {
        if (lookAdapter == null) {
            return;
        }
        final List<String> lookIds = BrandCampaignPreferences.getInstance().getLookIds();
        for (String lookId : lookIds) {
            final int position = lookAdapter.findPosition(lookId);
            if (position != -1) {
                selectLook(position, false, true);
                return;
            }
        }
    }

    void showMessage(int messageId) {
        if (camera != null && getActivity() != null) {
            camera.showMessage(getActivity().getString(messageId));
        }
    }

    /** The view a consultation barrier covers: the look list. */
    View getBarrierTarget() {
        return lookList;
    }

    void dismissBarrier() {
        if (lookAdapter != null) {
            lookAdapter.setBarrierShown(false);
        }
        if (camera != null) {
            camera.onBarrierEvent(null, null);
        }
    }

    @NonNull
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getRootView() {
        return getView() == null ? null : getView().findViewById(R.id.cameraLookRecyclerView);
    }

    /** A fling on the preview does not change the look. */
    @Override
    public boolean isFlingEnabled() {
        return false;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    @Override
    public String getLiveTag() {
        return TAG;
    }

    /**
     * A short hint over the look list that goes away by itself. With repeat false it shows once
     * per panel.
     */
    final class HintPopup {
        private final int textId;
        private PopupWindow window;
        private boolean shown;

        HintPopup(int textId) {
            this.textId = textId;
        }

        void show(Activity activity, int durationMillis, boolean repeat) {
            final View anchor = getView();
            if (anchor == null || window != null || shown) {
                return;
            }
            final TextView text = new TextView(activity);
            text.setText(textId);
            window = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, anchor.getHeight());
            anchor.postDelayed(() -> {
                if (window != null) {
                    window.dismiss();
                    window = null;
                }
            }, durationMillis);
            shown = !repeat;
        }
    }
}
