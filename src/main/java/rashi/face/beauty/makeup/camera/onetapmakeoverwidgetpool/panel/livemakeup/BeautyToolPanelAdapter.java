/*
 * Feeds a color panel for one beauty mode, with a fixed "none" slot at position 0 ahead of the
 * palettes. The constructor fetches palettes from PanelDataCenter, lets collectSources append the
 * currently registered palette, and then addSource fills the parallel names and colors lists.
 * Adapter position p therefore maps to index p-1 in those lists. A single bitmap loaded by
 * loadImage is shared by every color item. It is rescaled to the item view's size on layout and
 * set on each item through applyImage.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPalette;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

class BeautyToolPanelAdapter extends SelectionAdapter {
    private boolean enabled = true;
    protected Bitmap image;
    /**
     * Width the shared bitmap was last scaled to. It is 0 after each loadImage, which forces a
     * rescale on the next layout.
     */
    private int imageWidth;

    /**
     * colors and names are parallel: index i in each describes the same palette.
     */
    final List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
    final List<String> names = new ArrayList<>();
    final List<ColorPalette> items;

    public Object getItem(int position) {
        return getColorAt(position);
    }

    BeautyToolPanelAdapter(final Context ctx, final BeautyMode mode) {
        // Without a count, palettes are requested with a count of 1.
        this(ctx,mode,1);
    }

    BeautyToolPanelAdapter(final Context ctx, final BeautyMode mode,int count) {
        super(ctx);
        // Copied into an ArrayList so collectSources can append to it.
        items = new ArrayList<ColorPalette>(PanelDataCenter.getPalettes(mode, null, count));
        collectSources(items,mode);
        for (final ColorPalette item : items) {
            addSource(item);
        }
    }

    protected void collectSources(List<ColorPalette> items,final BeautyMode mode){
        final String lastSelectName = BeautyRegistry.getCurrent().getName(mode);

        // From the constructor, names is still empty at this point, so only the hasColorPalette
        // test decides.
        if (!names.contains(lastSelectName) && PanelDataCenter.hasColorPalette(lastSelectName)) {
            final ColorPalette lastSelectedColorDesc = PanelDataCenter.getColorPalette(lastSelectName);
            final List<ColorData> newColorDataList = PanelDataCenter.getColors(lastSelectedColorDesc);
            for (ColorPalette descriptor : items) {
                // The registered palette is skipped when any listed palette already has the same
                // colors.
                if (SkuUnit2.sameColors(PanelDataCenter.getColors(descriptor), descriptor.getColorCount(), newColorDataList, lastSelectedColorDesc.getColorCount())) {
                    return;
                }
            }
            items.add(lastSelectedColorDesc);
        }

    }

    private void addSource(final ColorPalette item) {
        final List<ColorData> colorDataList = PanelDataCenter.getColors(item);
        // A palette with no colors gets a ColorData(0) placeholder, so names and colors stay the
        // same length.
        ColorData textureColorData = colorDataList.isEmpty() ? new ColorData(0) : colorDataList.get(0);
        names.add(item.getName());
        colors.add(textureColorData);
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
        ColorPaletteItemView picv;
        if (convertView != null) {
            picv = (ColorPaletteItemView) convertView;
        } else {
            picv = new ColorPaletteItemView(context);
            // Type-0 views are only created for position 0, so the "none" background is set once
            // per new view.
            if (position == 0) {
                picv.findViewById(R.id.nullItemBackground).setBackgroundResource(R.drawable.texture_contact_none);
            }else{
                final ColorPaletteItemView holder = picv;
                picv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                        if (BeautyToolPanelAdapter.this.image == null) {
                            return;
                        }

                        // The bitmap is rescaled only when the view width changes. For example, a
                        // 200-wide image laid out in a 96-wide view becomes 96 wide and imageWidth
                        // is set to 96, so later layouts at 96 reuse it.
                        if (BeautyToolPanelAdapter.this.imageWidth != v.getWidth()) {
                            BeautyToolPanelAdapter.this.image = Bitmap.createScaledBitmap(BeautyToolPanelAdapter.this.image, v.getWidth(), v.getHeight(), true);
                            BeautyToolPanelAdapter.this.imageWidth = v.getWidth();
                        }
                        applyImage(holder,position);
                    }
                });
            }
        }
        // The "none" slot carries no color or image.
        if (position == 0) {
            return picv;
        }

        final ColorData colorData = getColorAt(position);
        picv.setColor(colorData);
        applyImage(picv,position);
        return picv;
    }

    /**
     * Hook for subclasses. Here position is unused and the shared bitmap is set only if one was
     * loaded.
     */
    protected void applyImage(final ColorPaletteItemView holder,final int position){
        if (image != null) {
            holder.setImage(image);
        }
    }

    public void loadImage(final String imagePath) {
        if (imagePath == null) {
            return;
        }

        InputStream in = null;
        try {
            if (imagePath.indexOf("assets://") != 0) {
                this.image = BitmapFactory.decodeFile(imagePath);
            } else {
                in = new BufferedInputStream(context.getAssets().open(imagePath.substring(9)));
                this.image = BitmapFactory.decodeStream(in);
            }
            // Resetting the width makes the next layout rescale the new bitmap.
            imageWidth = 0;
        } catch (final IOException e) {
            Log.e("BeautyToolPanelItemAdapter", e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    Log.e("BeautyToolPanelItemAdapter", e.toString());
                }
            }
        }

    }

    public boolean areAllItemsEnabled() {
        return this.enabled;
    }

    String getItemName(final int position) {
        // Position 0 (the "none" slot) has no name, and position k reads names[k-1].
        if (names != null && position > 0) {
            return names.get(position - 1);
        } else {
            return null;
        }
    }

    public int getCount() {
        if (colors != null) {
            // One extra row for the "none" slot at position 0.
            return colors.size() + 1;
        } else {
            return 0;
        }
    }

    public ColorData getColorAt(final int position) {
        if (colors != null && position > 0) {
            return colors.get(position - 1);
        } else {
            return null;
        }
    }

    public long getItemId(final int position) {
        return 0L;
    }

    public int getItemViewType(final int position) {
        // Keeping two view types stops the "none" view from being recycled as a color item, and
        // the reverse.
        return position == 0 ? 0 : 1;
    }

    public int getViewTypeCount() {
        return 2;
    }
}
