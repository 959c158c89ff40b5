/*
 * Defines the video wall item wrapper and an abstract view holder for use with the generic list
 * adapter.
 */
package com.torletro.beautycircle.controller.adapter;

import android.view.View;

import ycl.daltarex.model.Live;

public class VideoWallListAdapter<ITEM extends ListRecyclerViewAdapter.ListItem, VH extends ItemTypeAdapter.ActionViewHolder>
        extends ListRecyclerViewAdapter<ITEM, VH> {

    public static class VideoWallItem implements ListRecyclerViewAdapter.ListItem {
        private final Live.VideoWallLiveInfo info;

        public VideoWallItem(Live.VideoWallLiveInfo info){
            this.info = info;
        }
        public Live.VideoWallLiveInfo getInfo(){
            return info;
        }
    }

    public static abstract class VideoWallViewHolder extends ItemTypeAdapter.ActionViewHolder {

        protected VideoWallViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Public entry point that passes the bound position on to the subclass hook.
         */
        public void bindPosition(int position){
            onBindPosition(position);
        }

        protected abstract void onBindPosition(int position);
    }

    /**
     * Passes a null context and null factories to the base class. The base constructor still gives
     * an empty item list.
     */
    protected VideoWallListAdapter() {
        super(null, null);
    }

}
