/*
 * Builds the rows of a look-details list from a MakeupState. The constructor turns each beauty
 * mode listed by a working state into one or two ItemSource objects, then splits the resulting
 * Items into a product section (SKUs that are not locked) and a detail section, each headed by a
 * section row. Each Item carries a ViewType whose factory inflates the matching ViewHolder, and
 * every holder's bind reads only through the ItemSource interface, so data classes and holders
 * meet only there. Holders show names, thumbnails, color swatches, percentages and purchase or
 * more-info buttons, and product rows open cart or detail screens when tapped. The two section
 * lists and the enabled flag are the state shared between construction and binding.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.editview.savemylook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.PfCommon;
import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Lists2;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorData;
import com.pf.ymk.model.YMKPrimitiveData.LipstickStyle;
import com.pf.ymk.model.YMKPrimitiveData.LipstickType;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDetailPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.HairDyeCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SkuSetProductItemInfoUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.GenericItemAction;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.ItemAction;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.BitmapLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuItemLookup;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye2.TwoColorDrawable;

import w.MultiColorView;
import w.RoundedColorView;
import w.TintableImageView;
import w.TwoColorGradientView;

public class DetailAdapter extends BaseRecyclerAdapter<DetailAdapter.Item, DetailAdapter.ViewHolder> {

    /**
     * Log tag also used by the nested view holders below.
     */
    private static final String TAG = "DetailAdapter";

    /**
     * Fixed ordering of the feature view types, from the generic feature row to lipstick;
     * ImmutableList.of rejects null elements and the list throws on any attempt to modify it.
     */
    public static final List<DetailAdapter.ViewType> DISPLAY_ORDER = ImmutableList.of(
            DetailAdapter.ViewType.GENERAL_FEATURE,
            DetailAdapter.ViewType.EYE_SHADOW,
            DetailAdapter.ViewType.EYE_BROW,
            DetailAdapter.ViewType.EYE_CONTACT,
            DetailAdapter.ViewType.EYE_LINES,
            DetailAdapter.ViewType.EYE_LASHES,
            DetailAdapter.ViewType.FOUNDATION,
            DetailAdapter.ViewType.HAIR_DYE,
            DetailAdapter.ViewType.WIG,
            DetailAdapter.ViewType.FACE_ART,
            DetailAdapter.ViewType.FACE_CONTOUR_PATTERN,
            DetailAdapter.ViewType.ACCESSORY,
            DetailAdapter.ViewType.BLUSH,
            DetailAdapter.ViewType.DOUBLE_EYELID,
            DetailAdapter.ViewType.LIPSTICK);

    /**
     * Rows of the product section, with the header at index 0 once the constructor finishes; kept
     * after replaceItems so isLastInSection can compare against its last element by identity.
     */
    private final List<Item> products = new ArrayList<>();
    /**
     * Rows of the detail section, built like products and filled even when the adapter shows
     * products only.
     */
    private final List<Item> details = new ArrayList<>();
    private boolean showFullLook;
    /**
     * When false, onBindViewHolder disables every row except PRODUCT rows; starts true, so rows
     * are enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;

    /**
     * Convenience constructor that shows both the product and the detail section.
     */
    public DetailAdapter(Activity activity, MakeupState state) {
        this(activity, state, false);
    }

    public DetailAdapter(Activity activity, final MakeupState state, final boolean forProductOnly) {
        // Every ViewType is registered as a factory, in declaration order, so the ordinal that
        // getItemViewType returns matches the factory's position in this list.
        super(activity, Arrays.asList(ViewType.values()));

        //If QuickLaunch is ON, use the hair dye copy of the state, else the active copy
        final MakeupState makeupState = null != state
                ? (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? state.copyWithHairDye() : state.copyActive())
                : new MakeupState();

        //The ordering is different based on configuration
        List<BeautyMode> beautyOrderList = QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? makeupState.getFeatureModes() : makeupState.getGeneralModes();
        // A null state falls back to a new MakeupState, so the lookups below never run on null.
        // Outside QuickLaunch the working state is given the caller's hair dye setting when the
        // caller has one; the null check on state is needed because makeupState may be the fresh
        // fallback rather than derived from state.
        if (!QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() && null != state && state.hasSetting(BeautyMode.HAIR_DYE)) {
            makeupState.setHairDye(state.getHairDye());
        }

        // Rows are appended in this loop's order, so the mode list chosen above decides the row
        // order inside each section. Each mode yields one Item, or up to two for FACE_CONTOUR,
        // gathered in collection and then routed into products and details.
        for (BeautyMode beautyType : beautyOrderList) {
            // material features
            Collection<Item> collection = new ArrayList<>();
            // Stays null only when FACE_CONTOUR has neither a highlight nor a shading item; the
            // null check after the product loop then throws.
            ItemSource item = null;
            switch (beautyType) {
            // Mustache has no dedicated layout, so it is shown through the generic parameter row.
            case MUSTACHE:
                item = new MustacheItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.GENERAL_FEATURE, this));
                break;

            case EYE_SHADOW:
                item = new EyeShadowItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.EYE_SHADOW, this));
                break;
            case LIP_STICK:
                item = new LipstickItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.LIPSTICK, this));
                break;
            case BLUSH:
                item = new BlushItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.BLUSH, this));
                break;
            case EYE_LINES:
                item = new EyeLinesItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.EYE_LINES, this));
                break;

            case EYE_LASHES:
                item = new EyeLashesItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.EYE_LASHES, this));
                break;
            case SKIN_TONER:
                item = new SkinTonerItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.FOUNDATION, this));
                break;
            case EYE_BROW:
                item = new EyeBrowItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.EYE_BROW, this));
                break;
            case HAIR_DYE:
                item = new HairDyeItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.HAIR_DYE, this));
                break;

            case EYE_CONTACT:
                item = new EyeContactItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.EYE_CONTACT, this));
                break;

            case WIG:
                item = new WigItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.WIG, this));
                break;

            case FACE_ART:
                item = new FaceArtItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.FACE_ART, this));
                break;

            // Contour and highlight are two rows sharing one mode: the first is built when a
            // highlight item exists, the second when a shading item exists. When both exist, item
            // ends up as the second one, which is the one the detail routing below inspects.
            case FACE_CONTOUR:
                if (makeupState.getHighlight() != null) {
                    item = new FaceContourItem(makeupState);

                    collection.add(new Item(item.getTitle(), item, ViewType.FACE_CONTOUR_PATTERN, this));
                }
                if (makeupState.getShading() != null) {
                    item = new FaceHighlightItem(makeupState);
                    collection.add(new Item(item.getTitle(), item, ViewType.FACE_CONTOUR_PATTERN, this));
                }
                break;
            case DOUBLE_EYELID:
                item = new DoubleEyelidItem(makeupState);
                collection.add(new Item(item.getTitle(), item, ViewType.DOUBLE_EYELID, this));
                break;
            // All five accessory modes share the ACCESSORY row; the inner switch covers exactly
            // the same five cases, so item is always set before the add below.
            case HAT:
            case HAIR_BAND:
            case NECKLACE:
            case EARRINGS:
            case EYE_WEAR:
                switch (beautyType) {
                case EYE_WEAR:
                    item = new EyewearItem(makeupState);
                    break;

                case HAIR_BAND:
                    item = new HairBandItem(makeupState);
                    break;
                case NECKLACE:
                    item = new NecklaceItem(makeupState);
                    break;
                case EARRINGS:
                    item = new EarringsItem(makeupState);
                    break;
                case HAT:
                    item = new HatItem(makeupState);
                    break;
                }
                collection.add(new Item(item.getTitle(), item, ViewType.ACCESSORY, this));
                break;
            // Any mode not handled above stops construction with an exception.
            default:
                throw new IllegalArgumentException();
            }

            // Only items whose SKU is not locked become product rows; a locked item can appear
            // only in the details.
            for (final Item current : collection) {
                if (!current.source.isSkuLocked())
                    switch (current.source.getBeautyMode()) {
                    // Hair dye with several display colors gets the multi-product row, which lists
                    // one entry per dye name; for example two display colors give PRODUCTS and one
                    // color gives PRODUCT.
                    case HAIR_DYE:
                        if (current.source.getDisplayColors().size() > 1) {
                            products.add(new Item(current.title, current.source, ViewType.PRODUCTS, this));
                        } else {
                            products.add(new Item(current.title, current.source, ViewType.PRODUCT, this));
                        }
                        break;
                    default:
                        products.add(new Item(current.title, current.source, ViewType.PRODUCT, this));
                        break;
                    }
            }

            // Reached with a null item only in the FACE_CONTOUR case described above.
            if (null == item) {
                throw new IllegalArgumentException();
            }

            // Routing uses the last item built; for FACE_CONTOUR both rows share the mode, so the
            // decision taken for one applies to the whole collection.
            switch (item.getBeautyMode()) {
            // Face art is listed as a detail only when at least one of its patterns yields a
            // thumbnail that is not hidden in room.
            case FACE_ART:
                if (!(item.getImages()).isEmpty()) {
                    details.addAll(collection);
                }
                break;

            default:
                // Unlocked accessories stay out of the details, so they appear only as products;
                // locked accessories and every non-accessory mode go to details. Example: an
                // unlocked necklace lands only in products, a locked necklace only in details, and
                // an unlocked blush in both.
                if (item.isSkuLocked() || !item.getBeautyMode().isAccessory()) {
                    details.addAll(collection);
                }
                break;
            }
        }

        // Headers are added at index 0 and only to non-empty sections, so hasProductSection and
        // hasDetailSection tell whether a section has any feature rows.
        if (!products.isEmpty()) {
            products.add(0, new Item(Globals.getInstance().getString(R.string.details_product), null, ViewType.SECTION_PRODUCT, this));
        }

        if (!details.isEmpty()) {
            // The detail header text changes while a video consultation meeting is active.
            details.add(0, new Item(VideoConsultationUtility.isInMeeting() ? PfCommon.getContext().getString(R.string.shop_the_look) : PfCommon.getContext().getString(R.string.look_details), null, ViewType.SECTION_DETAIL, this));
        }

        // This is the only point where rows reach the base adapter; with forProductOnly the detail
        // rows are still built but not shown.
        if (forProductOnly) {
            replaceItems(Lists2.concat(products));
        } else {
            replaceItems(Lists2.concat(products, details));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal doubles as the view type id, so reordering ViewType changes these ids
        // together with the factory list given to the base constructor.
        return getItem(position).viewType.ordinal();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Base binding runs first, then the holder fills its own views.
        super.onBindViewHolder(holder, position);

        holder.bind(getItem(position));
        // The last row of each section hides its divider; section headers use the base no-op.
        holder.setDividerVisible(!isLastInSection(position));

        // PRODUCT rows keep the enabled state their bind derived from button visibility; setting
        // it here would overwrite that.
        if (getItem(position).viewType != ViewType.PRODUCT) {
            holder.itemView.setEnabled(enabled);
        }
    }

    /** Whether the whole look is shown (the details dialog's setting). */
    public void setShowFullLook(boolean showFullLook) {
        this.showFullLook = showFullLook;
    }

    public boolean isShowFullLook() {
        return showFullLook;
    }

    /**
     * Rebinds all rows so onBindViewHolder applies the new flag to each of them.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.notifyDataSetChanged();
    }

    public boolean hasProductSection() {
        // Linear scan over the current rows; true only when the constructor added a product
        // header, which needs at least one item with an unlocked SKU.
        for (int i = 0; i < getListItemCount(); ++i) {
            if (getItem(i).viewType == ViewType.SECTION_PRODUCT) return true;
        }
        return false;
    }

    public boolean hasDetailSection() {
        // Linear scan; false when the adapter was built for products only or when no item
        // qualified for the details.
        for (int i = 0; i < getListItemCount(); ++i) {
            if (getItem(i).viewType == ViewType.SECTION_DETAIL) return true;
        }
        return false;
    }

    /**
     * Matches by identity against the last element of each section list, so only the rows built in
     * the constructor can count as last.
     */
    private boolean isLastInSection(int position) {
        final Item current = getItem(position);
        return (!products.isEmpty() && current == products.get(products.size() - 1)) || (!details.isEmpty() && current == details.get(details.size() - 1));
    }

    /**
     * Read-only view of one feature of the look, used both for routing rows in the constructor and
     * by every holder's bind; implemented by the BaseItem subclasses below.
     */
    public interface ItemSource {
        /**
         * Builds the SKU item holder used for button visibility and purchase or detail actions;
         * some implementations return null.
         */
        SkuUnit2.ItemHolder<?> createHolder();

        Bitmap getThumbnail();

        /**
         * Start and end points as fractions of the image; implementations return (0,0) to
         * (1,0.75), (1,0.7) or (1,1), in step with how much of their thumbnail they keep.
         */
        Pair<PointF, PointF> getGradientPoints();

        String getThumbPath();

        String getPaletteName();

        String getTitle();

        Bitmap getImage();

        List<Bitmap> getImages();

        List<ColorData> getColors();

        /**
         * Colors meant for display, which may differ from getColors, for example the single
         * selected shade of a contour row.
         */
        List<ColorData> getDisplayColors();

        SkuMetadata getSku();

        String getBrand();

        String getProductName();

        /**
         * Secondary percentage; among the items here only eye contact overrides it.
         */
        int getIntensityStart();

        int getIntensity();

        /**
         * True when the SKU counts as locked; locked items are left out of the product section.
         */
        boolean isSkuLocked();

        SkuMetadata.Item getItemInfo();

        BeautyMode getBeautyMode();

        MakeupState.MakeupItem getMakeupItem();

        LipstickStyle.Style getLipstickStyle();

        ItemSubType getSubType();

        MakeupState getState();
    }

    /**
     * One adapter row: a section header, whose source is null, or a feature row bound through its
     * ItemSource.
     */
    public static class Item implements BaseRecyclerAdapter.ListItem {
        private final String title;
        public final ItemSource source;
        public final ViewType viewType;
        /**
         * Back-reference that holders use to reach the hosting activity.
         */
        private final DetailAdapter adapter;

        private Item(String title, ItemSource source, ViewType viewType, DetailAdapter adapter) {
            this.title = title;
            this.source = source;
            this.viewType = viewType;
            this.adapter = adapter;
        }
    }

    /**
     * Each constant inflates its layout and wraps it in the matching holder; the declaration order
     * fixes the view type ids used by getItemViewType.
     */
    public enum ViewType implements SelectableAdapter.ViewHolderFactory<ViewHolder> {
        SECTION_PRODUCT {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.SectionViewHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        /**
         * Both section types share one layout and holder; only the title text differs.
         */
        SECTION_DETAIL {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.SectionViewHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        PRODUCT {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.ProductViewHolder(inflater.inflate(R.layout.view_item_detail_product, parent, false));
            }
        },
        PRODUCTS {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.ProductsViewHolder(inflater.inflate(R.layout.view_item_detail_products, parent, false));
            }
        },
        /**
         * Generic parameter row, used for mustache.
         */
        GENERAL_FEATURE {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.ParameterViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },

        EYE_SHADOW {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.EyeShadowViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyeshadow, parent, false));
            }
        },
        EYE_BROW {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.EyeBrowViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyebrow, parent, false));
            }
        },
        EYE_CONTACT {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.EyeContactViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_shape, parent, false));
            }
        },

        /**
         * Eye lines, eye lashes, foundation, blush and double eyelid reuse the generic parameter
         * layout with holders that override only the intensity text or the image.
         */
        EYE_LINES {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.EyeLinesViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },

        EYE_LASHES {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.EyeLashesViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },

        FOUNDATION {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.FoundationViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        WIG {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.WigViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_wig, parent, false));
            }
        },
        FACE_ART {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.FaceArtViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_art, parent, false));
            }
        },
        FACE_CONTOUR_PATTERN {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.FaceContourViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_contour, parent, false));
            }
        },
        HAIR_DYE {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.HairDyeViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_hair_dye, parent, false));
            }
        },
        ACCESSORY {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.AccessoryViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_accessory, parent, false));
            }
        },

        BLUSH {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.BlushViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },

        DOUBLE_EYELID {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.DoubleEyelidViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        LIPSTICK {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ViewHolder.LipstickViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_lipstick, parent, false));
            }
        };
    }


    /**
     * Shared defaults for every feature: most data comes from the MakeupItem that getMakeupItem
     * picks out of the shared state, and pattern, palette and SKU lookups go through
     * PanelDataCenter and SkuManager2.
     */
    private abstract static class BaseItem implements ItemSource {
        /**
         * Working MakeupState shared by every item of one adapter.
         */
        MakeupState state;

        BaseItem(final MakeupState makeupState) {
            state = makeupState;
        }

        /**
         * First image of getImages, or null when the list is empty.
         */
        @Override
        public Bitmap getImage() {
            final List<Bitmap> images = getImages();
            return !images.isEmpty() ? images.get(0) : null;
        }

        @Override
        public List<Bitmap> getImages() {
            // Single pattern thumbnail looked up by the makeup item's pattern id; an unknown
            // pattern gives an empty list, which makes getImage return null.
            final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(getMakeupItem().getPatternId());
            return pattern != null ? Collections.singletonList(AssetUtils.decodeAsset(pattern.getThumbnailPath())) : Collections.<Bitmap>emptyList();
        }

        /**
         * Same pattern lookup as getImages but returns the asset path, or an empty string when the
         * pattern is unknown.
         */
        public String getPatternPath() {
            final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(getMakeupItem().getPatternId());
            return pattern != null ? pattern.getThumbnailPath() : "";
        }

        @Override
        public List<ColorData> getColors() {
            return getMakeupItem().getColors();
        }

        /**
         * Defaults to the raw colors; several subclasses narrow or replace the list.
         */
        @Override
        public List<ColorData> getDisplayColors() {
            return getColors();
        }

        @Override
        public SkuMetadata getSku() {
            return getMakeupItem().getSkuMetadata();
        }

        @Override
        public String getBrand() {
            return getSku().getDisplayVendor();
        }

        /**
         * Prefers the SKU's long name and falls back to its short name when the long one is empty.
         */
        @Override
        public String getProductName() {
            return !TextUtils.isEmpty(getSku().getSkuLongName()) ? getSku().getSkuLongName() : getSku().getSkuName();
        }

        /**
         * Subclasses return true to keep only the top part of their thumbnail.
         */
        protected boolean isCropped() {
            return false;
        }

        @Override
        public Bitmap getThumbnail() {
            // Cropping keeps the full width and the top 75% of the height, e.g. a 200x160
            // thumbnail becomes 200x120; a bitmap that failed to decode is returned as null
            // without cropping.
            final Bitmap bitmap = AssetUtils.decodeAsset(getThumbPath());
            return isCropped() && (bitmap != null) ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (bitmap.getHeight() * 0.75)) : bitmap;
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            // The gradient ends at 0.75 of the height, matching the 75% crop above.
            return new Pair<>(new PointF(0.f, 0.f), new PointF(1.0f, 0.75f));
        }

        @Override
        public String getThumbPath() {
            // Thumbnail path is the SKU's pattern image, looked up with the whitelist flag of the
            // same SKU guid.
            return SkuManager2.getInstance().getPatternImage(getSku().getSkuGuid(), SkuUnit2.isWhiteListed(getSku().getSkuGuid()));
        }

        /**
         * The intensity getters throw unless a subclass overrides them; each holder that calls one
         * is paired in the constructor with an item that overrides it.
         */
        @Override
        public int getIntensityStart() {
            throw new UnsupportedOperationException();
        }

        public int getMinIntensity() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getIntensity() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isSkuLocked() {
            // Locked means SkuManager2.isPerfect accepts this item's SKU.
            return SkuManager2.isPerfect(getSku());
        }

        public boolean isGeneralEyebrow() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getPaletteName() {
            //display only if we do have the name
            String paletteName = "";
            // The SKU label for the palette wins; the palette's own name is used when that label
            // is empty, and an unknown palette leaves the name empty.
            final YMKPrimitiveData.Palette paletteDescriptor = PanelDataCenter.getPalette(getMakeupItem().getPaletteId());
            if (paletteDescriptor != null) {
                paletteName = SkuManager2.getInstance().getLabel(paletteDescriptor.getSkuGuid(), paletteDescriptor.getGuid(), SkuUnit2.isWhiteListed(paletteDescriptor.getSkuGuid()));
                if (TextUtils.isEmpty(paletteName)) {
                    paletteName = paletteDescriptor.getName();
                }
            }
            return paletteName;
        }

        @Override
        public SkuMetadata.Item getItemInfo() {
            // Looks up item info by the SKU guid and the item guid of a freshly built holder.
            return SkuManager2.getInstance().getItemInfo(getSku().getSkuGuid(), createHolder().getItemGuid(), SkuUnit2.isWhiteListed(getSku().getSkuGuid()));
        }

        protected String getString(int id) {
            return Globals.getInstance().getString(id);
        }

        @Override
        public MakeupState.MakeupItem getMakeupItem() {
            // Picks this feature's setting by beauty mode; the contour subclasses override it
            // because two items share FACE_CONTOUR.
            return state.getSettingFor(getBeautyMode());
        }

        @Override
        public LipstickStyle.Style getLipstickStyle() {
            // Only lipstick has a style; every other item throws here.
            throw new UnsupportedOperationException("getStyle is not implemented");
        }

        @Override
        public ItemSubType getSubType() {
            // Most items have no sub type; only the contour and highlight rows report one.
            return ItemSubType.NONE;
        }

        @Override
        public MakeupState getState() {
            return state;
        }
    }


    /**
     * Accessories are described by a pattern rather than a palette, and use the pattern thumbnail
     * as both image and thumbnail.
     */
    private abstract static class AccessoryItem extends BaseItem {

        AccessoryItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            // Holder keyed by the pattern id of this accessory's setting.
            return new SkuUnit2.Pattern2(getSku(), getMakeupItem().getPatternId());
        }

        @Override
        public Bitmap getThumbnail() {
            return getImage();
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            // Uncropped thumbnail, so the gradient spans the whole image.
            return new Pair<>(new PointF(0.f, 0.f), new PointF(1.0f, 1.0f));
        }

        @Override
        public String getThumbPath() {
            return getPatternPath();
        }

        @Override
        public String getPaletteName() {
            //display only if we do have the name
            String paletteName = "";
            // Name comes from the display info of the pattern matching the holder's item guid;
            // empty when the pattern or its display info is missing.
            final YMKPrimitiveData.Pattern patternDescriptor = PanelDataCenter.getPattern(createHolder().getItemGuid());
            if (patternDescriptor != null && patternDescriptor.getDisplayInfo() != null) {
                paletteName = patternDescriptor.getDisplayInfo().getName();
            }
            return paletteName;
        }
    }

    private static final class EyewearItem extends AccessoryItem {
        EyewearItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.accessories_eyewear).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_WEAR;
        }
    }

    private static final class NecklaceItem extends AccessoryItem {
        NecklaceItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.accessories_necklace).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.NECKLACE;
        }
    }

    private static final class HairBandItem extends AccessoryItem {
        HairBandItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.accessories_hair_band).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAIR_BAND;
        }

        /**
         * Hair band images come from the mask file when the setting has one, falling back to the
         * pattern thumbnail otherwise.
         */
        @Override
        public Bitmap getImage() {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize 4 decodes a quarter of each dimension, e.g. an 800x600 mask becomes
            // 200x150, a sixteenth of the pixels.
            opts.inSampleSize = 4;// 1 means original, 2 means half
            // ARGB_8888 keeps the mask's alpha channel in the decoded bitmap.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // getHairBand() must return a setting here; only its mask may be absent.
            final YMKPrimitiveData.Mask mask = state.getHairBand().getMask();
            return mask != null ? BitmapLoader.decodeBitmapWithOptions(Globals.getInstance(), mask.getPath(), opts) : super.getImage();
        }

        @Override
        public Bitmap getThumbnail() {
            // Thumbnail and image are the same mask-based bitmap.
            return getImage();
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.f, 0.f), new PointF(1.0f, 1.0f));
        }
    }

    private static final class HatItem extends AccessoryItem {
        HatItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.accessories_hat).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAT;
        }

        /**
         * Same mask decoding as the hair band, read from the hat setting.
         */
        @Override
        public Bitmap getImage() {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 4;// 1 means original, 2 means half
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            final YMKPrimitiveData.Mask mask = state.getHat().getMask();
            return mask != null ? BitmapLoader.decodeBitmapWithOptions(Globals.getInstance(), mask.getPath(), opts) : super.getImage();
        }

        @Override
        public Bitmap getThumbnail() {
            return getImage();
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.f, 0.f), new PointF(1.0f, 1.0f));
        }
    }

    private static final class EarringsItem extends AccessoryItem {
        EarringsItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.accessories_earrings).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EARRINGS;
        }
    }

    /**
     * Hair dye is palette-based; its image is always a generic hair icon rather than the chosen
     * color.
     */
    private static final class HairDyeItem extends BaseItem {

        HairDyeItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_hair_color).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAIR_DYE;
        }

        @Override
        public String getThumbPath() {
            // Uses the SKU pattern image when one is known, else the generic hair icon path.
            String sThumbPath = super.getThumbPath();
            if (!TextUtils.isEmpty(sThumbPath)) {
                return sThumbPath;
            }
            return SkuSetUnit.hairSkuIconPath;
        }

        @Override
        public Bitmap getImage() {
            // Decoded and cropped like BaseItem.getThumbnail, but always from the hair icon.
            final Bitmap bitmap = AssetUtils.decodeAsset(SkuSetUnit.hairSkuIconPath);
            if (isCropped() && bitmap != null) {
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (bitmap.getHeight() * 0.75));
            } else {
                return bitmap;
            }
        }

        @Override
        protected boolean isCropped() {
            return true;
        }
    }

    /**
     * Mustache has no SKU holder, so createHolder returns null; it is shown through the generic
     * parameter row.
     */
    private static final class MustacheItem extends BaseItem {
        MustacheItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_mustache).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.MUSTACHE;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return null;
        }
    }

    /**
     * Face art may stack several patterns, so its images come from all its ids instead of the
     * single pattern of the makeup item.
     */
    private static final class FaceArtItem extends BaseItem {
        FaceArtItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_face_art).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_ART;
        }

        @Override
        public List<Bitmap> getImages() {
            List<Bitmap> images = new ArrayList<>();
            // Each id is looked up in turn; unknown patterns and ones flagged hidden in room are
            // skipped. Example: ids A, B and C with B hidden give two bitmaps, in id order.
            final List<String> patterns = state.getFaceArt().getIds();
            for (String patternId : patterns) {
                final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(patternId);
                if (pattern != null && pattern.getHiddenInRoom() != YMKPrimitiveData.HiddenInRoom.YES) {
                    images.add(AssetUtils.decodeAsset(pattern.getThumbnailPath()));
                }
            }

            return images;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return null;
        }
    }

    /**
     * Row built for the state's highlight item, labelled as contour; shares FACE_CONTOUR with
     * FaceHighlightItem and is told apart through getMakeupItem and getSubType.
     */
    private static final class FaceContourItem extends BaseItem {

        FaceContourItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_contour_face).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
        }

        @Override
        public Bitmap getThumbnail() {
            // Keeps the top 70% of the SKU image, e.g. 100 px tall becomes 70 px; the gradient
            // points below use the same 0.7.
            Bitmap temp = AssetUtils.decodeAsset(getThumbPath());
            if (temp != null) {
                temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), (int) (temp.getHeight() * 0.7));
            }
            return temp;
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.f, 0.f), new PointF(1.0f, 0.7f));
        }

        @Override
        public String getThumbPath() {
            // Image comes from the SKU entry for this palette's item guid rather than the SKU
            // pattern image.
            return SkuManager2.getInstance().getImageUrl(getSku().getSkuGuid(), createHolder().getItemGuid(), SkuUnit2.isWhiteListed(getSku().getSkuGuid()));
        }

        @Override
        public String getPaletteName() {
            // Label first, then the SKU subtitle for the item when the label is empty; an unknown
            // palette gives an empty string.
            final YMKPrimitiveData.Palette paletteDescriptor = PanelDataCenter.getPalette(getMakeupItem().getPaletteId());
            if (null == paletteDescriptor) {
                return "";
            }
            String paletteName = SkuManager2.getInstance().getLabel(paletteDescriptor.getSkuGuid(), paletteDescriptor.getGuid(), SkuUnit2.isWhiteListed(paletteDescriptor.getSkuGuid()));
            if (TextUtils.isEmpty(paletteName)) {
                paletteName = SkuManager2.getInstance().getSubtitle(getSku().getSkuGuid(), createHolder().getItemGuid(), SkuUnit2.isWhiteListed(getSku().getSkuGuid()));
            }
            return paletteName;
        }

        @Override
        public ItemSubType getSubType() {
            return ItemSubType.CONTOUR;
        }

        @Override
        public MakeupState.MakeupItem getMakeupItem() {
            return state.getHighlight();
        }

        @Override
        public List<ColorData> getDisplayColors() {
            // Shows only the selected shade: the color at colorIndex when it lies inside the list.
            // Example: three colors with index 1 give [colors[1]]; index -1 or 3 gives an empty
            // list.
            final MakeupState.HighlightItem highlightItem = state.getHighlight();
            final List<ColorData> displayColor = new ArrayList<>();
            if (!CollectionUtils.isEmpty(highlightItem.getColors()) && highlightItem.getColorIndex() > -1 && highlightItem.getColors().size() > highlightItem.getColorIndex()) {
                displayColor.add(highlightItem.getColors().get(highlightItem.getColorIndex()));
            }
            return displayColor;
        }
    }

    /**
     * Row built for the state's shading item, labelled as highlight with the HIGHLIGHT sub type;
     * same lookups as FaceContourItem except the gradient points, which stay at BaseItem's 0.75.
     */
    private static final class FaceHighlightItem extends BaseItem {

        FaceHighlightItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_face_highlight).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
        }

        @Override
        public Bitmap getThumbnail() {
            // Same 70% crop as the contour row.
            Bitmap temp = AssetUtils.decodeAsset(getThumbPath());
            if (temp != null) {
                temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), (int) (temp.getHeight() * 0.7));
            }
            return temp;
        }

        @Override
        public String getThumbPath() {
            return SkuManager2.getInstance().getImageUrl(getSku().getSkuGuid(), createHolder().getItemGuid(), SkuUnit2.isWhiteListed(getSku().getSkuGuid()));
        }

        @Override
        public String getPaletteName() {
            final YMKPrimitiveData.Palette paletteDescriptor = PanelDataCenter.getPalette(getMakeupItem().getPaletteId());
            if (null == paletteDescriptor) {
                return "";
            }
            String paletteName = SkuManager2.getInstance().getLabel(paletteDescriptor.getSkuGuid(), paletteDescriptor.getGuid(), SkuUnit2.isWhiteListed(paletteDescriptor.getSkuGuid()));
            if (TextUtils.isEmpty(paletteName)) {
                paletteName = SkuManager2.getInstance().getSubtitle(getSku().getSkuGuid(), createHolder().getItemGuid(), SkuUnit2.isWhiteListed(getSku().getSkuGuid()));
            }
            return paletteName;
        }

        @Override
        public ItemSubType getSubType() {
            return ItemSubType.HIGHLIGHT;
        }

        @Override
        public MakeupState.MakeupItem getMakeupItem() {
            return state.getShading();
        }

        @Override
        public List<ColorData> getDisplayColors() {
            // Selected shade only, with the same range check on colorIndex as the contour row.
            final MakeupState.HighlightItem shadingItem = state.getShading();
            final List<ColorData> displayColor = new ArrayList<>();
            if (!CollectionUtils.isEmpty(shadingItem.getColors()) && shadingItem.getColorIndex() > -1 && shadingItem.getColors().size() > shadingItem.getColorIndex()) {
                displayColor.add(shadingItem.getColors().get(shadingItem.getColorIndex()));
            }
            return displayColor;
        }
    }


    /**
     * Wig rows describe a pattern; the intensity is the wig strength and the thumbnail is the
     * uncropped SKU pattern image.
     */
    private static final class WigItem extends BaseItem {

        WigItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.makeup_mode_hair).toUpperCase(Locale.US);
        }

        @Override
        public int getIntensity() {
            // The cast truncates, e.g. a strength of 37.9 becomes 37.
            return (int) state.getWig().getStrength();
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Pattern2(getSku(), getMakeupItem().getPatternId());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.WIG;
        }

        @Override
        public Bitmap getThumbnail() {
            // Uncropped SKU pattern image, so the gradient below covers the whole image.
            return AssetUtils.decodeAsset(SkuManager2.getInstance().getPatternImage(getSku().getSkuGuid(), SkuUnit2.isWhiteListed(getSku().getSkuGuid())));
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.f, 0.f), new PointF(1.0f, 1.0f));
        }

        @Override
        public String getPaletteName() {
            //display only if we do have the name
            String paletteName = "";
            // Name from the display info of the pattern matching the holder's item guid; empty
            // when either is missing.
            final YMKPrimitiveData.Pattern patternDescriptor = PanelDataCenter.getPattern(createHolder().getItemGuid());
            if (patternDescriptor != null && patternDescriptor.getDisplayInfo() != null) {
                paletteName = patternDescriptor.getDisplayInfo().getName();
            }
            return paletteName;
        }
    }

    /**
     * Eye shadow rows use a palette, a 70% thumbnail crop, and the label or subtitle as shade
     * name, like the contour rows.
     */
    private static final class EyeShadowItem extends BaseItem {
        EyeShadowItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eye_shadow).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_SHADOW;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
        }

        @Override
        public Bitmap getThumbnail() {
            Bitmap temp = AssetUtils.decodeAsset(getThumbPath());
            if (temp != null) {
                temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), (int) (temp.getHeight() * 0.7));
            }
            return temp;
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.f, 0.f), new PointF(1.0f, 0.7f));
        }

        @Override
        public String getThumbPath() {
            return SkuManager2.getInstance().getImageUrl(getSku().getSkuGuid(), createHolder().getItemGuid(), SkuUnit2.isWhiteListed(getSku().getSkuGuid()));
        }

        @Override
        public String getPaletteName() {
            final YMKPrimitiveData.Palette paletteDescriptor = PanelDataCenter.getPalette(getMakeupItem().getPaletteId());
            if (null == paletteDescriptor) {
                return "";
            }
            String paletteName = SkuManager2.getInstance().getLabel(paletteDescriptor.getSkuGuid(), paletteDescriptor.getGuid(), SkuUnit2.isWhiteListed(paletteDescriptor.getSkuGuid()));
            if (TextUtils.isEmpty(paletteName)) {
                paletteName = SkuManager2.getInstance().getSubtitle(getSku().getSkuGuid(), createHolder().getItemGuid(), SkuUnit2.isWhiteListed(getSku().getSkuGuid()));
            }
            return paletteName;
        }
    }

    /**
     * Lipstick rows use palette colors for display and add a style that drives the gradient in
     * LipstickViewHolder.
     */
    private static final class LipstickItem extends BaseItem {

        LipstickItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_lip_stick).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.LIP_STICK;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
        }

        @Override
        public int getIntensity() {
            // Strength truncated to int for the percentage text.
            return (int) getMakeupItem().getStrength();
        }

        @Override
        public List<ColorData> getDisplayColors() {
            // Display colors come from a palette holder built for the SKU, not from the makeup
            // item's own colors.
            SkuUnit2.Palette colorHolder = new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
            return colorHolder.getColors();
        }

        @Override
        public LipstickStyle.Style getLipstickStyle() {
            LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyleFromPalette(getMakeupItem().getPaletteId());
            // A palette without a lipstick style passes an empty key to fromKey.
            return LipstickStyle.Style.fromKey(null != lipstickStyle ? lipstickStyle.getStyleName() : "");
        }

        @Override
        protected boolean isCropped() {
            return true;
        }
    }

    private static final class BlushItem extends BaseItem {

        BlushItem(final MakeupState makeupItem) {
            super(makeupItem);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_complexion).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.BLUSH;
        }

        @Override
        public List<ColorData> getDisplayColors() {
            // Display colors come from the palette holder, as for lipstick.
            SkuUnit2.Palette colorHolder = new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
            return colorHolder.getColors();
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
        }

        @Override
        public int getIntensity() {
            return (int) getMakeupItem().getStrength();
        }

        @Override
        protected boolean isCropped() {
            return true;
        }
    }

    /**
     * Double eyelid has no SKU holder; only its strength is shown.
     */
    private static final class DoubleEyelidItem extends BaseItem {

        DoubleEyelidItem(final MakeupState makeupItem) {
            super(makeupItem);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eyelid).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.DOUBLE_EYELID;
        }

        @Override
        public int getIntensity() {
            return (int) getMakeupItem().getStrength();
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return null;
        }
    }

    /**
     * Skin toner feeds the foundation row, whose holder replaces the image with a fixed foundation
     * asset.
     */
    private static final class SkinTonerItem extends BaseItem {

        SkinTonerItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_skin_whiten).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.SKIN_TONER;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
        }

        @Override
        public int getIntensity() {
            return (int) getMakeupItem().getStrength();
        }

        @Override
        protected boolean isCropped() {
            return true;
        }
    }

    /**
     * Eyebrow exposes shape values read straight from the state's eyebrow setting for
     * EyeBrowViewHolder.
     */
    private static final class EyeBrowItem extends BaseItem {

        EyeBrowItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eye_brow).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_BROW;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
        }

        @Override
        public boolean isGeneralEyebrow() {
            // True only for that one fixed pattern id; the holder then shows a text label instead
            // of a pattern image.
            return "Eyebrow_general".equals(getMakeupItem().getPatternId());
        }

        @Override
        public int getMinIntensity() {
            // Density is the value the holder prints next to the shape image.
            return state.getEyebrow().getDensity();
        }

        @Override
        public int getIntensity() {
            return (int) state.getEyebrow().getStrength();
        }

        /**
         * The shape counts as hidden when the eyebrow setting is not visible; the holder then
         * shows arch, shape and thickness texts instead.
         */
        public boolean isShapeHidden() {
            return !state.getEyebrow().isVisible();
        }

        public int getShapeIntensity() {
            return state.getEyebrow().getMode();
        }

        public int getArchIntensity() {
            return state.getEyebrow().getArch();
        }

        public int getThicknessIntensity() {
            return state.getEyebrow().getThickness();
        }

        @Override
        protected boolean isCropped() {
            return true;
        }
    }

    /**
     * Palette-based like eye lines, with the strength as intensity and a cropped thumbnail.
     */
    private static final class EyeLashesItem extends BaseItem {
        EyeLashesItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {

            return getString(R.string.beautifier_eye_lashes).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_LASHES;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
        }

        @Override
        public int getIntensity() {
            return (int) getMakeupItem().getStrength();
        }

        @Override
        protected boolean isCropped() {
            return true;
        }
    }

    private static final class EyeLinesItem extends BaseItem {
        EyeLinesItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eye_lines).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_LINES;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Palette(getSku(), getMakeupItem().getPaletteId());
        }

        @Override
        public int getIntensity() {
            return (int) getMakeupItem().getStrength();
        }

        @Override
        protected boolean isCropped() {
            return true;
        }
    }

    /**
     * Eye contact is pattern-based and has two percentages: size strength as the start value and
     * color strength as the intensity.
     */
    private static final class EyeContactItem extends BaseItem {

        EyeContactItem(final MakeupState makeupState) {
            super(makeupState);
        }

        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eye_contact).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_CONTACT;
        }

        @Override
        public SkuUnit2.ItemHolder<?> createHolder() {
            return new SkuUnit2.Pattern2(getSku(), getMakeupItem().getPatternId());
        }

        @Override
        public int getIntensityStart() {
            return (int) state.getEyeColor().getSizeStrength();
        }

        @Override
        public int getIntensity() {
            return (int) state.getEyeColor().getStrength();
        }

        @Override
        public String getPaletteName() {
            // Shade name looks up the pattern, not a palette: its SKU label, then the SKU
            // subtitle, else an empty string when the pattern is unknown.
            final YMKPrimitiveData.Pattern patternDescriptor = PanelDataCenter.getPattern(getMakeupItem().getPatternId());
            if (null == patternDescriptor) {
                return "";
            }
            String paletteName = SkuManager2.getInstance().getLabel(patternDescriptor.getSkuGuid(), patternDescriptor.getGuid(), SkuUnit2.isWhiteListed(patternDescriptor.getSkuGuid()));
            if (TextUtils.isEmpty(paletteName)) {
                paletteName = SkuManager2.getInstance().getSubtitle(getSku().getSkuGuid(), createHolder().getItemGuid(), SkuUnit2.isWhiteListed(getSku().getSkuGuid()));
            }
            return paletteName;
        }

        @Override
        protected boolean isCropped() {
            return true;
        }
    }


    /**
     * Base holder for every row; bind and setDividerVisible do nothing unless a subclass overrides
     * them, so section rows ignore divider calls.
     */
    public static class ViewHolder extends SelectableAdapter.SelectableViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        void bind(Item item) {
        }

        void setDividerVisible(boolean visible) {
        }

        /**
         * Multi-product row for hair dye with several colors: it hosts a nested list with one
         * entry per dye SKU name.
         */
        static class ProductsViewHolder extends FeatureViewHolder {
            final RecyclerView recyclerView;
            /**
             * Nested adapter, created on the first bind and kept for the life of the holder; later
             * binds only reattach it.
             */
            BaseRecyclerAdapter<ProductEntry, ProductItemViewHolder> adapter;

            /**
             * Entries shown by the nested adapter; bindPosition also reads it to spot the last
             * entry.
             */
            List<ProductEntry> entries;

            public ProductsViewHolder(View itemView) {
                super(itemView);

                recyclerView = (RecyclerView) findView(R.id.details_products_recycler_view);
            }

            /**
             * Pairs the feature's source with the lookup item for one SKU id; the lookup item
             * caches the resolved SKU.
             */
            public final class ProductEntry implements BaseRecyclerAdapter.ListItem {

                private final ItemSource baseItem;
                private final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem adapterItem;

                public ProductEntry(ItemSource item,
                        SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter
                                .AdapterItem adapterItem) {
                    baseItem = item;
                    this.adapterItem = adapterItem;
                }

            }

            @Override
            void bind(final Item item) {
                featureName.setText(item.title);

                if (adapter == null) {
                    // Single view type: one factory that builds ProductItemViewHolder, which is
                    // why getItemViewType always returns 0; the activity comes from the outer
                    // adapter.
                    adapter = new BaseRecyclerAdapter<ProductEntry, ProductItemViewHolder>(item.adapter.getActivity(), Lists.<SelectableAdapter.ViewHolderFactory<ProductItemViewHolder>>newArrayList(new SelectableAdapter.ViewHolderFactory<ProductItemViewHolder>() {
                        @Override
                        public ProductItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                            return createProductItem(inflater, parent);
                        }
                    })) {
                        @Override
                        public int getItemViewType(int position) {
                            return 0;
                        }

                        @Override
                        public void onBindViewHolder(final ProductItemViewHolder holder, int position) {
                            super.onBindViewHolder(holder, position);
                            // Each nested row binds from its position in entries.
                            holder.bindPosition(position);
                        }
                    };

                    // One trigger serves every click in the nested list; it decides the action
                    // from which button is visible.
                    adapter.setAllClickListeners(clickTrigger);
                    entries = new ArrayList<>();

                    // Only hair dye yields entries; any other mode leaves the nested list empty.
                    switch (item.source.getBeautyMode()) {
                    case HAIR_DYE:
                        // One entry per name, in list order; a null or empty list gives no
                        // entries.
                        List<String> skuIds = item.source.getState().getHairDye().getNames();
                        if (!CollectionUtils.isEmpty(skuIds)) {
                            for (String skuId : skuIds) {
                                entries.add(new ProductEntry(item.source, new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem(new SkuSetProductItemInfoUnit.SkuKey(item.source.getBeautyMode(), skuId))));
                            }
                        }
                        break;
                    default:
                        break;
                    }

                    adapter.replaceItems(entries);
                }

                recyclerView.setAdapter(adapter);
            }

            private ProductItemViewHolder createProductItem(LayoutInflater inflater, ViewGroup parent) {
                return new ProductItemViewHolder(inflater.inflate(R.layout.detail_product_item, parent, false));
            }

            /**
             * One product inside the nested list, laid out like a PRODUCT row.
             */
            class ProductItemViewHolder extends SelectableAdapter.SelectableViewHolder {

                final ImageView brandImage;
                final TextView brandName;
                final TextView productLongName;
                final TextView shadeLongNameTop;
                final TextView shadeName;
                final View purchaseButton;
                final View moreInfoButton;
                final View divider;

                ProductItemViewHolder(View itemView) {
                    super(itemView);

                    itemView.setBackgroundResource(R.drawable.image_selector_detail_item);

                    brandImage = (ImageView) findView(R.id.details_brand_image);
                    brandName = (TextView) findView(R.id.details_brand_name);
                    productLongName = (TextView) findView(R.id.details_product_long_name);
                    shadeLongNameTop = (TextView) findView(R.id.details_shade_long_name_top);
                    shadeName = (TextView) findView(R.id.details_shade_long_name);
                    purchaseButton = findView(R.id.details_purchase);
                    moreInfoButton = findView(R.id.details_more_info);
                    divider = findView(R.id.details_product_divider);
                }

                void bindPosition(int position) {
                    // The last entry hides its divider, e.g. with three entries only position 2
                    // hides it.
                    divider.setVisibility(position != entries.size() - 1 ? View.VISIBLE : View.GONE);

                    ProductEntry entry = entries.get(position);

                    // The SKU is resolved once: a DEFAULT state triggers SkuItemLookup.resolve and
                    // the result is stored back, so later binds reuse it.
                    SkuItemLookup.ResolvedSku resolvedSku = entry.adapterItem.getState();
                    if (resolvedSku == SkuItemLookup.ResolvedSku.DEFAULT) {
                        resolvedSku = SkuItemLookup.resolve(entry.adapterItem.getSource().mode, entry.adapterItem.getSource().skuId);
                        // An SKU id that resolves to empty metadata is logged, and that empty
                        // result is still stored.
                        if (resolvedSku.getMetadata() == SkuManager2.EMPTY_METADATA)
                            Log.wtf(TAG, "The sku id " + entry.adapterItem.getSource().skuId + " not in ready Sku.", new IllegalArgumentException());
                        entry.adapterItem.setState(resolvedSku);
                    }
                    // The resolved text is decoded as an asset path below; nothing changes when it
                    // is empty or brandImage is absent.
                    String imagePath = SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.resolveTitleText(resolvedSku.getMetadata(), entry.adapterItem.getSource().mode);
                    if (brandImage != null && !TextUtils.isEmpty(imagePath)) {
                        final Bitmap thumbnail = AssetUtils.decodeAsset(imagePath);
                        if (thumbnail != null) {
                            // The top 75% of the brand image is kept, as for the cropped feature
                            // thumbnails.
                            brandImage.setImageBitmap(Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), (int) (thumbnail.getHeight() * 0.75)));
                            brandImage.setVisibility(View.VISIBLE);
                        } else
                            brandImage.setVisibility(View.GONE);
                    }
                    // Each text view hides when its value is empty.
                    if (!TextUtils.isEmpty(resolvedSku.getBrandName())) {
                        brandName.setText(resolvedSku.getBrandName());
                        brandName.setVisibility(View.VISIBLE);
                    } else {
                        brandName.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(resolvedSku.getProductName())) {
                        productLongName.setText(resolvedSku.getProductName());
                        productLongName.setVisibility(View.VISIBLE);
                    } else {
                        productLongName.setVisibility(View.GONE);
                    }

                    // Both shade views get the feature type; the top one is hidden at the end of
                    // this method.
                    if (!TextUtils.isEmpty(resolvedSku.getFeatureType())) {
                        shadeLongNameTop.setText(resolvedSku.getFeatureType());
                        shadeName.setText(resolvedSku.getFeatureType());
                    } else {
                        shadeLongNameTop.setText("");
                        shadeName.setText("");
                    }
                    // A fresh palette holder from the stored metadata and the SKU id decides which
                    // buttons show.
                    SkuUnit2.ItemHolder<?> holder = new SkuUnit2.Palette(entry.adapterItem.getState().getMetadata(), entry.adapterItem.getSource().skuId);
                    // Luxury items never show the purchase button and fall through to more info.
                    // Example: purchasable and luxury gives purchase hidden and more info shown;
                    // purchasable and not luxury gives purchase shown and more info hidden.
                    boolean isPurchasable = holder.isPurchasable() && !holder.isLuxury();
                    boolean hasMoreInfoOrAlternative = !isPurchasable && (holder.hasMoreInfo() || holder.hasPurchaseAlternative() || holder.isLuxury());

                    // In QuickLaunch both buttons also need the consultation brand setting
                    // enabled.
                    if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
                        final boolean brandEnabled = ConsultationModeUnit.getBrandSetting().isEnabled();
                        isPurchasable &= brandEnabled;
                        hasMoreInfoOrAlternative &= brandEnabled;
                    }

                    purchaseButton.setVisibility(isPurchasable ? View.VISIBLE : View.GONE);
                    moreInfoButton.setVisibility(hasMoreInfoOrAlternative ? View.VISIBLE : View.GONE);
                    // The row is disabled when neither action is available.
                    itemView.setEnabled(purchaseButton.getVisibility() == View.VISIBLE || moreInfoButton.getVisibility() == View.VISIBLE);

                    // Uses the display color at the same index as the entry, e.g. entry 1 shows
                    // the second hair color; positions past the colors leave the swatch untouched.
                    if (position < entry.baseItem.getDisplayColors().size()) {
                        final ColorData color = entry.baseItem.getDisplayColors().get(position);
                        // Only the first swatch slot of the row is used.
                        View colorChooser = findView(ColorSwatchPanel.COLOR_CHOOSER_IDS.get(0));

                        if (colorChooser != null) {
                            colorChooser.setVisibility(View.VISIBLE);
                            ((RoundedColorView) colorChooser.findViewById(R.id.colorView)).setColor(color.getColor());
                        }
                    }
                    shadeLongNameTop.setVisibility(View.GONE);
                    shadeName.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Click handler for nested rows; returns false and sends no event when neither button
             * is visible.
             */
            private final SelectableAdapter.Trigger clickTrigger = new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                    YMKDetailPageEvent.DetailPageEventBuilder builder;
                    // Purchase is checked before more info; bindPosition never shows both at once,
                    // since more info requires the row not to be purchasable.
                    if (isViewVisible(holder, R.id.details_purchase)) {
                        builder = new YMKDetailPageEvent.DetailPageEventBuilder(YMKDetailPageEvent.Operation.PURCHASE);
                    } else if (isViewVisible(holder, R.id.details_more_info)) {
                        builder = new YMKDetailPageEvent.DetailPageEventBuilder(YMKDetailPageEvent.Operation.MORE_INFO);
                    } else {
                        return false;
                    }

                    // The entry is found from the holder's adapter position in the nested adapter.
                    final ProductEntry entry = adapter.getItem(holder.getAdapterPosition());
                    SkuUnit2.Palette itemHolder = new SkuUnit2.Palette(entry.adapterItem.getState().getMetadata(), entry.adapterItem.getSource().skuId);

                    // The event is sent before any screen opens.
                    builder.setItemGuid(itemHolder.getItemGuid()).send();

                    ItemAction actions = new GenericItemAction();

                    // Action order: luxury opens the detail page, then purchasable opens the cart,
                    // then more info opens the detail page, then a purchase alternative opens more
                    // info; if none apply nothing opens, but true is still returned.
                    if (itemHolder.isLuxury()) {
                        actions.openDetail(adapter.getActivity(), itemHolder);
                    } else if (itemHolder.isPurchasable()) {
                        actions.openCart(adapter.getActivity(), itemHolder);
                    } else if (itemHolder.hasMoreInfo()) {
                        actions.openDetail(adapter.getActivity(), itemHolder);
                    } else if (itemHolder.hasPurchaseAlternative()) {
                        actions.openMoreInfo(adapter.getActivity(), itemHolder);
                    }

                    return true;
                }

                // A missing view counts as not visible.
                boolean isViewVisible(SelectableAdapter.SelectableViewHolder holder, int id) {
                    final View view = holder.itemView.findViewById(id);
                    return view != null && view.getVisibility() == View.VISIBLE;
                }
            };
        }

        /**
         * Single-product row: brand, product and shade names, thumbnail, color swatches and
         * purchase or more-info buttons, all read from the item's source.
         */
        static class ProductViewHolder extends FeatureViewHolder {
            final ImageView brandImage;
            final TextView brandName;
            final TextView productLongName;
            final TextView shadeLongNameTop;
            final TextView shadeName;
            final View purchaseButton;
            final View moreInfoButton;

            ProductViewHolder(View itemView) {
                super(itemView);

                brandImage = (ImageView) findView(R.id.details_brand_image);
                brandName = (TextView) findView(R.id.details_brand_name);
                productLongName = (TextView) findView(R.id.details_product_long_name);
                shadeLongNameTop = (TextView) findView(R.id.details_shade_long_name_top);
                shadeName = (TextView) findView(R.id.details_shade_long_name);
                purchaseButton = findView(R.id.details_purchase);
                moreInfoButton = findView(R.id.details_more_info);
            }

            @Override
            void bind(Item item) {
                featureName.setText(item.title);
                // A thumbnail that failed to decode is null, which clears the image view.
                brandImage.setImageBitmap(item.source.getThumbnail());
                brandName.setText(item.source.getBrand());
                productLongName.setText(item.source.getProductName());

                // The shade name goes into both views; which one shows is decided from the color
                // count below.
                shadeLongNameTop.setText(item.source.getPaletteName());
                shadeName.setText(item.source.getPaletteName());

                SkuUnit2.ItemHolder<?> holder = item.source.createHolder();

                // Same button rules as the nested product rows: purchase only when purchasable and
                // not luxury, more info otherwise when any of more info, alternative or luxury
                // holds.
                boolean isPurchasable = holder.isPurchasable() && !holder.isLuxury();
                boolean hasMoreInfoOrAlternative = !isPurchasable && (holder.hasMoreInfo() || holder.hasPurchaseAlternative() || holder.isLuxury());

                if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
                    final boolean brandEnabled = ConsultationModeUnit.getBrandSetting().isEnabled();
                    isPurchasable &= brandEnabled;
                    hasMoreInfoOrAlternative &= brandEnabled;
                }

                purchaseButton.setVisibility(isPurchasable ? View.VISIBLE : View.GONE);
                moreInfoButton.setVisibility(hasMoreInfoOrAlternative ? View.VISIBLE : View.GONE);
                // The row's enabled state follows the buttons; onBindViewHolder leaves PRODUCT
                // rows alone to keep it.
                itemView.setEnabled(purchaseButton.getVisibility() == View.VISIBLE || moreInfoButton.getVisibility() == View.VISIBLE);

                final List<ColorData> colors = item.source.getDisplayColors();
                // A null or empty color list leaves the swatches and shade views as they were.
                if (!CollectionUtils.isEmpty(colors)) {
                    for (int i = 0; i < ColorSwatchPanel.COLOR_CHOOSER_IDS.size(); ++i) {
                        View colorChooser = findView(ColorSwatchPanel.COLOR_CHOOSER_IDS.get(i));
                        if (colorChooser != null) {
                            // Slot i shows the i-th color and slots beyond the list hide, e.g. two
                            // colors show slots 0 and 1 only.
                            if (i < colors.size()) {
                                colorChooser.setVisibility(View.VISIBLE);
                                ((RoundedColorView) colorChooser.findViewById(R.id.colorView)).setColor(colors.get(i).getColor());
                            } else {
                                colorChooser.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Several colors show the top shade label; one color shows the lower one.
                    if (colors.size() > 1) {
                        shadeLongNameTop.setVisibility(View.VISIBLE);
                        shadeName.setVisibility(View.GONE);
                    } else {
                        shadeLongNameTop.setVisibility(View.GONE);
                        shadeName.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Header row for either section; shows only the Item title.
         */
        static class SectionViewHolder extends ViewHolder {
            final TextView title;

            public SectionViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.details_section_title);
            }

            @Override
            void bind(Item item) {
                title.setText(item.title);
            }
        }

        /**
         * Base for feature rows: the feature name and a divider that the adapter hides on the last
         * row of a section.
         */
        static class FeatureViewHolder extends ViewHolder {
            final View divider;
            final TextView featureName;

            public FeatureViewHolder(View itemView) {
                super(itemView);
                divider = findView(R.id.details_divider);
                featureName = (TextView) findView(R.id.details_feature_name);
            }

            @Override
            void setDividerVisible(boolean visible) {
                divider.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }

        /**
         * Generic feature row: pattern image, a color strip drawn from up to four display colors,
         * an intensity text, and a gradient view used by the lipstick row.
         */
        static class ParameterViewHolder extends FeatureViewHolder {
            final TextView intensityText;
            final ImageView patternImage;
            final MultiColorView colorStrip;
            final TwoColorGradientView gradient;

            /**
             * Colors most recently passed to setColors, read by colorAt.
             */
            List<ColorData> colors;

            public ParameterViewHolder(View itemView) {
                super(itemView);
                intensityText = (TextView) findView(R.id.details_intensity);
                patternImage = (ImageView) findView(R.id.details_pattern_image);
                colorStrip = (MultiColorView) findView(R.id.details_colors);
                gradient = (TwoColorGradientView) findView(R.id.details_gradient_colors);
            }

            @Override
            void bind(Item item) {
                final ItemSource source = item.source;
                featureName.setText(item.title);
                // The image may be null, e.g. when no pattern matches the setting.
                patternImage.setImageBitmap(source.getImage());
                setColors(source.getDisplayColors());
                intensityText.setText(getIntensityText(source));
            }

            String getIntensityText(ItemSource item) {
                // Generic intensity is the first raw color's percent, or 0 when there are no
                // colors; e.g. a first color at 60 shows 60%.
                return ((item.getColors().isEmpty() ? 0 : item.getColors().get(0).getPercent())) + "%";
            }

            int colorAt(int index) {
                return colors.get(index).getColor();
            }

            void setColors(List<ColorData> colors) {
                this.colors = colors;

                // One to four colors pick the matching strip mode; zero or more than four only log
                // and leave the strip unchanged.
                switch (colors.size()) {
                case 1:
                    colorStrip.setBackgroundColor(colorAt(0));
                    break;

                case 2:
                    colorStrip.setTwoColors(colorAt(0), colorAt(1));
                    break;

                case 3:
                    colorStrip.setThreeColors(colorAt(0), colorAt(1), colorAt(2), 0.7f);
                    break;

                case 4:
                    colorStrip.setFourColors(colorAt(0), colorAt(1), colorAt(2), colorAt(3));
                    break;

                default:
                    Log.wtf(TAG, "colors is empty", new IllegalArgumentException());
                    break;
                }
            }

            void setGradient(int from, int to) {
                gradient.setColors(from, to);
            }

            void setGradientVisible(boolean visible) {
                // INVISIBLE keeps the gradient's space in the layout while hidden.
                gradient.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * Lipstick overload: a gradient from the first to the second color shows only for
             * non-glossy styles; fewer than two colors or a glossy style hides it.
             */
            void setColors(List<ColorData> colors, LipstickStyle.Style style) {
                if (colors.size() < 2) {
                    setGradientVisible(false);
                } else if (!style.isGlossy()) {
                    setGradient(colors.get(0).getColor(), colors.get(1).getColor());
                    setGradientVisible(true);
                } else {
                    setGradientVisible(false);
                }
            }
        }

        /**
         * Replaces the color-based percent with the blush strength.
         */
        static class BlushViewHolder extends ParameterViewHolder {
            public BlushViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(Item item) {
                super.bind(item);
                intensityText.setText(item.source.getIntensity() + "%");
            }
        }

        static class DoubleEyelidViewHolder extends ParameterViewHolder {
            public DoubleEyelidViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(Item item) {
                super.bind(item);
                intensityText.setText(item.source.getIntensity() + "%");
            }
        }

        /**
         * Lipstick row: adds the style gradient and a texture mask that is tinted for holographic
         * patterns.
         */
        static class LipstickViewHolder extends ParameterViewHolder {
            private final TintableImageView colorMask;
            private final View glossMask;

            public LipstickViewHolder(View itemView) {
                super(itemView);
                colorMask = (TintableImageView) findView(R.id.colorItemMask);
                glossMask = findView(R.id.colorGlossMask);
            }

            @Override
            void bind(Item item) {
                super.bind(item);
                final ItemSource source = item.source;
                patternImage.setImageBitmap(source.getImage());
                intensityText.setText(item.source.getIntensity() + "%");
                // The two-argument setColors adds the gradient on top of the strip already set by
                // super.bind.
                setColors(item.source.getDisplayColors(), item.source.getLipstickStyle());

                // The cast holds because only LipstickItem is given the LIPSTICK view type in the
                // adapter's constructor.
                LipstickItem lipItem = (LipstickItem) source;
                bindLipstick(lipItem.getMakeupItem().getPaletteId(), lipItem.getMakeupItem().getPatternId(), item);
            }

            void bindLipstick(String paletteGuid, String patternGuid, Item item) {
                Activity activity = item.adapter.getActivity();
                // Without both ids the method returns before touching the mask or gloss views.
                if (TextUtils.isEmpty(paletteGuid) || TextUtils.isEmpty(patternGuid)) {
                    return;
                }

                // The texture is chosen by the lipstick type derived from the pattern id.
                final LipstickType type = LipstickType.fromKey(patternGuid);
                final String textureKey = type.getTextureKey();
                final BitmapDrawable bitmapDrawable = AssetImageLoader.getManager(activity).getDrawable(textureKey);

                final boolean iShimmer = YMKPrimitiveData.isHolographic(patternGuid);
                // Holographic patterns with a loaded texture get a tinted mask plus the default
                // gloss overlay; everything else shows the untinted texture and no gloss.
                if (iShimmer && null != bitmapDrawable) {
                    final PatternRecord.MakeupParams recoveryShimmerParams = PanelDataCenter.getMakeupParams(LipstickType.HOLOGRAPHIC.getKey(), paletteGuid);
                    int color = YMKPrimitiveData.DEFAULT_COLOR;
                    // EMPTY params keep the default color; otherwise the shimmer color stored for
                    // this palette is used.
                    if (recoveryShimmerParams != PatternRecord.EMPTY) {
                        color = recoveryShimmerParams.parseShimmerColor();
                    }
                    setTint(bitmapDrawable.getBitmap(), color);

                    final BitmapDrawable defaultGloss = AssetImageLoader.getManager(activity).getDrawable(YMKPrimitiveData.getDefaultTextureKey());
                    // A missing default gloss yields a drawable with a null bitmap, but the gloss
                    // view is still made visible.
                    setGloss(null != defaultGloss ? defaultGloss.getBitmap() : null);

                } else {
                    hideGloss();
                    setBitmap(null != bitmapDrawable ? bitmapDrawable.getBitmap() : null);
                }
            }

            void setTint(Bitmap mask, int color) {
                // Both mask setters do nothing when the layout lacks the mask view.
                if (colorMask != null) {
                    colorMask.setImageBitmap(mask);
                    colorMask.setTintColor(ColorStateList.valueOf(color));
                }
            }

            void setBitmap(Bitmap mask) {
                if (colorMask != null) {
                    colorMask.setImageDrawable(new BitmapDrawable(colorMask.getContext().getResources(), mask));
                    // Clearing the tint removes a tint left by an earlier holographic bind of this
                    // recycled holder.
                    colorMask.clearTint();
                }
            }

            void setGloss(Bitmap gloss) {
                if (glossMask != null) {
                    glossMask.setBackground(new BitmapDrawable(glossMask.getContext().getResources(), gloss));
                    glossMask.setVisibility(View.VISIBLE);
                }
            }

            void hideGloss() {
                if (glossMask != null) {
                    glossMask.setVisibility(View.GONE);
                }
            }

        }

        /**
         * Foundation row: shows a fixed foundation asset instead of the pattern image, and the
         * toner strength as the percentage.
         */
        static class FoundationViewHolder extends ParameterViewHolder {
            public FoundationViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(Item item) {
                super.bind(item);
                patternImage.setImageBitmap(AssetUtils.decodeAsset("assets://makeup/skintoner/pattern_foundation.png"));
                intensityText.setText(item.source.getIntensity() + "%");
            }
        }

        static class EyeLinesViewHolder extends ParameterViewHolder {
            public EyeLinesViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(Item item) {
                super.bind(item);
                intensityText.setText(item.source.getIntensity() + "%");
            }
        }

        static class EyeLashesViewHolder extends ParameterViewHolder {
            public EyeLashesViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(Item item) {
                super.bind(item);
                intensityText.setText(item.source.getIntensity() + "%");
            }
        }

        /**
         * Hair dye detail row: draws the colors as a two-half background from cached hair dye
         * thumbnails instead of the color strip.
         */
        static class HairDyeViewHolder extends ParameterViewHolder {

            /**
             * Field initializers run right after the superclass constructor returns, so findView
             * can already reach the inflated views.
             */
            private final View colorsContainer = (View) findView(R.id.details_colors_container);

            public HairDyeViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(Item item) {
                // super.bind calls the overridden setColors below, so the background loading
                // starts there.
                super.bind(item);
                // The color container is hidden on every bind; the colors appear through
                // twoColorView's background.
                colorsContainer.setVisibility(View.GONE);
                final List<ColorData> colors = item.source.getDisplayColors();

                if (!CollectionUtils.isEmpty(colors)) {
                    // With more than one color the percentage is hidden.
                    if (colors.size() > 1) {
                        intensityText.setVisibility(View.GONE);
                    }
                }
            }

            /**
             * Overrides the strip drawing; a null or empty list changes nothing.
             */
            @Override
            void setColors(final List<ColorData> colors) {
                if (!CollectionUtils.isEmpty(colors)) {
                    // When every thumbnail is cached the background is applied at once on the
                    // calling thread. Otherwise the thumbnails are prepared first and doFinally
                    // runs applyBackground on the main thread after success or error, where any
                    // mask that does not decode is skipped.
                    if (allColorsCached(colors)) {
                        applyBackground(colors);
                    } else {
                        // Thumbnails are missing: fetch them first, then apply the background
                        VenusHelper.getInstance().prepareHairDyeColors(colors)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError(error -> Log.e(TAG, "initHairDyeColorThumbnails failed: ", error))
                                .doFinally(() -> applyBackground(colors))
                                .subscribe(RxConsumers.of(result -> Log.d(TAG, "initHairDyeColorThumbnails success: " + result)));
                    }
                }
            }

            /**
             * Returns false at the first color whose cached thumbnail path is empty; an empty
             * iterable counts as cached.
             */
            static boolean allColorsCached(final Iterable<ColorData> colors) {
                for (final ColorData colorData : colors) {
                    if (TextUtils.isEmpty(HairDyeCache.findThumb(colorData.getThumbKey(), colorData.getHairDyeMode()))) {
                        return false;
                    }
                }
                return true;
            }

            void applyBackground(List<ColorData> colors) {
                // One color uses the same mask for both halves; two colors give one mask each; any
                // other count leaves the background as it was.
                switch (colors.size()) {
                case 1:
                    final Bitmap mask1 = BitmapFactory.decodeFile(HairDyeCache.findThumb(colors.get(0).getThumbKey(), colors.get(0).getHairDyeMode()));
                    // A thumbnail that fails to decode leaves the background unchanged.
                    if (null != mask1) {
                        twoColorView.setBackground(new TwoColorDrawable(mask1, mask1));
                    }
                    break;

                case 2:
                    final Bitmap mask2 = BitmapFactory.decodeFile(HairDyeCache.findThumb(colors.get(0).getThumbKey(), colors.get(0).getHairDyeMode()));
                    final Bitmap mask3 = BitmapFactory.decodeFile(HairDyeCache.findThumb(colors.get(1).getThumbKey(), colors.get(1).getHairDyeMode()));
                    if (null != mask2 && null != mask3) {
                        twoColorView.setBackground(new TwoColorDrawable(mask2, mask3));
                    }
                    break;

                default:
                    break;
                }
            }

            /**
             * Initialized with the other field initializers before the constructor body, even
             * though declared last.
             */
            private final View twoColorView = findView(R.id.twoColorView);
        }

        /**
         * Eye shadow row: labelled swatches, a shine drawable for the selected swatch, and no
         * arrows.
         */
        static class EyeShadowViewHolder extends PatternBaseViewHolder {
            public EyeShadowViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            ColorSwatchPanel.Builder createPanelBuilder() {
                final Drawable shineColor = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                final Drawable nonShineColor = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color);
                return new ColorSwatchPanel.Builder(itemView).enableLabels().setUnselectedDrawable(nonShineColor).setSelectedDrawable(shineColor).setArrowIds(Collections.<Integer>emptyList());
            }
        }

        /**
         * Face contour row: swatches with only a selected drawable and no arrows.
         */
        static class FaceContourViewHolder extends PatternBaseViewHolder {

            FaceContourViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            ColorSwatchPanel.Builder createPanelBuilder() {
                final Drawable shineColor = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                return new ColorSwatchPanel.Builder(itemView).setSelectedDrawable(shineColor).setArrowIds(Collections.<Integer>emptyList());
            }
        }

        /**
         * Base for swatch-panel rows: colors go into a ColorSwatchPanel plus up to five percentage
         * labels.
         */
        static abstract class PatternBaseViewHolder extends ParameterViewHolder {
            /**
             * Five label slots, so at most five percentages are shown.
             */
            final static List<Integer> INTENSITY_IDS = ImmutableList.of(R.id.colorIntensity1, R.id.colorIntensity2, R.id.colorIntensity3, R.id.colorIntensity4, R.id.colorIntensity5);

            final List<TextView> intensityViews = new ArrayList<>();
            final View intensityContainer;

            //For eye shadow and face contour
            final ColorSwatchPanel swatchPanel;

            public PatternBaseViewHolder(View itemView) {
                super(itemView);

                intensityContainer = findView(R.id.intensity_text_container);

                for (int i : INTENSITY_IDS) {
                    intensityViews.add((TextView) findView(i));
                }

                // createPanelBuilder runs inside this constructor, before subclass fields are
                // initialized, so overrides may only use itemView and state set up by the
                // superclasses.
                swatchPanel = createPanelBuilder().build();
            }

            /**
             * Does not call super.bind, so intensityText is left untouched.
             */
            @Override
            void bind(Item item) {
                final ItemSource source = item.source;
                featureName.setText(item.title);
                patternImage.setImageBitmap(source.getImage());

                // init color list and percents
                switch (source.getBeautyMode()) {
                // For hair dye and eye shadow a locked SKU shows swatches with percentages, while
                // an unlocked one shows swatches only and hides the percentages; other modes
                // always show both.
                case HAIR_DYE:
                case EYE_SHADOW:
                    if (item.source.isSkuLocked()) {
                        setColors(item.source.getDisplayColors());
                        intensityContainer.setVisibility(View.VISIBLE);
                    } else {
                        swatchPanel.bindColors(item.source.getDisplayColors());
                        intensityContainer.setVisibility(View.GONE);
                    }
                    break;
                default:
                    setColors(item.source.getDisplayColors());
                    intensityContainer.setVisibility(View.VISIBLE);
                    break;
                }
            }

            /**
             * Replaces the strip with the swatch panel and fills one label per color. Example:
             * three colors at 50, 30 and 20 show 50%, 30% and 20%, and the last two labels hide
             * with text 0%.
             */
            @Override
            void setColors(List<ColorData> colors) {
                swatchPanel.bindColors(colors);

                for (int i = 0; i < intensityViews.size(); ++i) {
                    intensityViews.get(i).setVisibility(i < colors.size() ? View.VISIBLE : View.GONE);
                    intensityViews.get(i).setText((i < colors.size()) ? (colors.get(i).getPercent() + "%") : (0 + "%"));
                }
            }

            abstract ColorSwatchPanel.Builder createPanelBuilder();
        }

        /**
         * Face art row: up to three pattern thumbnails side by side.
         */
        static class FaceArtViewHolder extends ParameterViewHolder {
            final ImageView patternImage1;
            final ImageView patternImage2;
            final ImageView patternImage3;

            final List<ImageView> patternImages;

            public FaceArtViewHolder(View itemView) {
                super(itemView);

                patternImage1 = (ImageView) findView(R.id.details_pattern_image1);
                patternImage2 = (ImageView) findView(R.id.details_pattern_image2);
                patternImage3 = (ImageView) findView(R.id.details_pattern_image3);
                // Three slots, so indexes 0 to 2 are valid for setPatternImage.
                patternImages = Arrays.asList(patternImage1, patternImage2, patternImage3);
            }

            @Override
            void bind(Item item) {
                final List<Bitmap> images = item.source.getImages();
                featureName.setText(item.title);
                // Only the images present are made visible; the remaining slots keep their
                // previous state.
                for (int i = 0; i < images.size(); ++i) {
                    setPatternImage(i, images.get(i));
                }
            }

            void setPatternImage(int index, Bitmap image) {
                patternImages.get(index).setVisibility(View.VISIBLE);
                patternImages.get(index).setImageBitmap(image);
            }
        }

        /**
         * Wig row: intensity shown as 100 minus the wig strength, with the color container swapped
         * for a placeholder on colored wigs.
         */
        static class WigViewHolder extends ParameterViewHolder {
            private View colorsContainer = (View) findView(R.id.details_colors_container);
            private View intensityPlaceHolder = findView(R.id.details_intensity_place_holder);

            public WigViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(final Item item) {
                super.bind(item);
                // super.bind already used the overridden getIntensityText; this sets the same text
                // again.
                intensityText.setText(getIntensityText(item.source));
                bindWig(item);
            }

            @Override
            String getIntensityText(ItemSource source) {
                // Inverted percentage, e.g. a strength of 30 shows 70%.
                return (100 - source.getIntensity()) + "%";
            }

            private void bindWig(final Item item) {
                // EMPTY is kept when createHolder fails, and the failure is logged.
                SkuUnit2.Pattern2 holder = SkuUnit2.Pattern2.EMPTY;
                try {
                    holder = (SkuUnit2.Pattern2) item.source.createHolder();
                } catch (Exception e) {
                    Log.wtf(TAG, "Wig data item should be a pattern!!!", e);
                }
                // Colored wig models hide the color container and show the intensity placeholder;
                // all other models do the opposite.
                boolean colored = ((YMKPrimitiveData.Pattern) holder.getData()).getWigModelMode() == YMKPrimitiveData.WigModelMode.COLORED;

                colorsContainer.setVisibility(colored ? View.GONE : View.VISIBLE);
                intensityPlaceHolder.setVisibility(colored ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Eye contact row: a fixed size icon with the size percentage, and the color strength as
         * the intensity.
         */
        static class EyeContactViewHolder extends ShapeViewHolder {
            public EyeContactViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(Item item) {
                super.bind(item);
                final ItemSource source = item.source;
                shapeImage.setImageBitmap(AssetUtils.decodeAsset("assets://makeup/misc/strenth_eyecontact.png"));
                shapeIntensity.setText(source.getIntensityStart() + "%");
                intensityText.setText(source.getIntensity() + "%");
            }
        }

        /**
         * Accessory row: name and image only, skipping the colors and intensity that
         * ParameterViewHolder.bind would set.
         */
        static class AccessoryViewHolder extends ParameterViewHolder {
            public AccessoryViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(Item item) {
                final ItemSource source = item.source;
                featureName.setText(item.title);
                patternImage.setImageBitmap(source.getImage());
            }
        }

        /**
         * Eyebrow row: either the shape image with density, or arch, shape and thickness texts
         * when the shape is hidden.
         */
        static class EyeBrowViewHolder extends ShapeViewHolder {
            final TextView patternText;
            final TextView archIntensity;
            final TextView shapeIntensityText;
            final TextView thickIntensity;

            public EyeBrowViewHolder(View itemView) {
                super(itemView);
                patternText = (TextView) findView(R.id.details_pattern_text);
                archIntensity = (TextView) findView(R.id.arch_intensity);
                shapeIntensityText = (TextView) findView(R.id.shape_intensity);
                thickIntensity = (TextView) findView(R.id.thick_intensity);
            }

            @Override
            @SuppressLint("SetTextI18n")
            void bind(Item item) {
                super.bind(item);
                // The cast holds because only EyeBrowItem is given the EYE_BROW view type.
                final EyeBrowItem source = (EyeBrowItem) item.source;
                // The general eyebrow shows the original label instead of an image; other patterns
                // show their image and an empty label.
                patternImage.setImageBitmap(source.isGeneralEyebrow() ? null : item.source.getImage());
                patternText.setText(source.isGeneralEyebrow() ? PfCommon.getContext().getString(R.string.common_original) : "");
                shapeImage.setImageBitmap(AssetUtils.decodeAsset("assets://makeup/misc/strenth_eyebrowahape.png"));
                shapeIntensity.setText(source.getMinIntensity() + "%");
                archIntensity.setText(PfCommon.getContext().getString(R.string.eyebrow_category_arch) + " " + source.getArchIntensity() + "%");
                shapeIntensityText.setText(PfCommon.getContext().getString(R.string.beautifier_shape) + " " + source.getShapeIntensity() + "%");
                thickIntensity.setText(PfCommon.getContext().getString(R.string.eyebrow_category_thickness) + " " + source.getThicknessIntensity() + "%");
                // The visibility pairs are complementary: a hidden shape shows the three texts, a
                // visible shape shows the image and density.
                shapeImage.setVisibility(source.isShapeHidden() ? View.GONE : View.VISIBLE);
                shapeIntensity.setVisibility(source.isShapeHidden() ? View.GONE : View.VISIBLE);
                archIntensity.setVisibility(source.isShapeHidden() ? View.VISIBLE : View.GONE);
                shapeIntensityText.setVisibility(source.isShapeHidden() ? View.VISIBLE : View.GONE);
                thickIntensity.setVisibility(source.isShapeHidden() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Base for rows with an extra shape image and percentage; the intensity comes from the
         * source's getIntensity rather than the first color.
         */
        static class ShapeViewHolder extends ParameterViewHolder {
            final ImageView shapeImage;
            final TextView shapeIntensity;

            public ShapeViewHolder(View itemView) {
                super(itemView);

                shapeImage = (ImageView) findView(R.id.details_shape_image);
                shapeIntensity = (TextView) findView(R.id.details_shape_intensity);
            }

            /**
             * Same steps as ParameterViewHolder.bind, relying on the override below for the
             * intensity text.
             */
            @Override
            void bind(Item item) {
                final ItemSource source = item.source;
                featureName.setText(item.title);
                patternImage.setImageBitmap(source.getImage());
                setColors(item.source.getDisplayColors());
                intensityText.setText(getIntensityText(item.source));
            }

            @Override
            String getIntensityText(ItemSource source) {
                return source.getIntensity() + "%";
            }
        }
    }

}
