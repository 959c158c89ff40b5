/*
 * Adds live-info item and view holder types on top of the list adapter, whose constructor only
 * passes the factories on. LiveInfoItem wraps a single live-info response for one row.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.View;

import java.util.List;

import ycl.daltarex.model.Live;

public class LiveInfoListAdapter<ITEM extends ListRecyclerViewAdapter.ListItem, VH extends ItemTypeAdapter.ActionViewHolder>
        extends ListRecyclerViewAdapter<ITEM, VH> {

    public static class LiveInfoItem implements ListRecyclerViewAdapter.ListItem {
        private final Live.GetLiveInfoResponse response;
        public LiveInfoItem(Live.GetLiveInfoResponse response){
            this.response = response;
        }
        public Live.GetLiveInfoResponse getResponse(){
            return response;
        }
    }

    public static abstract class LiveInfoViewHolder extends ItemTypeAdapter.ActionViewHolder {

        protected LiveInfoViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Both actions run the same left-action code, so subclasses implement only setLeftAction.
         */
        public void setRightAction(final LiveInfoItem item) {
            setLeftAction(item);
        }

        protected abstract void setLeftAction(final LiveInfoItem item);
    }

    /**
     * Package-private, so only code in this package can create it.
     */
    LiveInfoListAdapter(Activity context, List<? extends ViewHolderFactory<VH>> factories) {
        super(context, factories);
    }

}
