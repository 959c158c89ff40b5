/*
 * Adapts a list of sticker pages to a ViewPager. Each page supplies its own prebuilt view, which
 * instantiateItem attaches to the pager and fills with sticker images or, for a pack that is not
 * downloaded, with the pack's name, image and tagged download controls. The page list is shared
 * and mutable: replacePage splices new pages in and calls notifyDataSetChanged. Because
 * getItemPosition reports every item as gone, the pager then rebuilds all pages. highlightSticker
 * and clearBordersExcept walk a page's grandchildren through ChildIterator to set or clear the
 * selection border.
 */
package com.torletro.you.sticker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.utility.LoadImageUtils;

import java.util.List;

public class StickerPagerAdapter extends PagerAdapter {

    /**
     * Backing list, changed in place by clear, insertPages and removePage; an index in it is the
     * pager position.
     */
    private List<StickerPage> pages;
    private boolean allowDownload;

    private Activity activity;

    public StickerPagerAdapter(Activity activity, List<StickerPage> pages, boolean allowDownload) {
        this.pages = pages;
        this.allowDownload = allowDownload;
        this.activity = activity;
    }

    public boolean getAllowDownload() {
        return allowDownload;
    }

    public void clear() {
        pages.clear();
    }

    public StickerPage getPage(int position) {
        return pages.get(position);
    }

    /**
     * Scans the whole list and counts pages whose matches returns true for the given page; an
     * empty adapter gives 0.
     */
    public int countMatching(StickerPage page) {
        int count = 0;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).matches(page)) {
                count++;
            }
        }

        return count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so removing it undoes that
        // method's addView.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        StickerPage page = getPage(position);
        StickerPackObj sp = page.getStickerPack();
        View layout = page.getView();
        if (layout instanceof ViewGroup) {
            ViewGroup layoutGroup = (ViewGroup) layout;
            // A page's view may still be attached from an earlier instantiation, and adding a view
            // that already has a parent throws IllegalStateException, so it is added only when it
            // has no parent.
            if (layoutGroup.getParent() == null) {
                container.addView(layoutGroup);
            }
            if (page.getId().equals("-999") || sp.isDownloaded()) {
                // The "-999" page or a downloaded pack: load each sticker image.
                ChildIterator iterator = new ChildIterator(layoutGroup);
                while (iterator.hasNext()) {
                    View view = iterator.next();
                    if (view != null && view.getTag() instanceof StickerObj) {
                        StickerObj sticker = (StickerObj) view.getTag();
                        ImageView imageView = (ImageView) view;
                        LoadImageUtils.loadStickerImage(activity, sticker, true, imageView, false);
                    }
                }
            } else {
                ImageView downloadPackImageView = (ImageView) layoutGroup.findViewById(R.id.downloadPackImageView);
                TextView downloadPackNameView = (TextView) layoutGroup.findViewById(R.id.downloadPackNameView);
                ProgressBar progressBar = (ProgressBar) layoutGroup.findViewById(R.id.downloadStickerProgress);
                TextView errorText = (TextView) layoutGroup.findViewById(R.id.errorText);
                Button downloadPackButton = (Button) layoutGroup.findViewById(R.id.btnDownload);

                LoadImageUtils.loadPackImage(activity, sp, downloadPackImageView, false, true);
                downloadPackNameView.setText(sp.getName());
                // Each tag carries the pack id so the progress bar, button and warning of
                // different packs differ; pack 42 gives progressBar_42.
                progressBar.setTag("progressBar_" + sp.getPackId());
                downloadPackButton.setTag("downloadBtn_" + sp.getPackId());
                downloadPackButton.setTag("downloadBtn_" + sp.getPackId());
                errorText.setTag("downloadFailWarning_" + sp.getPackId());
            }
            return layoutGroup;
        } else {
            // Non-group views are detached first so addView does not fail when an old parent still
            // holds them.
            detachFromParent(layout);
            container.addView(layout);
            return layout;
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public StickerPage getPageItem(int position) {
        return pages.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    public void highlightSticker(int pagePos, StickerObj sticker) {
        if (!(getPage(pagePos).getView() instanceof ViewGroup)) {
            return;
        }
        ViewGroup targetGroup = (ViewGroup) getPage(pagePos).getView();
        ChildIterator iterator = new ChildIterator(targetGroup);
        while (iterator.hasNext()) {
            View view = iterator.next();
            // Tags are compared by reference, so only the very StickerObj instance stored on a
            // cell gets the border, and every other cell loses its background.
            if (view.getTag() == sticker) {
                int selectColor = R.drawable.u_bg_border_sticker_preview;
                view.setBackgroundResource(selectColor);
            } else {
                clearBackground(view);
            }
        }
    }

    /**
     * Unlike highlightSticker, leaves the given sticker's background as it is and clears only the
     * rest; pages without a sticker grid, and views whose first child is not a group, are skipped.
     */
    public void clearBordersExcept(int pagePos, StickerObj sticker) {
        if (!(getPage(pagePos).getView() instanceof ViewGroup)) {
            return;
        }

        StickerPackObj sp = getPage(pagePos).getStickerPack();
        // Only the "-999" page and downloaded packs are filled with sticker cells in
        // instantiateItem; other pages show the download layout instead.
        if (!getPage(pagePos).getId().equals("-999") && !sp.isDownloaded()) {
            return;
        }

        ViewGroup targetGroup = (ViewGroup) getPage(pagePos).getView();

        // Can not do the border logic because of unsupported view structure
        if (!ChildIterator.hasNestedGroups(targetGroup)) {
            return;
        }

        ChildIterator iterator = new ChildIterator(targetGroup);
        while (iterator.hasNext()) {
            View view = iterator.next();
            if (view.getTag() == sticker) {
                continue;
            }
            clearBackground(view);
        }
    }

    private void clearBackground(View view) {
        // View.setBackground exists only from API 16 (JELLY_BEAN); older versions fall back to a
        // transparent colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(null);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
        // so replaced pages show up instead of old views.
        return POSITION_NONE;
    }

    public long getPackId(int position) {
        // Page ids are strings; a non-numeric id throws NumberFormatException, while "-999" yields
        // -999.
        return Long.parseLong(pages.get(position).getId());
    }

    /*
     * Iterates over the children of each child group of the root, two levels deep.
     */
    private static class ChildIterator {
        ViewGroup root;
        int currentGroupChildCount;
        ViewGroup currentGroup;
        /**
         * Number of root children, fixed at construction; iteration stops on the last of them.
         */
        final int childCount;
        int groupIndex;
        int childIndex;

        ChildIterator(ViewGroup root) {
            this.root = root;
            childCount = root.getChildCount();
            // With exactly one root child, currentGroup stays null and nothing is yielded; with
            // none, getChildAt returns null, which also leaves it null.
            if (childCount != 1) {
                if (root.getChildAt(groupIndex) instanceof ViewGroup) {
                    currentGroup = (ViewGroup) root.getChildAt(groupIndex);
                } else {
                    currentGroup = null;
                }
                currentGroupChildCount = currentGroup != null ? currentGroup.getChildCount() : 0;
            }
        }

        boolean hasNext() {
            return !isFinished();
        }

        boolean isFinished() {
            // Example: two groups with 3 and 2 children give five views. Group 0 yields three,
            // childIndex 3 then moves to group 1, and after two more views groupIndex+1 equals 2
            // and childIndex reaches 2.
            return currentGroup == null || (childCount == groupIndex + 1 && currentGroupChildCount <= childIndex);
        }

        View next() {
            if (currentGroup == null) {
                return null;
            }
            if (childIndex < currentGroupChildCount) {
                return currentGroup.getChildAt(childIndex++);
            } else {
                childIndex = 0;
                // When the current group is used up, moves to the next root child and returns its
                // first child; getChildAt returns null for an empty group, hence the null check in
                // instantiateItem.
                currentGroup = (ViewGroup) root.getChildAt(++groupIndex);
                currentGroupChildCount = currentGroup.getChildCount();
                return currentGroup.getChildAt(childIndex++);
            }
        }

        public static boolean hasNestedGroups(ViewGroup viewGroup) {
            // Checks only the first child; an empty group gives null and so false.
            return viewGroup.getChildAt(0) instanceof ViewGroup;
        }
    }

    // Utility Functions

    public void detachFromParent(View view) {
        if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public synchronized void replacePage(int page, List<StickerPage> newPages) {
        // Removing and then inserting at the same index puts newPages in the old slot: [A,B,C]
        // with replacePage(1,[X,Y]) becomes [A,X,Y,C].
        removePage(page);
        insertPages(page, newPages);
        notifyDataSetChanged();
    }

    public void insertPages(int index, List<StickerPage> newPages) {
        pages.addAll(index, newPages);
    }

    public void removePage(int index) {
        // Detaches the page's view from its container before the page leaves the list.
        detachFromParent(pages.get(index).getView());
        pages.remove(index);
    }
}
