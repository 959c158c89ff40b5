/*
 * Plain holder whose package-visible fields group related views, a horizontal grid, its sticker
 * adapter, a ViewPager and a page listener.
 */
package com.torletro.you.sticker;

import android.support.v4.view.ViewPager;
import android.view.View;

import w.HorizontalGridView;

class StickerViewHolder {
    View container;
    View tabView;
    View pagerView;
    HorizontalGridView gridView;
    StickerAdapter stickerAdapter;
    ViewPager.OnPageChangeListener pageChangeListener;
    ViewPager pager;
}
