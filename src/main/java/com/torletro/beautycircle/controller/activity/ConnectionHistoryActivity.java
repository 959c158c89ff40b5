/*
 * Shows a list of recorded HTTP requests, held in a static list that other code fills through
 * setItems and setLaunchTime before this screen opens. onCreate sorts that list, picks a launch
 * time when none was set, and binds the same list to an ArrayAdapter that builds each row from one
 * HttpLogEntry. The top bar's right button opens a popup menu whose choices re-sort the list in
 * place and then refresh the adapter, so rows always follow the current sortMode and
 * sortDirection. Tapping a row, its left panel or its query button opens the URI, copies it, or
 * shows its query parameters in a dialog.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.pf.common.utility.HttpLogEntry;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.UrlParams;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ConnectionHistoryActivity extends BaseActivity
{
    /**
     * Shared by every instance of this screen and used directly as the adapter's backing list, so
     * sorting it reorders the rows; onCreate reads its size, so setItems must have been called
     * first or a NullPointerException follows.
     */
    private static ArrayList<HttpLogEntry> items;
    /**
     * Start point for the "launch: +N ms" offsets; zero means unset, and onCreate then takes the
     * first entry's start time.
     */
    private static long launchTime = 0L;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    /**
     * 0 request start time, 1 end time (start + connect + streaming), 2 URI length, 3 content
     * length, 4 connect time, 5 path; any other value falls back to start time.
     */
    private int sortMode = 0;
    /**
     * Either 1 (ascending) or -1 (descending); every comparator result and the row numbering
     * depend on its sign.
     */
    private int sortDirection = 1;
    private ArrayAdapter<HttpLogEntry> adapter;

    /**
     * Copies the given entries into a new list, so later changes to the caller's list do not reach
     * this screen, though the entries themselves are shared.
     */
    public static void setItems(ArrayList<HttpLogEntry> log) {
        items = new ArrayList<HttpLogEntry>();
        items.addAll(log);
    }

    public static void setLaunchTime(long launchTime) {
        ConnectionHistoryActivity.launchTime = launchTime;
    }

    /**
     * Sorts items in place and records the mode, so the Ascending toggle can re-sort by it later;
     * callers must call notifyDataSetChanged afterwards to redraw.
     */
    private void sortBy(final int mode) {
        Collections.sort(items, new Comparator() {
            public int compare(Object o1, Object o2) {
                return (compareItems((HttpLogEntry)o1, (HttpLogEntry) o2));
            }

            public int compareItems(HttpLogEntry a, HttpLogEntry b) {

                switch (mode) {
                    case 1:
                        // Compares end times; for example start 100, connect 20 and streaming 30
                        // give 150, which sorts before an entry ending at 160.
                        return (int ) ((a.startTime + a.connectMs + a.streamingMs) - b.startTime - b.connectMs - b.streamingMs) * sortDirection;
                    case 2:
                        // Compares the length of the whole URI string, not its path, which is the
                        // same number the row shows as "Bytes" in mode 2.
                        return (a.uri.toString().length() - b.uri.toString().length()) * sortDirection;
                    case 3:
                        return (int ) (a.contentLength - b.contentLength) * sortDirection;
                    case 4:
                        return (int ) (a.connectMs - b.connectMs) * sortDirection;
                    case 5:

                        // When a has no URI or path the result is -1, and when only b lacks one it
                        // is 1; these results ignore sortDirection.
                        if (a.uri != null && a.uri.getPath() != null) {
                            if (b.uri != null && b.uri.getPath() != null) {
                                if (a.uri.getPath().length() == b.uri.getPath().length()) {
                                    // Equal path lengths fall through to URI equality: identical
                                    // URIs are ordered by start time, different ones by URI
                                    // comparison.
                                    if (a.uri.equals(b.uri)) {
                                        // sort by time if two URI were same
                                        return (int) ((a.startTime - b.startTime) * sortDirection);
                                    } else {
                                        // sort by characters
                                        return (a.uri.compareTo(b.uri) * sortDirection);
                                    }
                                } else {
                                    // sort by length
                                    return (a.uri.getPath().length() - b.uri.getPath().length()) * sortDirection;
                                }
                            } else {
                                return 1;
                            }
                        } else {
                            return -1;
                        }
                }
                // Mode 0 and any unlisted mode order by request start time.
                return (int )(a.startTime - b.startTime) * sortDirection;
            }

        });
        sortMode = mode;
    }

    /**
     * Builds a fresh popup each time, so the Ascending check mark shows the direction in effect
     * when the menu opens.
     */
    public void ShowMoreOption(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();

        // Each sort entry sorts, refreshes the rows, and puts the chosen sort in the top bar
        // title, in that order, so the title and rows match the list.
        menu.add("Request Time").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ConnectionHistoryActivity.this.sortBy(0);
                ConnectionHistoryActivity.this.adapter.notifyDataSetChanged();
                ConnectionHistoryActivity.this.setTopBarTitle("Sort by Request Time");
                return true;
            }
        });

        menu.add("Response Time").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ConnectionHistoryActivity.this.sortBy(1);
                ConnectionHistoryActivity.this.adapter.notifyDataSetChanged();
                ConnectionHistoryActivity.this.setTopBarTitle("Sort by Response Time");
                return true;
            }
        });

        menu.add("Request Size").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ConnectionHistoryActivity.this.sortBy(2);
                ConnectionHistoryActivity.this.adapter.notifyDataSetChanged();
                ConnectionHistoryActivity.this.setTopBarTitle("Sort by Request Size");
                return true;
            }
        });

        menu.add("Response Size").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ConnectionHistoryActivity.this.sortBy(3);
                ConnectionHistoryActivity.this.adapter.notifyDataSetChanged();
                ConnectionHistoryActivity.this.setTopBarTitle("Sort by Response Size");
                return true;
            }
        });

        menu.add("Response Duration").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ConnectionHistoryActivity.this.sortBy(4);
                ConnectionHistoryActivity.this.adapter.notifyDataSetChanged();
                ConnectionHistoryActivity.this.setTopBarTitle("Sort by Response Duration");
                return true;
            }
        });

        menu.add("Path Name").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                ConnectionHistoryActivity.this.sortBy(5);
                ConnectionHistoryActivity.this.adapter.notifyDataSetChanged();
                ConnectionHistoryActivity.this.setTopBarTitle("Sort by Path Name");
                return true;
            }
        });

        // Flipping the sign and re-sorting by the stored sortMode reverses the order; the title is
        // left as it is because the sort key has not changed.
        menu.add("Ascending").setCheckable(true).setChecked(sortDirection > 0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                sortDirection *= -1;
                ConnectionHistoryActivity.this.sortBy(sortMode);
                ConnectionHistoryActivity.this.adapter.notifyDataSetChanged();
                return true;
            }
        });

        popup.show();
    }

    /**
     * The top bar's right button opens the sort menu.
     */
    @Override
    public void onRightBtnClick(View v) { ShowMoreOption(v); }

    /**
     * Shared by every row's query button; each button carries its own entry as the view tag, so
     * one listener serves all rows.
     */
    private final View.OnClickListener launchByWebListener = new View.OnClickListener() {
        public void onClick(View v) {
            final HttpLogEntry item = (HttpLogEntry)v.getTag();
            if (item != null && item.uri != null) {
                Map<String,String> params = null;
                try {
                    // Parsing failures are only printed, leaving params null so the dialog still
                    // shows the path with no parameter lines.
                    params = UrlParams.parse(new URL(item.uri.toString()));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionHistoryActivity.this, AlertDialog.THEME_HOLO_DARK);
                // Built as HTML and passed through Html.fromHtml: the path in bold, then each
                // parameter on its own line in small text.
                String message = "<br><b>"+item.uri.getPath()+"</b><br><small>";
                if (params != null) {
                    // Copying into a TreeMap lists the parameters in alphabetical key order, e.g.
                    // "b=2&a=1" shows a before b.
                    for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
                        String v2 = entry.getValue();
                        // Null and empty values get visible placeholders so they are not confused
                        // with each other or with a missing key.
                        if (v2 == null) {
                            message = message + String.format("<br>%s = <font color=\"#00ff00\">&lt;null&gt;</font>", entry.getKey());
                        } else if (v2.length() == 0) {
                            message = message + String.format("<br>%s = <font color=\"#00ff00\">&lt;empty&gt;</font>", entry.getKey());
                        } else {
                            message = message + String.format("<br>%s = <font color=\"#00ff00\">%s</font>", entry.getKey(), String.valueOf(v2));
                        }
                    }
                }
                message += "</small>";

                builder.setMessage(Html.fromHtml(message));

                // Holds the full URI, query included, for the Copy button, while the message shows
                // only the path and parsed parameters.
                final String link = item.uri.toString();
                builder.setPositiveButton("Ok", null);
                builder.setNegativeButton("Copy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager)ConnectionHistoryActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, link) );
                        Toasts.showText("Copy Link to Clipboard: " + link);
                    }
                });
                builder.show();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.bc_activity_connection_history);
        // Turns off a BaseActivity flag before the top bar is set up.
        defaultBehaviorEnabled = false;
        setTopBarTitle("Sort by Request Time");
        getTopBar().setButtons(-469762048,
                TopBarFragment.ButtonStyle.DEFAULT,
                0, 0);

        // Sorts with the defaults (mode 0, ascending) so items.get(0) below is the earliest
        // request when the launch time is derived.
        sortBy(sortMode);
        // without a recorded launch time, measure from the first logged request
        if (launchTime == 0 && items.size() > 0) {
            HttpLogEntry last = items.get(0);
            if (last != null){
                launchTime = last.startTime;
            }
        }

        final ListView listView = (ListView)findViewById(R.id.bc_log_browser_list_view);

        // The adapter wraps the same static list that sortBy reorders, which is why
        // notifyDataSetChanged alone shows a new order.
        adapter = new ArrayAdapter<HttpLogEntry>(ConnectionHistoryActivity.this, R.layout.bc_view_item_connection, items) {
            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so each field below is set or hidden every time instead of
                // relying on the state left by an earlier row.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.bc_view_item_connection, new LinearLayout(getContext()));
                }

                final HttpLogEntry item = getItem(position);
                if (item != null) {
                    final TextView Number = (TextView) convertView.findViewById(R.id.connection_number);
                    if (Number != null) {
                        // Numbers follow request order in either direction: with ten rows
                        // descending, the top row reads #10; an asterisk marks entries that had
                        // retries.
                        if (sortDirection > 0) {
                            Number.setText("#" + (position + 1) + (item.retries != 0 ? "*" : ""));
                        } else {
                            Number.setText("#" + (items.size() - position) + (item.retries != 0 ? "*" : ""));
                        }
                    }
                    View panel = convertView.findViewById(R.id.connection_item);
                    // Host prefixes pick the row color: hosts beginning with "live-" get the blue
                    // background, those beginning with "app" the yellow one, and all others white.
                    if (panel != null && item.uri.getHost() != null) {
                        if (item.uri.getHost().startsWith("live-")) {
                            panel.setBackgroundResource(R.drawable.bc_general_radius_lite_blue_background_no_border);
                        } else if (item.uri.getHost().startsWith("app")) {
                            panel.setBackgroundResource(R.drawable.bc_general_radius_lite_yellow_background_no_border);
                        } else {
                            panel.setBackgroundResource(R.drawable.bc_general_radius_white_background_no_border);
                        }
                    }

                    TextView Path = (TextView) convertView.findViewById(R.id.connection_path);
                    if (Path != null) {
                        Path.setText(item.uri.getPath());
                    }
                    TextView Uri = (TextView) convertView.findViewById(R.id.connection_uri);
                    if (Uri != null) {
                        Uri.setText(item.uri.toString());
                    }
                    TextView Info = (TextView) convertView.findViewById(R.id.connection_info);
                    if (Info != null) {
                        if (item.category != null) {
                            // For example retries 2, category "GET", a 120-character URI, 4,096
                            // content bytes and no name give "[2] GET, 120 -> 4096 Bytes, n/a".
                            String strInfo = (item.retries != 0 ? "[" + item.retries + "] " : "") + item.category + ", " + item.uri.toString().length() + " -> " + item.contentLength + " Bytes, "+ (item.name != null ? item.name : "n/a");
                            Info.setVisibility(View.VISIBLE);
                            Info.setText(strInfo);
                        } else {
                            Info.setVisibility(View.GONE);
                        }
                    }
                    TextView Date = (TextView) convertView.findViewById(R.id.connection_date);
                    if (Date != null) {
                        // A zero start time hides the date line, since the entry has no recorded
                        // start.
                        if (item.startTime != 0) {
                            String postFix = "";
                            Date date = new Date(item.startTime);
                            Date.setVisibility(View.VISIBLE);
                            // Offsets are shown only for ascending request-time order, where the
                            // row above is the previous request; e.g. launchTime 1000, previous
                            // start 1500 and this start 1700 show "+700 ms (+200 ms)".
                            if (sortDirection > 0 && sortMode == 0) {
                                long prevTime = launchTime;
                                // The first row has no predecessor, so both offsets are measured
                                // from launchTime and come out equal.
                                if (position > 0) {
                                    HttpLogEntry prevItem = getItem(position-1);
                                    if (prevItem != null) {
                                        prevTime = prevItem.startTime;
                                    }
                                }
                                postFix = String.format(Locale.US, ", launch: +%,d ms (+%,d ms) ", item.startTime - launchTime, item.startTime - prevTime);
                            }
                            Date.setText(DATE_FORMAT.format(date) + postFix);
                        } else {
                            Date.setVisibility(View.GONE);
                        }
                    }

                    TextView TimeStamp = (TextView) convertView.findViewById(R.id.connection_time_stamp);
                    if (TimeStamp != null) {
                        TimeStamp.setText(String.format(Locale.US, "connect (%,d ms) + stream (%,d ms) = resp.(%,d ms)", item.connectMs, item.streamingMs, item.connectMs+item.streamingMs));
                    }

                    View Cache = convertView.findViewById(R.id.cache_info);
                    if (Cache != null) {
                        // The badge appears only for the two cache names; the first uses the cache
                        // background and the second the post background.
                        if (item.name != null && (item.name.equals("CACHE 200") || item.name.equals("CONDITIONAL_CACHE 304"))) {
                            Cache.setVisibility(View.VISIBLE);
                            if (item.name.equals("CACHE 200")) {
                                Cache.setBackgroundResource(R.drawable.bc_general_radius_connect_cache_background);
                            } else {
                                Cache.setBackgroundResource(R.drawable.bc_general_radius_connect_post_background);
                            }
                        } else {
                            Cache.setVisibility(View.GONE);
                        }
                    }

                    TextView Response = (TextView) convertView.findViewById(R.id.connection_response);
                    if (Response != null) {
                        Response.setVisibility(View.VISIBLE);
                        // A non-zero bufferSize is treated as an error code: the three known
                        // NetTask codes get short labels, others show the raw number, and all use
                        // the fail background.
                        if (item.bufferSize != 0) {
                            if (item.bufferSize == NetTask.ErrorCode.TIMEOUT.getCode()) {
                                Response.setText("TO");
                            } else if (item.bufferSize == NetTask.ErrorCode.BAD_REQUEST.getCode()) {
                                Response.setText("BR");
                            } else if (item.bufferSize == NetTask.ErrorCode.CONNECT_CANCELLED.getCode()) {
                                Response.setText("CC");
                            } else {
                                Response.setText(String.format("%d", item.bufferSize));
                            }
                            Response.setBackgroundResource(R.drawable.bc_general_radius_connect_fail_background);
                        } else if (item.statusCode != 0 || item.streamed){
                            if (item.statusCode == -1) {
                                Response.setText("BAD");
                            } else {
                                Response.setText(String.format(Locale.US, "%d", item.statusCode));
                            }
                            if (item.statusCode == 200) {
                                Response.setBackgroundResource(R.drawable.bc_general_radius_connect_success_background);
                            } else {
                                Response.setBackgroundResource(R.drawable.bc_general_radius_connect_fail_background);
                            }
                        } else {
                            // No error, status or streaming yet means the request has no reply so
                            // far.
                            Response.setText("WAIT");
                            Response.setBackgroundResource(R.drawable.bc_general_radius_connect_wait_background);
                        }
                    }
                    View LeftPanel = convertView.findViewById(R.id.connection_leftpanel);
                    if (LeftPanel != null) {
                        // The entry is stored as the tag so the click handler copies the URI of
                        // the row it is bound to now, even after recycling.
                        LeftPanel.setTag(item);
                        LeftPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HttpLogEntry item = (HttpLogEntry)v.getTag();
                                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText(null, item.uri.toString()) );
                                Toasts.showText("Copy DeepLink to Clipboard: " + item.uri);
                            }
                        });
                    }

                    TextView Duration = (TextView) convertView.findViewById(R.id.connection_duration);
                    if (Duration != null) {
                        // Resets the highlight first, since a recycled view may still carry the
                        // yellow from a previous row.
                        Duration.setBackgroundColor(0);
                        // The duration column follows the sort: URI length for mode 2 (highlighted
                        // above 500), content length for mode 3 (above 1000), otherwise connect
                        // plus streaming time (above 3000 ms).
                        switch (sortMode) {
                            case 2:
                                Duration.setText(String.format(Locale.US, " %,d Bytes ", item.uri.toString().length()));
                                if (item.uri.toString().length() > 500) {
                                    Duration.setBackgroundColor(0xffFFff00);
                                }
                                break;
                            case 3:
                                Duration.setText(String.format(Locale.US, " %,d Bytes ", item.contentLength));
                                if (item.contentLength > 1000) {
                                    Duration.setBackgroundColor(0xffFFff00);
                                }
                                break;
                            default:
                                // A connect time of -1 marks a failed connection, shown as BAD
                                // instead of a negative total.
                                if (item.connectMs == -1) {
                                    Duration.setText("BAD");
                                } else {
                                    long totalTime = item.connectMs + item.streamingMs;
                                    Duration.setText(String.format(Locale.US, " %,d ms ", totalTime));
                                    if (totalTime > 3000) {
                                        Duration.setBackgroundColor(0xffFFff00);
                                    }
                                }
                                break;
                        }
                    }

                    View LaunchByWeb = convertView.findViewById(R.id.launch_by_web);
                    if (LaunchByWeb != null) {
                        LaunchByWeb.setTag(item);
                        LaunchByWeb.setOnClickListener(launchByWebListener);
                    }
                }

                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Scrolls to the last row, which in the default ascending request-time order is the newest
        // request.
        listView.setSelection(listView.getCount()-1);
    }

    /**
     * Opens the tapped entry's URI through Intents.openUri with fixed source labels; it reads
     * item.uri without a null check, unlike the query button.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> listView, final View view, final int position, final long id) {
            HttpLogEntry item = (HttpLogEntry) listView.getItemAtPosition(position);
            Intents.openUri(ConnectionHistoryActivity.this, item.uri, "BeautyCircle", "connection_history");
        }
    };
}
