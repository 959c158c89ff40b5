/*
 * Fills a list of brand events a page at a time. onCreateView builds the list, makes the adapter
 * and starts the first load. The adapter's loadRemotePage waits on the server's listBrandEvent for
 * each page, bindItem fills each row as it is shown, and onItemClick logs the tap and opens the
 * event. The static eventType is read both when the adapter is made and on every page load, so a
 * change to it between those calls makes them disagree.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PfPagingArrayAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.adapter.SimpleViewHolder;
import com.torletro.beautycircle.controller.clflurry.FreeSampleListLog;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.Date;

import w.PfImageView;

/**
 * The list of the brand events of one type (eventType; "event": the free samples), a row each:
 * its picture, whether it is upcoming, on or over, and how many samples it gives. A tap opens the
 * event.
 */
public class DefaultEventListFragment extends PageableListViewFragment {
    /** The type of the events listed; static, so it applies to every list of this kind. */
    public static String eventType = "event";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        initListView(inflater, view, null, R.layout.bc_view_footer);
        // The adapter takes listView, so it can only be made after initListView has run.
        adapter = new EventListAdapter(getActivity(), listView, new AdapterCallback());
        showEmptyView(view, R.string.bc_free_sample_empty, true);
        // Starts the first page load; the rows appear when it arrives.
        adapter.refresh();
        return view;
    }

    public static class EventViewHolder extends SimpleViewHolder {
        final PfImageView image;
        final TextView status;
        final TextView quantity;

        public EventViewHolder(View view) {
            super(view);
            image = (PfImageView) view.findViewById(R.id.bc_event_item_image);
            status = (TextView) view.findViewById(R.id.bc_event_item_status);
            quantity = (TextView) view.findViewById(R.id.bc_event_item_quantity);
        }
    }

    static class EventListAdapter extends PfPagingArrayAdapter<Event.BrandEvent, EventViewHolder> {
        private final Activity activity;

        EventListAdapter(Activity activity, ViewGroup listView, PostListListener listener) {
            // Pages hold 20 events. The name passed here is the class name, an underscore and
            // eventType, for example "..._event" for the default type.
            super(activity, listView, R.layout.bc_view_item_brand_event, 20, EventListAdapter.class.getName() + "_" + eventType,
                    listener, false);
            this.activity = activity;
        }

        @Override
        protected RecyclerView.LayoutManager createLayoutManager() {
            return new LinearLayoutManager(context);
        }

        @Override
        protected NetworkCommon.PageResult<Event.BrandEvent> loadRemotePage(int offset, int pageSize, boolean forceRefresh) {
            try {
                // get() waits for the request to finish. An interruption or a task error is
                // logged, and the page comes back as null.
                return NetworkEvent.listBrandEvent(eventType, offset, pageSize).get();
            } catch (InterruptedException | PromisedTask.TaskError e) {
                Log.e(e);
                return null;
            }
        }

        @Override
        protected void bindItem(Event.BrandEvent item, int position, EventViewHolder holder) {
            holder.image.setImageURI(item.imageUrl);
            // The status is worked out against the time at which the row is bound, so a row bound
            // again later can show a newer status.
            int status = item.getEventStatus(new Date());
            // Any status other than upcoming or ongoing shows as expired.
            holder.status.setText(status == Event.BrandEvent.EVENT_UPCOMING ? R.string.bc_free_sample_upcoming
                    : status == Event.BrandEvent.EVENT_ONGOING ? R.string.bc_free_sample_ongoing : R.string.bc_free_sample_expired);
            // A null quantity is shown as 0.
            holder.quantity.setText(resources.getString(R.string.bc_free_sample_quantity, item.quantity != null ? item.quantity : 0));
        }

        @Override
        protected void onItemClick(Event.BrandEvent item) {
            // The click is logged before the event page opens, with the event id as text.
            new FreeSampleListLog("click", String.valueOf(item.id));
            Intents.openEventPage(activity, item.id, item.locale, false, "FreeSampleList", null, String.valueOf(item.id), item.eventType);
        }
    }
}
