/*
 * A ListView of the signed-in user's circles plus one last row that asks to create a circle.
 * loadCircles fetches the circles over the network, drops those whose gAttr is R_ON or NONE, and
 * on a fresh load outside pick mode selects a circle again from ids stored under
 * LastShareInCircleIds, or else selects the first circle. A single selection is kept in
 * selectedCircles, saved again on each change and sent to a CircleEventListener. While the view is
 * attached, a circle refresh event reloads the list. The static helpers also load circle icons and
 * draw letter placeholders for them.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.CircleBasic;
import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.renvivel.model.Model;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import w.PfImageView;

public class CircleList extends ListView {
    /**
     * Callbacks to the host; onLoadFailed gets either a network error code or one of the fixed
     * codes that loadCircles passes.
     */
    public interface CircleEventListener {
        void onLoadFailed(int errorCode);

        void onSelectionChanged(TreeSet<CircleBasic> selectedCircles);

        void onAddCircleClicked();

        void onRefreshRequested();

        void onDismissed();
    }

    /**
     * When true, no row choice is shown, selections are not saved, and a fresh load does not
     * restore the saved selection.
     */
    private boolean pickMode;
    /**
     * Data behind the adapter; the adapter shows one more row after the last circle.
     */
    private ArrayList<CircleBasic> circles = new ArrayList<>();
    private BaseActivity activity;
    /**
     * Ordered by id with null ids first, and two null ids compare equal. setCircleSelected clears
     * the set before adding, so it holds at most one circle.
     */
    private TreeSet<CircleBasic> selectedCircles = new TreeSet<>(new Comparator<CircleBasic>() {
        @Override
        public int compare(CircleBasic o1, CircleBasic o2) {
            if (o1.id == null && o2.id == null)
                return 0;
            if (o1.id == null)
                return -1;
            if (o2.id == null)
                return 1;
            return o1.id.compareTo(o2.id);
        }
    });
    /**
     * In pick mode it only reloads. Otherwise it first saves an empty id list and reloads only
     * when that save is done, so the restore step finds no saved ids and selects the first circle.
     * scrollTo runs at once and does not wait for the reload.
     */
    private RefreshManager.RefreshListener refreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(Bundle args) {
            Log.d("OnNewCircle");
            if (pickMode) {
                loadCircles(true);
            } else {
                selectedCircles.clear();
                saveLastSharedCircleIds(selectedCircles)
                        .then(new PromisedTask.ResultCallback<Void>() {
                            @Override
                            protected void onDone(Void result) {
                                loadCircles(true);
                            }
                        });
            }
            scrollTo(0, 0);
        }
    };
    private CircleEventListener eventListener = null;
    private CircleListAdapter adapter = new CircleListAdapter();

    public CircleList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setAdapter(adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and removed on detach, so the shared refresher stops
        // calling into a detached view.
        RefreshManager.circleRefresher.addListener(refreshListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        RefreshManager.circleRefresher.removeListener(refreshListener);
        super.onDetachedFromWindow();
    }

    public void setPickMode(boolean pickMode) {
        this.pickMode = pickMode;
        // Single choice outside pick mode lets the list keep the checked row that getView turns
        // into the selected look.
        setChoiceMode(pickMode ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_SINGLE);
    }

    public void loadCircles(final boolean cleanup) {
        try {
            // If the context is not a BaseActivity the error is only logged and the earlier value
            // of activity stays, which is null at first, so the busy indicator is skipped.
            activity = (BaseActivity) getContext();
        } catch (Exception e) {
            Log.e();
        }
        final Long accountId = AccountManager.getUserId();
        // With no signed-in user it reports a fixed code and returns before clearing anything or
        // calling the network.
        if (accountId == null) {
            if (eventListener != null) {
                eventListener.onLoadFailed(32769);
            }
            return;
        }

        // A fresh load clears old rows and the selection and tells the list at once. Without
        // cleanup, the new results are added after the circles already there.
        if (cleanup) {
            circles.clear();
            selectedCircles.clear();
            adapter.notifyDataChanged();
        }

        if (activity != null)
            activity.showBusyIndicator();
        NetworkCircle.getCircles(accountId, accountId).then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<CircleBasic>>() {
            @Override
            protected void onDone(NetworkCommon.PageResult<CircleBasic> result) {
                handleResponse(result);
            }

            protected void handleResponse(NetworkCommon.PageResult<CircleBasic> response) {
                // A null response or null results list adds nothing and calls no listener, but the
                // busy indicator is still hidden below.
                if (response != null && response.results != null) {
                    if (!response.results.isEmpty()) {
                        circles.addAll(response.results);

                        // Filter out uninteresting circles
                        Iterator<CircleBasic> iter = circles.iterator();
                        // Runs over the whole list, so circles kept from an earlier load without
                        // cleanup are filtered as well.
                        while (iter.hasNext()) {
                            CircleBasic circle = iter.next();
                            if ("R_ON".equals(circle.gAttr) || "NONE".equals(circle.gAttr)) {
                                iter.remove();
                            }
                        }
                        adapter.notifyDataChanged();
                    }
                    // Runs even when the results were empty; then the circle list is empty and
                    // nothing is selected.
                    if (cleanup && !pickMode) {
                        // Try to re-select last used circles
                        getLastSharedCircleIds().then(new PromisedTask.ResultCallback<ArrayList<Long>>() {
                            @Override
                            protected void onDone(ArrayList<Long> result) {
                                handleSavedIds(result);
                            }

                            protected void handleSavedIds(ArrayList<Long> lastSharedIds) {
                                // Picks the first circle in list order whose id is saved, not the
                                // first saved id. With saved ids [7, 3] and circles with ids 3, 5
                                // and 7, the circle with id 3 is chosen. Only one is selected
                                // because of the break.
                                if (!CollectionUtils.isEmpty(lastSharedIds)) {
                                    for (CircleBasic circle : circles) {
                                        if (lastSharedIds.contains(circle.id)) {
                                            setCircleSelected(circle);
                                            break;
                                        }
                                    }
                                }
                                // Falls back to the first circle when no saved id matched or none
                                // were stored.
                                if (selectedCircles.isEmpty() && !circles.isEmpty()) {
                                    setCircleSelected(circles.get(0));
                                }

                            }
                        });

                    }
                }
                // Hidden once the list is updated, while the restore of saved ids may still be
                // running.
                if (activity != null)
                    activity.hideBusyIndicator();
            }

            @Override
            protected void onCancelled() {
                if (activity != null)
                    activity.hideBusyIndicator();
                if (eventListener != null)
                    eventListener.onLoadFailed(-2147483643);
            }

            @Override
            protected void onError(int errorCode) {
                if (activity != null)
                    activity.hideBusyIndicator();
                if (eventListener != null)
                    eventListener.onLoadFailed(errorCode);
            }
        });
    }

    /**
     * Reads the stored JSON string in a PromisedTask and parses it into a list of Long ids for
     * whoever chains on the returned task.
     */
    public static PromisedTask<?, ?, ArrayList<Long>> getLastSharedCircleIds() {
        return new PromisedTask<Void, Void, ArrayList<Long>>() {
            @Override
            protected ArrayList<Long> run(Void input) {
                BeautyCircleLogger logger = BeautyCircleLogger.getInstance();
                String jsonStr = logger.getString("LastShareInCircleIds", null);
                return Model.listFromJson(Long.class, jsonStr);
            }
        }.execute(null);
    }

    /**
     * Saves the ids of the given circles as a JSON array under the same key read by
     * getLastSharedCircleIds. The set is copied before the task runs, so a later clear by the
     * caller does not change what is written. A null set writes an empty array.
     */
    public static PromisedTask<?, ?, Void> saveLastSharedCircleIds(TreeSet<CircleBasic> selectedCircles) {
        return new PromisedTask<TreeSet<CircleBasic>, Void, Void>() {
            @Override
            protected Void run(TreeSet<CircleBasic> input) {
                BeautyCircleLogger logger = BeautyCircleLogger.getInstance();

                ArrayList<Long> ids = new ArrayList<>();
                if (input != null) {
                    for (CircleBasic circle : input) {
                        ids.add(circle.id);
                    }
                }
                logger.putString("LastShareInCircleIds", Model.listToJsonArray(ids).toString());
                return null;
            }
        }.execute(selectedCircles != null ? new TreeSet<CircleBasic>(selectedCircles) : null);
    }

    /**
     * If set successfully, it will
     * - Set this circle check on circle list, and disable other circles.
     * - Call eventListener.onSelectionChanged if eventListener exists
     *
     * @param circle Circle info to be set
     */
    private void setCircleSelected(CircleBasic circle) {
        // A null circle, as from a row with no tag, changes nothing.
        if (circle == null) {
            return;
        }
        // Row 0 is checked first and then the matching circle's row; under single choice the later
        // call takes the place of the earlier one.
        setItemChecked(0, true);
        // Try to trigger selection change manually.
        for (int cid = 0; cid < circles.size(); ++cid) {
            if (circles.get(cid).id == circle.id) {
                setItemChecked(cid, true);
                break;
            }
        }
        selectedCircles.clear();
        selectedCircles.add(circle);
        // Outside pick mode each selection is saved at once, so the next fresh load can restore
        // it.
        if (!pickMode)
            saveLastSharedCircleIds(selectedCircles);
        if (eventListener != null) {
            // The listener gets this view's own set, the same one that later selections and
            // reloads clear.
            eventListener.onSelectionChanged(selectedCircles);
        }
    }

    // Circle icon load policy:
    // a. no icon URL => generated placeholder
    // b. URL "null"  => transparent background
    // c. other URL   => load from network, fall back to the generated placeholder on failure
    protected static final int[] palette = {
            0xFF7FC789, 0xFF93C2CC, 0xFFC4A8A4, 0xFFCFB4D5,
            0xFFDEC092, 0xFFF2A9BB, 0xFFFEC576, 0xFFFFA59B
    };

    /**
     * Draws an 80×80 bitmap holding a filled circle of radius 40 with the label's first character,
     * upper-cased, centered at x 40 on baseline 53. The color is palette[char % 8]: "beauty" gives
     * 'B' (66), 66 % 8 = 2, so palette[2]. A null or empty label draws a space, 32 % 8 = 0, so
     * palette[0].
     */
    private static Bitmap createPlaceholderBitmap(String label) {
        final int w = 80;
        final int h = 80;
        final int r = 40;
        final int textSize = 40;
        final int baseY = 53;
        char ch = (label != null && label.length() > 0) ? label.toUpperCase(Locale.US).charAt(0) : ' ';
        int color = palette[ch % palette.length];
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);

        // Clears to full transparency so the corners outside the circle stay see-through.
        c.drawARGB(0, 0, 0, 0);
        p.setColor(color);
        c.drawCircle(r, r, r, p);

        p.setColor(0xffffffff); // white color
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(textSize);
        c.drawText(Character.toString(ch), 0, 1, r, baseY, p);
        return bitmap;
    }

    public static void loadImage(final PfImageView imageView, final Uri uri, final String placeholderText) {
        // Clearing the loading listener stops one left over from an earlier URL load on this view
        // from replacing the image set here.
        if (uri == null) {
            imageView.setImageLoadingListener(null);
            imageView.setImageBitmap(createPlaceholderBitmap(placeholderText));
        } else if (uri.toString().equals("null")) {
            imageView.setImageLoadingListener(null);
            imageView.setImageResource(R.color.transparent_background);
        } else {
            imageView.setImageURI(uri);
            imageView.setImageLoadingListener(new PfImageView.LoadingListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // On failure the listener is removed and a placeholder is shown; in developer
                    // mode the URI is logged and the placeholder shows "!" so failed loads stand
                    // out.
                    imageView.setImageLoadingListener(null);
                    if (DeveloperUtils.isDeveloperMode()) {
                        Log.e(uri);
                        imageView.setImageBitmap(createPlaceholderBitmap("!"));
                    } else {
                        imageView.setImageBitmap(createPlaceholderBitmap(placeholderText));
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            });
        }
    }

    /**
     * A circle with no icon URL gets a placeholder made once and stored on the circle, so later
     * rows use it again. A URL load is posted to the view's queue and runs only if the view's
     * context is an Activity that passes HangupFilters; otherwise the image is left as it is.
     */
    public static void loadCircleIcon(final PfImageView imageView, final CircleBasic circle) {
        if (circle.iconUrl == null) {
            if (circle.iconBmp == null) {
                circle.iconBmp = createPlaceholderBitmap(circle.circleName);
            }
            imageView.setImageLoadingListener(null);
            imageView.setImageBitmap(circle.iconBmp);
        } else {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    Context context = imageView.getContext();
                    Activity activity = (context instanceof Activity) ? (Activity) context : null;
                    if (activity != null && HangupFilters.forActivity(activity).pass()) {
                        imageView.setImageLoadingListener(new PfImageView.LoadingListener() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                imageView.setImageLoadingListener(null);
                                if (DeveloperUtils.isDeveloperMode()) {
                                    Log.e(circle.iconUrl);
                                    circle.iconBmp = createPlaceholderBitmap("!");
                                } else {
                                    circle.iconBmp = createPlaceholderBitmap(circle.circleName);
                                }
                                // Setting iconUrl to null after a failure sends later calls for
                                // this circle down the placeholder branch without trying the
                                // network again.
                                circle.iconUrl = null;
                                imageView.setImageBitmap(circle.iconBmp);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        });
                        imageView.setImageURI(circle.iconUrl);
                    }
                }
            });
        }
    }

    /**
     * A ListAdapter written by hand with its own observer set; after each change to circles,
     * notifyDataChanged must be called or the list keeps showing old rows.
     */
    protected class CircleListAdapter implements ListAdapter {
        private HashSet<DataSetObserver> observers = new HashSet<>();

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Changes to the observer set and the notify loop synchronize on the set itself, so
            // registering during a notify waits instead of changing the set mid-loop.
            synchronized (observers) {
                observers.add(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            synchronized (observers) {
                observers.remove(observer);
            }
        }

        public void notifyDataChanged() {
            synchronized (observers) {
                for (DataSetObserver o : observers) {
                    o.onChanged();
                }
            }
        }

        @Override
        public int getCount() {
            // Extra item, add a circle
            return circles.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The extra last row has no item; with 3 circles, position 3 returns null here and -1
            // from getItemId.
            if (position < circles.size())
                return circles.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            if (position < circles.size())
                return Defaults.orZero(circles.get(position).id);
            return -1L;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.bc_view_item_category_list, parent, false);
            }
            // A recycled view may have been hidden by the error branch below, so it is shown again
            // first; the selected look follows the list's checked state for this position.
            convertView.setVisibility(View.VISIBLE);
            convertView.setSelected(isItemChecked(position));
            final PfImageView imageView = (PfImageView) convertView.findViewById(R.id.sharein_category_icon);
            final TextView textView = (TextView) convertView.findViewById(R.id.sharein_category_text);

            // Every branch sets the tag and click listener again because all rows share one view
            // type and a view can be reused across circle rows and the create row.
            if (position == circles.size()) {
                // Extra item
                convertView.setTag(null);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (eventListener != null) {
                            eventListener.onAddCircleClicked();
                        }
                    }
                });
                imageView.setImageResource(R.drawable.bc_icon_tags_add);
                textView.setText(R.string.bc_me_create_circle);
            } else {
                // Positions past the create row log an error and return an empty hidden row.
                final CircleBasic circle = ((position < circles.size()) ? circles.get(position) : null);
                if (circle == null) {
                    Log.e("No circle at position(", position, "), circle list size(", circles.size(), ")");
                    convertView.setVisibility(GONE);
                    convertView.setTag(null);
                    convertView.setOnClickListener(null);
                    return convertView;
                }
                // The tag holds the circle so the click handler reads it from the view that was
                // tapped rather than from the position.
                convertView.setTag(circle);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCircleSelected((CircleBasic) v.getTag());
                    }
                });

                // Update circle icon
                loadCircleIcon(imageView, circle);

                // Update circle description
                textView.setText(circle.circleName);
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // One type means circle rows and the create row reuse each other's views.
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // Never true, because the count always includes the create row.
            return getCount() == 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Only one listener is kept; setting a new one replaces the old, and null stops all callbacks.
     */
    public void setEventListener(CircleEventListener listener) {
        eventListener = listener;
    }
}
