/*
 * Serves pattern thumbnails for one beauty mode to a list widget. The constructor sets up an image
 * loader with a memory-only cache and then fills items through loadItems. getPanelNames orders the
 * pattern ids: default patterns first, then downloaded ones in reverse order, then the currently
 * registered pattern if it is known but not yet listed. getView binds each item's image path and
 * enabled flag into a PatternItemView. setItemSelected writes the flag back and, for downloaded
 * patterns only, stores it through PanelDataCenter.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.imageworker.ImageCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

public class BeautyModePanelAdapter extends SelectionAdapter {
    protected BeautyMode mode;
    protected List<PatternItemView.PatternData> items;
    protected AssetImageLoader kernel;

    public Object getItem(int position) {
        return getItemAt(position);
    }


    public BeautyModePanelAdapter(Context context, BeautyMode mode) {
        super(context);
        this.mode = mode;
        this.items = new ArrayList();
        // Both casts here and below require the context to be a FragmentActivity, or construction
        // fails with a ClassCastException.
        this.kernel = AssetImageLoader.getManager((Activity) context);
        final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, null);
        // Disk caching is switched off, so thumbnails are cached in memory only.
        cacheParams.diskCacheEnabled = false;
        cacheParams.setMemCacheSizePercent(0.15F);
        this.kernel.initImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
        // loadItems is overridable, so a subclass override runs before that subclass's own fields
        // are assigned.
        this.loadItems();
    }

    public static List<String> getPanelNames(BeautyMode mode) {
        List<String> names = new ArrayList();
        names.addAll(PanelDataCenter.getPatternIds(mode, SourceType.DEFAULT));
        List<String> downloadNames = PanelDataCenter.getPatternIds(mode, SourceType.DOWNLOAD);
        // Downloads are appended newest-last reversed: ids [a, b, c] end up after the defaults as
        // c, b, a.
        Collections.reverse(downloadNames);
        names.addAll(downloadNames);
        String patternToBeSelected = BeautyRegistry.getCurrent().getPath(mode);
        // The registered pattern goes last, and only when it is not already listed and
        // PanelDataCenter has it.
        if (!names.contains(patternToBeSelected) && PanelDataCenter.hasPattern(patternToBeSelected)) {
            names.add(patternToBeSelected);
        }
        return names;
    }
    protected void loadItems() {
        List<String> names = getPanelNames(mode);
        for (int i = 0; i < names.size(); i++) {
            YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(names.get(i));
            // Ids with no pattern data are skipped, so items can be shorter than the name list.
            if (patternData != null) {
                this.items.add(new PatternItemView.PatternData(patternData));
            }
        }
    }

    public int getCount() {
        return this.items.size();
    }

    public PatternItemView.PatternData getItemAt(int index) {
        if (index >= 0 && index < this.items.size()) {
            return this.items.get(index);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PatternItemView itemView;
        if (view != null) {
            itemView = (PatternItemView) view;
        } else {
            itemView = new PatternItemView(this.context);
        }
        itemView.setTag(Integer.valueOf(position));
        // getItemAt returns null outside 0..count-1, so position must be in range here.
        itemView.showImage(this.kernel, getItemAt(position).imagePath);
        itemView.setNewIconVisible(getItemAt(position).enabled);
        return itemView;
    }

    public void setItemSelected(int position, boolean bSelected) {
        // A position outside the list gives null and the next line throws, so callers must pass a
        // valid position.
        PatternItemView.PatternData patternData = getItemAt(position);
        patternData.enabled = bSelected;
        // Only downloaded patterns store the flag, keyed by the pattern's guid; other sources keep
        // it in memory only.
        if (patternData.sourceType != SourceType.DOWNLOAD) {
            return;
        }
        YMKPrimitiveData.PatternData data = PanelDataCenter.getPattern(patternData.imagePath);
        if (data != null) {
            PanelDataCenter.setPatternFlag(data.getGuid(), bSelected);
        }
    }

    public long getItemId(int position) {
        // Rows have no stable ids; every position reports 0.
        return 0;
    }
}
