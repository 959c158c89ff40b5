/*
 * Lists past live streams, one row per item, all using a single row layout. Each row shows the
 * program title, the host's name and avatar, and the start time. The start time arrives as a UTC
 * ISO-style string and is parsed and reformatted for the device's locale. Binding runs the base
 * binding and then the holder's setRightAction for the same item, while the holder's setLeftAction
 * override fills the row's fields.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class LivePastStreamingAdapter extends LiveInfoListAdapter<LiveInfoListAdapter.LiveInfoItem, LiveInfoListAdapter.LiveInfoViewHolder> {
    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern reads
     * date and time separated by a literal T and ending in a literal Z, interpreted as UTC.
     */
    private static final ThreadLocal<SimpleDateFormat> ISO_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(UTC_ZONE);
            return format;
        }
    };

    private static final ThreadLocal<SimpleDateFormat> DISPLAY_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd - HH:mm");
            format.setTimeZone(TimeZone.getDefault());
            return format;
        }
    };

    /**
     * This is the only row kind. Its holder inflates the past streaming layout without attaching
     * it to the parent.
     */
    enum ViewType implements ItemTypeAdapter.ViewHolderFactory<LiveInfoListAdapter.LiveInfoViewHolder> {
        PERFECT_TV {
            @Override
            public LiveInfoViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                final View v = inflater.inflate(R.layout.daltarex_unit_past_streaming_item, parent, false);
                return new PastStreamingHolder(v);
            }
        }
    }

    public LivePastStreamingAdapter(Activity activity) {
        // Every ViewType constant is registered with the base adapter.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public void bindViewHolder(LiveInfoListAdapter.LiveInfoViewHolder holder, int pos) {
        super.bindViewHolder(holder, pos);
        LiveInfoListAdapter.LiveInfoItem item = getItemAt(pos);

        // The base binding runs first, and then the right-hand action is set up for the same item.
        holder.setRightAction(item);
    }

    private static class PastStreamingHolder extends LiveInfoListAdapter.LiveInfoViewHolder {
        /**
         * Field initializers run after super(v) returns, so each of these lookups happens once per
         * holder.
         */
        private final ImageView hostAvatar = (ImageView) findTarget(R.id.host_avatar);
        private final TextView programTitle = (TextView) findTarget(R.id.program_title);
        private final TextView hostName = (TextView) findTarget(R.id.host_name);
        private final TextView programSchedule = (TextView) findTarget(R.id.program_schedule);

        PastStreamingHolder(final View v) {
            super(v);
        }

        @Override
        protected void setLeftAction(LiveInfoListAdapter.LiveInfoItem item) {
            programTitle.setText(item.getResponse().title);
            // A missing host name falls back to the fixed text "Example Live".
            hostName.setText(item.getResponse().hostName == null ? "Example Live" : item.getResponse().hostName);
            if (item.getResponse().hostAvatar != null) {
                hostAvatar.setImageURI(Uri.parse(item.getResponse().hostAvatar));
            } else {
                // Without an avatar URL, the URI is cleared and the default mugshot drawable is
                // shown instead.
                hostAvatar.setImageURI(null);
                hostAvatar.setImageResource(R.drawable.bc_avatar_mugshot);
            }
            try {
                // The start time is shown as abbreviated month, day and time without the year, in
                // the device's time zone and locale.
                Date startDate = ISO_DATE_FORMAT.get().parse(item.getResponse().startTime);
                programSchedule.setText(
                        DateUtils.formatDateTime(PfCommon.getContext(), startDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR));
            } catch (ParseException e) {
                // An unparsable start time is logged, and the schedule text is left as the row had
                // it.
                Log.e("LivePastStreamingAdapter", "", e);
            }
        }
    }
}
