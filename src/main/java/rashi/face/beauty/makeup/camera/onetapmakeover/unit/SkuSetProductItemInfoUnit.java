/*
 * Shows the products of a SKU set holder's current set in a RecyclerView, one row per colour
 * reference of the set's primary pattern. The adapter builds its item list when it is created and
 * again on each show. The built list is cached on the set data, so later loads reuse it. Each row
 * resolves its SKU on first bind and keeps the result on the item. After binding, a posted task
 * freezes the RecyclerView layout, and refreshItems unfreezes it before reloading.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.pf.common.PfCommon;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuItemLookup;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

public final class SkuSetProductItemInfoUnit {
    /**
     * Both fields stay null when the root view or the skuSetItemsInfo view is missing; show and
     * hide then do nothing.
     */
    private RecyclerView recyclerView;
    private SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter adapter;

    public SkuSetProductItemInfoUnit(Activity activity, BeautyMode mode, View rootView, SkuSetUnit skuSetHolder, boolean showBrandName) {
        if(rootView != null) {
            this.recyclerView = (RecyclerView)rootView.findViewById(R.id.skuSetItemsInfo);
            if(this.recyclerView != null) {
                this.adapter = new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter(activity, this.recyclerView, mode, skuSetHolder, showBrandName);
                this.recyclerView.setAdapter(this.adapter);
            }
        }
    }

    /**
     * Compares by identity. The adapter must exist, so the RecyclerView must have been found.
     */
    public boolean isDifferentSkuSet(SkuSetUnit skuSetHolder) {
        return this.adapter.skuSetHolder != skuSetHolder;
    }

    /**
     * Reloads on each show, so a change of the holder's current set is picked up.
     */
    public void show() {
        if(this.recyclerView != null) {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.adapter.refreshItems();
        }

    }

    /**
     * INVISIBLE keeps the list's space in the layout.
     */
    public void hide() {
        if(this.recyclerView != null) {
            this.recyclerView.setVisibility(View.INVISIBLE);
        }

    }

    public static final class SkuSetProductItemInfoAdapter extends BaseRecyclerAdapter<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem, SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemViewHolder> {
        private final SkuSetUnit skuSetHolder;
        private final BeautyMode mode;
        private final boolean showBrand;
        private final RecyclerView recyclerView;

        /**
         * Passes every ViewType as a view holder factory and loads the items at once, so the list
         * is filled before the first show.
         */
        SkuSetProductItemInfoAdapter(Activity activity, RecyclerView recyclerView, BeautyMode mode, SkuSetUnit skuSetHolder, boolean showBrand) {
            super(activity, Arrays.asList(SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ViewType.values()));
            this.skuSetHolder = skuSetHolder;
            this.mode = mode;
            this.showBrand = showBrand;
            this.recyclerView = recyclerView;
            this.refreshItems();
        }

        /**
         * Unfreezes first, since bindItem freezes the layout after binding and a frozen
         * RecyclerView would not lay out the new items.
         */
        void refreshItems() {
            this.recyclerView.setLayoutFrozen(false);
            this.loadItems(this.mode, this.skuSetHolder);
        }

        @Override
        public final void onBindViewHolder(final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);
            SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem item = this.getItem(position);
            this.bindItem(viewHolder, item);
        }

        /**
         * DEFAULT marks an item not yet resolved. The lookup result is stored on the item even
         * when its metadata is the empty one, so a missing SKU is logged once per item and not
         * looked up again.
         */
        public void bindItem(final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemViewHolder holder, SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem item) {
            SkuItemLookup.ResolvedSku state = item.getState();
            if(state == SkuItemLookup.ResolvedSku.DEFAULT) {
                state = SkuItemLookup.resolve(item.getSource().mode, item.getSource().skuId);
                if(state.getMetadata() == SkuManager2.EMPTY_METADATA) {
                    Log.wtf("SkuSetProductItemInfoUnit", "The sku id " + item.getSource().skuId + " not in ready Sku.", new IllegalArgumentException());
                }

                item.setState(state);
            }

            holder.itemView.setVisibility(View.VISIBLE);
            this.bindInfo(holder, item, state);
            // The freeze is posted, so it runs after the current bind on the main thread; every
            // bind posts one.
            PfCommon.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.this.lockLayout();
                }
            });
        }

        private void lockLayout() {
            this.recyclerView.setLayoutFrozen(true);
        }

        /**
         * The brand shows only when enabled and non-empty. The product and item names each show
         * when non-empty and are otherwise GONE, leaving no gap. The image view may be absent from
         * the row, hence the null checks. It is hidden when the URL is empty or the loader returns
         * no bitmap for it.
         */
        private void bindInfo(final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemViewHolder holder, SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem item, SkuItemLookup.ResolvedSku state) {
            if(this.showBrand && !TextUtils.isEmpty(state.getBrandName())) {
                holder.brandName.setText(state.getBrandName());
                holder.brandName.setVisibility(View.VISIBLE);
            } else {
                holder.brandName.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(state.getProductName())) {
                holder.productName.setText(state.getProductName());
                holder.productName.setVisibility(View.VISIBLE);
            } else {
                holder.productName.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(state.getItemName())) {
                holder.itemName.setText(state.getItemName());
                holder.itemName.setVisibility(View.VISIBLE);
            } else {
                holder.itemName.setVisibility(View.GONE);
            }

            String imageUrl = resolveTitleText(state.getMetadata(), item.getSource().mode);
            if(holder.productImage != null && !TextUtils.isEmpty(imageUrl)) {
                BitmapDrawable drawable = AssetImageLoader.getManager(this.getActivity()).getDrawable(imageUrl);
                if(drawable != null && drawable.getBitmap() != null) {
                    // Example: a 200 by 400 bitmap becomes 200 by 300, since 400 times 0.75 is
                    // cast to int.
                    Bitmap bitmap = drawable.getBitmap();
                    // Show only the upper three quarters of the product image.
                    holder.productImage.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * 0.75D)));
                    holder.productImage.setVisibility(View.VISIBLE);
                } else {
                    holder.productImage.setVisibility(View.GONE);
                }
            } else if(holder.productImage != null) {
                holder.productImage.setImageDrawable(null);
                holder.productImage.setVisibility(View.GONE);
            }

        }

        /**
         * Returns an image URL. For perfect metadata, it is the perfect-room image of the mode's
         * feature. Otherwise it is SkuManager's image URL for the SKU GUID, with the flag
         * SkuUnit2.isWhiteListed gives for that GUID.
         */
        public static String resolveTitleText(SkuMetadata metadata, BeautyMode mode) {
            return SkuManager2.isPerfect(metadata)? SkuTemplateUtils.getPerfectRoomImage(toFeatureMode(mode)):SkuManager.getInstance().getSkuImageUrl(metadata.getSkuGuid(), SkuUnit2.isWhiteListed(metadata.getSkuGuid()));
        }

        /**
         * Builds the feature mode from the mode's feature type name and the key of
         * ItemSubType.NONE.
         */
        static SkuBeautyMode.FeatureMode toFeatureMode(BeautyMode mode) {
            return SkuTemplateUtils.getFeatureMode(mode.getFeatureType().toString(), ItemSubType.NONE.getKey());
        }

        /**
         * Every row uses the single SKU_SET_ITEM type, whose ordinal matches its index in the list
         * given to the superclass constructor.
         */
        @Override
        public int getItemViewType(int position) {
            return SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ViewType.SKU_SET_ITEM.ordinal();
        }

        /**
         * Reuses the item list cached on the set data when it is non-empty. Otherwise it parses
         * the primary pattern's COLOR_REFERENCES JSON and makes one item per reference, keyed by
         * mode and palette GUID; for example, three references give three rows in JSON order. The
         * list is cached only on that path. With a missing pattern or map, or no references, the
         * view shows an empty list and the next load tries again.
         */
        private void loadItems(BeautyMode mode, SkuSetUnit skuSetHolder) {
            SkuSetUnit.SkuSetData data = skuSetHolder.getCurrentSkuSet();
            List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem> itemList = data.getProductItems();
            if(CollectionUtils.isEmpty(itemList)) {
                Log.d("SkuSetProductItemInfoUnit", "The sku items info is not ready, need prepare items");
                itemList = new ArrayList<>();
                SkuSetSupportedPattern pattern = data.getPrimaryPattern();
                if(pattern == null || pattern.getMetadataMap() == null) {
                    Log.w("SkuSetProductItemInfoUnit", "skuSetHolder.getSkuSetSupportedPatterns() or MetadataMap is null, SkuSetInfo: " + data.getSkuSet(), new NotAnError());
                    this.replaceItems(itemList);
                    return;
                }

                String colorReferencesJson = (String)pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                List colorReferences = (List) GsonBaseResponse.GSON.fromJson(colorReferencesJson, (new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
                }).getType());
                if(!CollectionUtils.isEmpty(colorReferences)) {
                    Iterator iterator = colorReferences.iterator();

                    while(true) {
                        if(!iterator.hasNext()) {
                            this.replaceItems(itemList);
                            data.setProductItems(itemList);
                            break;
                        }

                        SkuSetSupportedPattern.ColorReference colorReference = (SkuSetSupportedPattern.ColorReference)iterator.next();
                        itemList.add(new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem(new SkuSetProductItemInfoUnit.SkuKey(mode, colorReference.paletteGuid)));
                    }
                } else {
                    Log.w("SkuSetProductItemInfoUnit", "ColorReferences is empty, SkuSetInfo: " + data.getSkuSet(), new NotAnError());
                    this.replaceItems(itemList);
                }

            } else {
                Log.d("SkuSetProductItemInfoUnit", "The sku items info already exist");
                this.replaceItems(itemList);
            }
        }

        /**
         * The views are found in field initialisers, which run after super(itemView, false)
         * returns. productImage may be null, but the text views are used without checks.
         */
        static final class ItemViewHolder extends SelectableAdapter.SelectableViewHolder {
            final ImageView productImage = (ImageView)this.findView(R.id.imgSeriesProduct);
            final TextView brandName = (TextView)this.findView(R.id.productBrandName);
            final TextView productName = (TextView)this.findView(R.id.productName);
            final TextView itemName = (TextView)this.findView(R.id.productItemName);

            ItemViewHolder(View itemView) {
                super(itemView, false);
            }
        }

        /**
         * Pairs a SKU key with its lookup result, which stays DEFAULT until bindItem resolves it.
         */
        public static final class AdapterItem implements BaseRecyclerAdapter.ListItem {
            public static final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem EMPTY = new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem();
            private final SkuKey source;
            private SkuItemLookup.ResolvedSku state;

            AdapterItem() {
                this.state = SkuItemLookup.ResolvedSku.DEFAULT;
                this.source = SkuKey.EMPTY;
            }

            public AdapterItem(SkuKey source) {
                this.state = SkuItemLookup.ResolvedSku.DEFAULT;
                this.source = source;
            }

            public SkuKey getSource() {
                return this.source;
            }

            public SkuItemLookup.ResolvedSku getState() {
                return this.state;
            }

            public void setState(SkuItemLookup.ResolvedSku state) {
                this.state = state;
            }
        }

        /**
         * The single factory inflates the row with the parent's context and leaves attaching to
         * the RecyclerView.
         */
        public static enum ViewType implements SelectableAdapter.ViewHolderFactory<ItemViewHolder> {
            SKU_SET_ITEM {
                @Override
                public SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_sku_set_product_item_info, parent, false);
                    return new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemViewHolder(itemView);
                }
            }
        }
    }

    /**
     * Immutable key of a beauty mode and SKU id; EMPTY uses the UNDEFINED mode.
     */
    public static final class SkuKey {
        public static final SkuKey EMPTY = new SkuKey(BeautyMode.UNDEFINED, "");
        public final BeautyMode mode;
        public final String skuId;

        public SkuKey(BeautyMode mode, String skuId) {
            this.mode = mode;
            this.skuId = skuId;
        }
    }
}
