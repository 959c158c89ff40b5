/*
 * Lists the deep link URIs held in DeepLinkActivity.handledUris, one row per URI, showing its
 * position, its scheme and host, the full URI, and a background colour chosen by scheme. Tapping a
 * row or its left panel copies that URI to the clipboard and shows a toast, while the
 * launch_by_web view reopens the URI through Intents.openUri. The adapter, the left-panel tags and
 * the row click listener all read the same shared list by position, and the list is scrolled to
 * its last entry once built.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.pf.common.utility.Toasts;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity for display deep link history.
 */
public class DeepLinkHistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_history_deeplink);
        setTopBarTitle(R.string.bc_developer_deeplink_history);

        ListView listView = (ListView) findViewById(R.id.bc_log_browser_list_view);
        // Shared static list; rows, left-panel tags and the item click listener all index into
        // this same object.
        final ArrayList<Uri> uris = DeepLinkActivity.handledUris;

        // ArrayAdapter keeps this list itself as its data, so getItem(pos) and uris.get(pos)
        // return the same element.
        ListAdapter adapter = new ArrayAdapter<Uri>(this, R.layout.bc_view_item_connection, uris) {
            @Override
            public View getView(final int pos, View convertView, ViewGroup parent) {
                // Reuses the recycled row when ListView supplies one, so every field below must be
                // set or hidden again for the new position.
                View llv = convertView;
                if (null == llv) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // With a non-null root, inflate attaches the row to that new LinearLayout and
                    // returns the wrapper, so the lookups below search inside it.
                    llv = inflater.inflate(R.layout.bc_view_item_connection, new LinearLayout(getContext()));
                }
                TextView numberView = (TextView) llv.findViewById(R.id.connection_number);
                // pos is zero-based, so the first row reads "#1"; Locale.US keeps the digits in
                // ASCII form.
                numberView.setText(String.format(Locale.US,"#%d", pos + 1));

                final Uri item = getItem(pos);
                TextView pathView = (TextView) llv.findViewById(R.id.connection_path);
                if (null != pathView && null != item) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(item.getScheme());
                    builder.append("://");
                    builder.append(item.getHost());
                    pathView.setText(builder.toString());
                }

                // History entries carry only a URI, so the query, time stamp and date fields of
                // this row layout are hidden.
                TextView queryView = (TextView) llv.findViewById(R.id.connection_info);
                if (null != queryView) {
                    queryView.setVisibility(View.GONE);
                }
                TextView timeStampView = (TextView) llv.findViewById(R.id.connection_time_stamp);
                if (null != timeStampView) {
                    timeStampView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) llv.findViewById(R.id.connection_date);
                if (null != dateView) {
                    dateView.setVisibility(View.GONE);
                }

                TextView uriView = (TextView) llv.findViewById(R.id.connection_uri);
                if (null != uriView && null != item) {
                    uriView.setText(item.toString());
                }
                View statusView = llv.findViewById(R.id.connection_leftpanel);
                if (null != statusView) {
                    // The tag carries the URI into the click listener, which is shared code and
                    // cannot capture pos itself.
                    statusView.setTag(uris.get(pos));
                    statusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Copy to clipboard
                            Uri uri = (Uri) view.getTag();
                            // Resolves through the enclosing activity, since this anonymous
                            // listener has no getSystemService of its own.
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(ClipData.newPlainText(null, uri.toString()));
                            Toasts.showText("Copy DeepLink to Clipboard: " + uri);
                        }
                    });
                }
                View itemView = llv.findViewById(R.id.connection_item);
                if (null != itemView && null != item && null != item.getScheme()) {
                    // ymk gives pink, ycp blue, ycn or ycf yellow and any other scheme white;
                    // every branch sets a background so a recycled row never keeps the previous
                    // colour.
                    if (item.getScheme().equals("ymk")) {
                        itemView.setBackgroundResource(R.drawable.bc_general_radius_lite_pink_background_no_border);
                    } else if (item.getScheme().equals("ycp")) {
                        itemView.setBackgroundResource(R.drawable.bc_general_radius_lite_blue_background_no_border);
                    } else if (item.getScheme().equals("ycn") ||
                            item.getScheme().equals("ycf")) {
                        itemView.setBackgroundResource(R.drawable.bc_general_radius_lite_yellow_background_no_border);
                    } else {
                        itemView.setBackgroundResource(R.drawable.bc_general_radius_white_background_no_border);
                    }
                }
                View openHistoryView = llv.findViewById(R.id.launch_by_web);
                if (openHistoryView != null) {
                    // One listener instance serves every row; the tag tells it which URI to open.
                    openHistoryView.setTag(item);
                    openHistoryView.setOnClickListener(onOpenHistoryClickListener);
                }
                return llv;
            }
        };
        listView.setAdapter(adapter);
        // Whole-row taps copy the URI just as the left panel does.
        listView.setOnItemClickListener(onCopyItemClickListener);
        // Scroll to bottom
        listView.setSelection(listView.getCount() - 1);
    }

    private final View.OnClickListener onOpenHistoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri uri = (Uri) v.getTag();
            // Reopens the stored URI, passing two fixed labels along with it.
            Intents.openUri(DeepLinkHistoryActivity.this, uri, "BeautyCircle", "connection_history");
        }
    };

    private final AdapterView.OnItemClickListener onCopyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Copy to clipboard
            Uri uri = DeepLinkActivity.handledUris.get(position);
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(null, uri.toString()));
            Toasts.showText("Copy DeepLink to Clipboard: " + uri);
        }
    };
}
