/*
 * Shows makeup categories as a RecyclerView list through FlexibleAdapter and forwards each tap to
 * cameraListener.selectCategory. After onCreateView inflates the layout, onActivityCreated sets
 * margins and then the recycler. If setCategories has not supplied items, the list comes from
 * defaultCategories, keeping only those cameraListener reports, and the saved "eyebrow seen" flag
 * is then loaded off the main thread to decide whether the eyebrow item shows its red dot. The
 * first tap on the eyebrow item clears the dot and saves the flag. A static videoMode flag, shared
 * by every instance, picks the icon border when rows bind.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.HangupFilters;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.BeautyMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

public class LiveMakeupMenuPanel
    extends LiveBaseFragment
    implements FlexibleAdapter.OnItemClickListener
{
    /**
     * Fixes the display order: retainAll in setupRecycler keeps this order and only drops entries,
     * so if the listener reports [BLUSH, FOUNDATION], the rows are FOUNDATION, then BLUSH.
     */
    public static final List<LiveCategoryCtrl.LiveCategory> defaultCategories = ImmutableList.of(LiveCategoryCtrl.LiveCategory.FOUNDATION, LiveCategoryCtrl.LiveCategory.BLUSH, LiveCategoryCtrl.LiveCategory.LIP_COLOR, LiveCategoryCtrl.LiveCategory.EYE_LINER, LiveCategoryCtrl.LiveCategory.EYELASHES, LiveCategoryCtrl.LiveCategory.EYE_SHADOW, LiveCategoryCtrl.LiveCategory.EYE_BROW, LiveCategoryCtrl.LiveCategory.EYE_CONTACT, LiveCategoryCtrl.LiveCategory.CONTOUR, LiveCategoryCtrl.LiveCategory.HIGHLIGHT);
    /**
     * Static, so setVideoMode on one panel changes the border drawn by any panel that binds rows
     * afterwards.
     */
    private static boolean videoMode = false;
    private FlexibleAdapter<LiveMakeupItem> adapter;
    /**
     * True once the eyebrow dot is gone, either from the saved flag in applyEyeBrowState or from
     * the first eyebrow tap; it gates hideEyeBrowOnSelect so that work runs once.
     */
    private boolean eyeBrowHidden;
    /**
     * Null until setCategories runs; the adapter is built over this list, so index positions from
     * clicks map directly into it.
     */
    private List<LiveMakeupItem> items;
    /**
     * Stays null if setupRecycler returns early, and getRootView then returns null.
     */
    private RecyclerView recyclerView;
    private View rootView;
    private final ClickThrottler clickThrottler = new ClickThrottler();

    /**
     * Returns -1 for categories with no icon here (for example LOOKS or HAIR); bindViewHolder
     * checks for -1 and clears the image instead. MASCARA shares the eyelash icon.
     */
    private int getIconRes(LiveCategoryCtrl.LiveCategory category)
    {
        switch (category)
        {
            case EYE_LINER:
                return R.drawable.icon_makeup_eyeliner;
            case EYELASHES:
            case MASCARA:
                return R.drawable.icon_makeup_eyelashes;
            case EYE_SHADOW:
                return R.drawable.icon_makeup_eyeshadow;
            case LIP_COLOR:
                return R.drawable.icon_makeup_lipcolor;
            case BLUSH:
                return R.drawable.icon_makeup_blush;
            case EYE_BROW:
                return R.drawable.icon_makeup_eyebrow;
            case EYE_CONTACT:
                return R.drawable.icon_makeup_eyecolor;
            case FOUNDATION:
                return R.drawable.icon_makeup_foundation;
            case HIGHLIGHT:
                return R.drawable.btn_cam_mkmenu_highlight;
            case CONTOUR:
                return R.drawable.btn_cam_mkmenu_contour;
            default:
                return -1;
        }
    }

    /**
     * Any category without a case, like NONE, gets the empty string, so a row always has a valid
     * text resource.
     */
    private int getTitleRes(LiveCategoryCtrl.LiveCategory category)
    {
        switch (category)
        {
            case EFFECTS:
                return R.string.bottomToolBarTab_EFFECTS;
            case LOOKS:
                return R.string.bottomToolBarTab_LOOKS;
            case HAIR:
                return R.string.bottomToolBarTab_HAIR;
            case EYE_LINER:
                return R.string.beautifier_eye_lines;
            case EYELASHES:
                return R.string.beautifier_eye_lashes;
            case MASCARA:
                return R.string.eyelashes_category_mascara;
            case EYE_SHADOW:
                return R.string.beautifier_eye_shadow;
            case LIP_COLOR:
                return R.string.beautifier_lip_stick;
            case BLUSH:
                return R.string.beautifier_complexion;
            case EYE_BROW:
                return R.string.beautifier_eye_brow;
            case EYE_CONTACT:
                return R.string.beautifier_eye_contact;
            case FOUNDATION:
                return R.string.beautifier_skin_whiten;
            case HAIR_COLOR:
                return R.string.beautifier_hair_color;
            case HIGHLIGHT:
                return R.string.beautifier_face_highlight;
            case CONTOUR:
                return R.string.beautifier_face_contour;
            case NONE:
                return R.string.empty_string;
            default:
                return R.string.empty_string;
        }
    }

    // The eyebrow item shows a red dot until it has been opened once.
    private void hideEyeBrowOnSelect(List<LiveMakeupItem> items, int position)
    {
        // Fires only for the eyebrow row and only while the dot is still showing; later taps on it
        // skip straight to selection.
        if ((!eyeBrowHidden) && (LiveCategoryCtrl.LiveCategory.EYE_BROW == items.get(position).category)) {
            eyeBrowHidden = true;
            items.get(position).setSelected(false);
            // The adapter is null before setupRecycler, so the flag changes but no rebind is
            // requested; the next bind then reads selected as false.
            if (this.adapter != null) {
                this.adapter.notifyItemChanged(position);
            }
            // Saving the flag means a later refreshEyeBrowState reads it as seen and leaves the
            // dot hidden.
            PreferenceHelper.setSeenLiveEyeBrow();
        }
    }

    /**
     * Wrapped as a method so the Callable in refreshEyeBrowState can call it on the io scheduler.
     */
    private static Boolean loadEyeBrowPreference()
        throws Exception
    {
        return PreferenceHelper.hasSeenLiveEyeBrow();
    }

    /**
     * Reads the preference on the Schedulers.io() scheduler and applies it on the main thread,
     * where items are bound. The disposable is handed to panelHelper. On error, LogErrorConsumer
     * receives it and the items keep their current flags.
     */
    private void refreshEyeBrowState(final Iterable<LiveMakeupItem> items)
    {
        addDisposable(Single.fromCallable((Callable<Boolean>) () -> loadEyeBrowPreference())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((Consumer<Boolean>) seen -> applyEyeBrowState(items, seen), LogErrorConsumer.INSTANCE));
    }

    /**
     * Runs on the main thread with the loaded flag: seen false gives selected true, so the eyebrow
     * dot is VISIBLE; seen true hides it. A full notifyDataSetChanged is used because the eyebrow
     * row's position is not tracked here.
     */
    private void applyEyeBrowState(Iterable<LiveMakeupItem> items, Boolean seen)
        throws Exception
    {
        eyeBrowHidden = seen;
        for (LiveMakeupItem item : items) {
            if (item.category == LiveCategoryCtrl.LiveCategory.EYE_BROW) {
                item.setSelected(!eyeBrowHidden);
            }
        }
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * The dot is cleared before the category is forwarded, so the row already reflects the tap
     * when the listener reacts.
     */
    private void onCategoryClicked(int position, View view)
    {
        hideEyeBrowOnSelect(this.items, position);
        this.cameraListener.selectCategory(this.items.get(position).getCategory());
    }

    private void setupRecycler()
    {
        // When the combined activity and fragment filter does not pass, setup stops and adapter
        // and recyclerView stay null; the null checks in other methods cover that state.
        if (!HangupFilters.allOf(HangupFilters.forActivity(getActivity()), HangupFilters.forFragment(this)).pass()) {
            return;
        }
        // Defaults are built only when no items exist; a list given earlier through setCategories
        // is kept, and no saved eyebrow flag is loaded for it, so its dots stay off.
        if (CollectionUtils.isEmpty(this.items))
        {
            List<LiveCategoryCtrl.LiveCategory> categories = Lists.newArrayList(defaultCategories);
            categories.retainAll(this.cameraListener.getLiveCategories());
            setCategories(categories);
            refreshEyeBrowState(this.items);
        }
        // Built over this.items; later setCategories calls push new lists into this adapter
        // through updateDataSet.
        this.adapter = new FlexibleAdapter<>(this.items);
        this.adapter.addListener(this);
        this.recyclerView = ((RecyclerView)this.rootView.findViewById(R.id.live_makeup_menu_recycler_view));
        this.recyclerView.setAdapter(this.adapter);
    }

    private void adjustMargins()
    {
        // With meeting info the root's margins are zeroed; the cast expects the root's layout
        // params to be MarginLayoutParams.
        if (this.hasMeetingInfo) {
            ((ViewGroup.MarginLayoutParams) this.rootView.getLayoutParams()).setMargins(0, 0, 0, 0);
            this.rootView.requestLayout();
        }
    }

    public void resetPanel()
    {
    }

    @Override
    public boolean onItemClick(View view, final int position)
    {
        // The position is captured per tap, so the throttled lambda acts on the row actually
        // clicked; onCategoryClicked runs only when clickThrottler lets the click through.
        this.clickThrottler.throttleClick(clickedView -> onCategoryClicked(position, clickedView)).onClick(view);
        return false;
    }

    @Override
    public boolean isFlingEnabled()
    {
        return true;
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.UNDEFINED;
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType()
    {
        // A panel with meeting info asks for NO_BUTTON, and one without it asks for NONE.
        if (this.hasMeetingInfo) {
            return VideoConsultationPanelButtonUnit.Type.NO_BUTTON;
        }
        return VideoConsultationPanelButtonUnit.Type.NONE;
    }

    @Override
    public String getLiveTag()
    {
        return "";
    }

    @Override
    public View getRootView()
    {
        // Returns the recycler, not the inflated root, and is null until setupRecycler has
        // completed.
        return this.recyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Both steps below use rootView, so onCreateView must have run; margins are set before the
        // recycler is attached.
        super.onActivityCreated(savedInstanceState);
        adjustMargins();
        setupRecycler();
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.rootView = inflater.inflate(R.layout.panel_live_cam_makeup_menu, container, false);
        return this.rootView;
    }

    /**
     * Each call builds fresh items, so every selected flag starts false and no red dot shows until
     * the eyebrow state is applied again. An empty list gives an empty menu.
     */
    public void setCategories(List<LiveCategoryCtrl.LiveCategory> categories)
    {
        this.items = new ArrayList<>();
        for (LiveCategoryCtrl.LiveCategory category : categories)
        {
            this.items.add(new LiveMakeupItem(category));
        }
        // Before setupRecycler the list is only stored, and the adapter picks it up when it is
        // created.
        if (this.adapter != null) {
            this.adapter.updateDataSet(this.items, false);
        }
    }

    public void setVideoMode(boolean isVideoMode)
    {
        videoMode = isVideoMode;
        // Rebinds every row so each border is redrawn for the new mode.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * One row per category; selected is the only mutable state and drives the red dot.
     */
    private final class LiveMakeupItem
        extends AbstractFlexibleItem<LiveMakeupViewHolder>
    {
        private final LiveCategoryCtrl.LiveCategory category;
        private boolean selected;

        LiveMakeupItem(LiveCategoryCtrl.LiveCategory category)
        {
            this.category = category;
        }

        void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        @Override
        public int getLayoutRes()
        {
            return R.layout.unit_live_makeup_menu_item;
        }

        @Override
        public LiveMakeupViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> flexibleAdapter)
        {
            return new LiveMakeupViewHolder(view, flexibleAdapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> flexibleAdapter, LiveMakeupViewHolder holder, int position, List<Object> payloads)
        {
            // -1 is the no-icon marker from getIconRes; clearing the drawable stops a recycled
            // holder from keeping another category's icon.
            if (LiveMakeupMenuPanel.this.getIconRes(getCategory()) != -1) {
                holder.image.setImageResource(LiveMakeupMenuPanel.this.getIconRes(getCategory()));
            } else {
                holder.image.setImageDrawable(null);
            }
            // The border is chosen from the static videoMode at bind time, so a mode change shows
            // only after rows rebind.
            holder.image.setBackground(LiveMakeupMenuPanel.this.getResources().getDrawable(videoMode ? R.drawable.live_cam_feature_icon_border_video : R.drawable.live_cam_feature_icon_border));
            holder.name.setText(LiveMakeupMenuPanel.this.getTitleRes(getCategory()));
            // INVISIBLE keeps the dot's space, so the row layout does not shift.
            holder.redDot.setVisibility(this.selected ? View.VISIBLE : View.INVISIBLE);
        }

        public LiveCategoryCtrl.LiveCategory getCategory()
        {
            return this.category;
        }

        /**
         * Items compare equal by category alone and ignore selected, so two items for the same
         * category count as the same entry.
         */
        @Override
        public boolean equals(Object other)
        {
            return ((other instanceof LiveMakeupItem)) && (this.category == ((LiveMakeupItem)other).category);
        }
    }

    /**
     * Looks up the icon, label and red-dot views once per inflated row so binds need no further
     * view lookups.
     */
    private final class LiveMakeupViewHolder
        extends eu.davidea.viewholders.FlexibleViewHolder
    {
        private final ImageView image;
        private final TextView name;
        private final View redDot;

        LiveMakeupViewHolder(View view, FlexibleAdapter flexibleAdapter)
        {
            super(view, flexibleAdapter);
            this.image = ((ImageView)view.findViewById(R.id.liveMakeupImage));
            this.name = ((TextView)view.findViewById(R.id.liveMakeupName));
            this.redDot = view.findViewById(R.id.liveMakeupRedDot);
        }
    }
}
