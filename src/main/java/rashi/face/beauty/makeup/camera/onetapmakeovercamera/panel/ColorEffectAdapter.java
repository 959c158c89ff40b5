/*
 * A camera-page list of color effects: one row per pair of thumbnail and live-preview URLs from
 * EffectUtility, each wrapped in an EffectItem and handed to the base recycler adapter. Binding
 * passes each item to a view holder, which loads the thumbnail through AssetImageLoader and sets
 * the title and the selection drawable. The CameraPageView is kept in a static field that the
 * FILTER factory and FilterViewHolder read to choose video or photo resources, so an adapter must
 * be constructed before holders are created or bound. A main-looper Handler refreshes the whole
 * list when it receives message 1.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.clgpuimage.IBeautyFilter2;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.selfie.EffectManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.selfie.EffectManager.EffectData;
import rashi.face.beauty.makeup.camera.onetapmakeover.selfie.EffectUtility;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter.ListItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.SelectableViewHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.ViewHolderFactory;

public final class ColorEffectAdapter extends BaseRecyclerAdapter<ColorEffectAdapter.EffectItem, ColorEffectAdapter.EffectViewHolder>
{
    /**
     * Static, so every adapter instance shares it and the most recently constructed adapter's page
     * decides the layouts and drawables for all holders.
     */
    private static CameraPageView cameraHost;
    private final EffectManager effectManager;
    private final AssetImageLoader thumbnailLoader;
    /**
     * Bound to the main looper, so a message sent from any thread runs notifyDataSetChanged on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new MessageCallback());

    public ColorEffectAdapter(Activity activity, CameraPageView cameraPageView)
    {
        // The factory list is in enum order, so a view type's ordinal is also its index in this
        // list.
        super(activity, Arrays.asList(ViewType.values()));
        effectManager = EffectManager.getInstance();
        thumbnailLoader = AssetImageLoader.getManager(activity);
        thumbnailLoader.setFadeIn(false);
        effectItems = buildItems(effectManager);
        replaceItems(effectItems);
        cameraHost = cameraPageView;
    }

    /**
     * Pairs the two URL lists by index and stops when the thumbnails run out. With 3 thumbnails
     * and 5 previews it builds 3 items and ignores the extra previews. The preview list must be at
     * least as long, or previewUrls.next() throws NoSuchElementException.
     */
    private static List<EffectItem> buildItems(EffectManager effectManager)
    {
        List<EffectItem> list = new ArrayList();
        Iterator<String> thumbnailUrls = EffectUtility.getThumbnailUrls().iterator();
        Iterator<String> previewUrls = EffectUtility.getLivePreviewUrls().iterator();
        do
        {
            if (!thumbnailUrls.hasNext())
                break;
            String thumbnailUrl = thumbnailUrls.next();
            String previewUrl = previewUrls.next();
            // Building an item for a real effect calls effectManager.setCurrentEffect, so building
            // the list calls it once per non-original preview, in list order.
            list.add(new EffectItem(thumbnailUrl, previewUrl, effectManager));
        } while (true);
        return list;
    }

    public List<EffectItem> effectItems;

    @Override
    public void onBindViewHolder(EffectViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        // The holder fills its views from the item at this position after the base class has bound
        // it.
        holder.bind(getItem(position), thumbnailLoader);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row reports FILTER, so each row's holder comes from the FILTER factory, whatever
        // the item is.
        return ViewType.FILTER.ordinal();
    }

    /**
     * Matches against getName(), not the thumbnail key, and returns the first match or -1. name must
     * not be null.
     */
    public int findPosition(String name)
    {
        // i is the item's index in effectItems. For original items getName yields the thumbnail
        // URL; for all others it yields the effect's own name.
        int i = 0;
        Iterator<EffectItem> iterator = effectItems.iterator();
        do
        {
            if (!iterator.hasNext())
                break;
            if (name.equals(iterator.next().getName()))
                return i;
            i++;
        } while (true);
        return -1;
    }

    private enum ViewType implements ViewHolderFactory<EffectViewHolder>
    {
        NONE
                {
                    @Override
                    public EffectViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup)
                    {
                        // Both factories ignore the passed inflater and inflate from the parent's
                        // context, with attachToRoot false as RecyclerView requires.
                        return new EffectViewHolder.NoneViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_color_effect_none, viewGroup, false));
                    }
                },
        FILTER
                {
                    @Override
                    public EffectViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup)
                    {
                        // Consultation mode takes precedence: its layout is used in both video and
                        // photo mode.
                        int layout = cameraHost.isVideoMode() ? R.layout.camera_effect_grid_item_video : R.layout.camera_effect_grid_item;
                        View view = LayoutInflater.from(viewGroup.getContext()).inflate(QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() ? R.layout.item_color_effect_consultation : layout, viewGroup, false);
                        return new EffectViewHolder.FilterViewHolder(view);
                    }
                };

        public abstract EffectViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup);

        @Override
        public EffectViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup)
        {
            return createHolder(layoutInflater, viewGroup);
        }
    }


    /**
     * One list row. It is either a placeholder row with no effect (original) or a row backed by
     * EffectData from the EffectManager.
     */
    public static class EffectItem implements ListItem
    {
        public EffectItem(String thumbnailUrl, String preview, EffectManager effectManager)
        {
            mode = "ORIGINAL";
            name = thumbnailUrl;
            // The preview values "ORIGINAL" and "NATURAL" mark rows with no effect. They get an
            // empty EffectData named after the thumbnail URL, mode records which one it is, and
            // original is set. Any other preview is resolved through setCurrentEffect, and its
            // return value becomes effect.
            if (!preview.equals("ORIGINAL") && !preview.equals("NATURAL"))
            {
                effect = effectManager.setCurrentEffect(preview);
                return;
            } else
            {
                effect = new EffectData();
                effect.name = thumbnailUrl;
                mode = preview;
                original = true;
                return;
            }
        }

        public String getTitle()
        {
            // Original rows show a localized fixed label chosen by mode. Effect rows show the
            // EffectManager display name.
            if (original)
                switch (mode)
                {
                    case "ORIGINAL":
                        return Globals.getInstance().getString(R.string.common_original);
                    case "NATURAL":
                        return Globals.getInstance().getString(R.string.common_natural);

                    default:
                        return Globals.getInstance().getString(R.string.common_original);
                }
            return EffectManager.getDisplayName(effect, false);
        }

        public String getName()
        {
            return effect.name;
        }

        public String getCategory()
        {
            // Both placeholder kinds report "Natural". An effect with no category, or a category
            // with no name, reports "Unknown".
            if (original)
                return "Natural";
            if (effect != null && effect.category != null && effect.category.name != null)
                return effect.category.name;
            return "Unknown";
        }

        public IBeautyFilter2.EffectMode getEffectMode()
        {
            // Returns null for placeholder rows, which have no filter; otherwise the mode comes
            // from the effect's filter.
            return !isOriginal() ? effect.filter.getEffectMode() : null;
        }

        public boolean isOriginal()
        {
            return original;
        }

        private final EffectData effect;
        /**
         * The thumbnail URL. FilterViewHolder loads the image with it, while getName returns
         * effect.name, which differs for effect rows.
         */
        private final String name;
        private String mode;
        private boolean original;
    }

    private final class MessageCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message message)
        {
            // Only message 1 is handled. Returning false lets the Handler's own handleMessage run
            // as well.
            switch (message.what)
            {
                case 1:
                    notifyDataSetChanged();
                    break;
            }
            return false;
        }

    }

    static abstract class EffectViewHolder extends SelectableViewHolder
    {

        public EffectViewHolder(View view)
        {
            super(view);
        }

        /**
         * Fills the holder's views from the item. The loader is passed in because holders keep no
         * reference to the adapter.
         */
        abstract void bind(EffectItem item, AssetImageLoader thumbnailLoader);

        static final class NoneViewHolder extends EffectViewHolder
        {

            NoneViewHolder(View view)
            {
                super(view);
            }

            /**
             * The none layout has no item-dependent views, so there is nothing to bind.
             */
            @Override
            void bind(EffectItem item, AssetImageLoader thumbnailLoader)
            {
            }
        }

        static final class FilterViewHolder extends EffectViewHolder
        {
            private final ImageView photo;
            private final TextView label;
            private final ImageView check;

            FilterViewHolder(View view)
            {
                super(view);
                photo = (ImageView) findView(R.id.effectGridPhoto);
                label = (TextView) findView(R.id.effectThumbName);
                check = (ImageView) findView(R.id.effectGridCheck);
            }

            @Override
            void bind(EffectItem item, AssetImageLoader thumbnailLoader)
            {
                // Loads by the thumbnail URL kept in the private name field, not by getName().
                thumbnailLoader.displayImage(item.name, photo);
                label.setText(item.getTitle());
                // Chosen again on every bind, so a holder reused after a switch between video and
                // photo mode picks up the current drawable.
                check.setImageDrawable(ResourceUtils.getDrawable(cameraHost.isVideoMode() ? R.drawable.image_selector_camera_thumbnail_selected_video : R.drawable.image_selector_camera_thumbnail_selected));
            }
        }

    }

}
