/*
 * Shows one page of gifts in a grid and sends the gift the user picks for the current live stream.
 * The gift ids and live id come from the fragment arguments, and the gifts are resolved through
 * GiftCache. A server call then supplies how many free gifts remain, which decides which cells are
 * greyed out and which sends are refused. Tapping a cell selects it, and tapping the same cell
 * again or a send button sends one unit of it. Each send changes counts before the request and
 * undoes them if the request fails. Successful sends are batched by PendingGift into one chat
 * message after a countdown.
 */
package daltarex.pages.live.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import daltarex.R;
import daltarex.DaltaRex;
import ycl.daltarex.model.Gift;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.GiftNetwork;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.pages.live.MessageDispatcher;
import ycl.daltarex.store.GiftCache;
import daltarex.dialogs.SimpleMessageDialog;

public class GiftPanelFragment extends AudienceAwareFragment {

    /**
     * Replaced by loadGiftItems before setupViews runs; the adapter and RemainLimits keep a
     * reference to whichever list is current when they are built.
     */
    private List<Gift.GiftItem> giftItems = new ArrayList<>();
    private long liveId = 0L;
    private GridView gridView;
    private View rootView;
    private TextView countDownText;
    private View burstSendContainer;
    private View sendButton;
    private View earnMoreView;
    private boolean giftsLoaded;
    /**
     * Starts with empty lists, so isFreeLimited and hasRemain both return false until the static
     * live info arrives.
     */
    private RemainLimits remainLimits = new RemainLimits(new ArrayList<Live.GetStaticLiveInfoResponse.RemainGift>(), new ArrayList<Gift.GiftItem>());
    private SimpleMessageDialog insufficientDialog;
    private Activity activity;
    private GiftAdapter adapter;
    /**
     * The gift selected last. It stays null until the first grid tap, so the send buttons do
     * nothing before then.
     */
    private PendingGift pendingGift;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.daltarex_gift_gridview, container, false);
        gridView = (GridView) view.findViewById(R.id.gridView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        if (activity != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Gift items and live id must be set before setupViews, because the adapter is
                // built from giftItems and the static info request uses liveId; without arguments
                // no views are wired at all.
                loadGiftItems(bundle.getLongArray("GiftPanelGIFT_ITEM_ID_LIST"));
                setLiveId(bundle.getLong("GiftPanelLIVE_ID"));
                setupViews();
            }
        }
    }

    private void loadGiftItems(long... giftIds) {
        // A null or empty array leaves giftItems as it was, which is the empty initial list on
        // first use.
        if (giftIds == null || giftIds.length <= 0) {
            return;
        }
        List<Gift.GiftItem> items = new ArrayList<>();
        for (long id : giftIds) {
            items.add(GiftCache.getInstance().getGift(id));
        }
        this.giftItems = items;
    }

    private void setLiveId(long id) {
        this.liveId = id;
    }

    private void setupViews() {

        // The send buttons, countdown and balance are looked up in the activity's layout, not in
        // this fragment's own view; without gift_root_view the grid gets no adapter or click
        // listener.
        if (activity.findViewById(R.id.gift_root_view)==null) {
            return;
        }

        rootView = activity.findViewById(R.id.gift_root_view);

        burstSendContainer = rootView.findViewById(R.id.burst_send_container);
        View burstSendButton = rootView.findViewById(R.id.burst_send);
        sendButton = rootView.findViewById(R.id.send_btn);
        // Both the send button and the burst button send one more unit of the selected gift.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPendingGift();
            }
        });

        earnMoreView = rootView.findViewById(R.id.gift_bottombar_earn_more);
        countDownText = (TextView) rootView.findViewById(R.id.text_count_down);

        burstSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPendingGift();
            }
        });
        adapter = new GiftAdapter(activity, giftItems);
        if (gridView != null) {
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    onGiftItemClick((GridView) adapterView, view, pos, l);
                }
            });
        }

        // On a non-null response, giftsLoaded is set and the limits are rebuilt from the server's
        // remaining counts, then the grid is redrawn so exhausted free gifts turn grey; a null
        // response leaves free gifts blocked.
        NetworkLive.getStaticLiveInfo(liveId).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                handleResponse((Live.GetStaticLiveInfoResponse) result);
            }

            protected void handleResponse(final Live.GetStaticLiveInfoResponse res) {
                if (res != null) {
                    giftsLoaded = true;
                    remainLimits = new RemainLimits(res.remainGifts, giftItems);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void onGiftItemClick(GridView gridView, View view, int i, long l) {
        // A second tap on the highlighted cell sends at once. A tap on another cell only selects
        // it, replacing pendingGift with a fresh one whose counts start at zero; for example,
        // tapping cell 2, then cell 2 again, then cell 5 sends gift 2 once and selects gift 5.
        if (adapter.selectedPosition == i) {
            sendGift(pendingGift);
        } else {
            pendingGift = new PendingGift(giftItems.get(i));
            sendButton.setEnabled(true);
            adapter.setSelectedPosition(i);
        }
    }

    public void sendPendingGift() {
        sendGift(pendingGift);
    }

    private void sendGift(PendingGift gift) {
        if (gift == null) {
            return;
        }
        // A send is refused in two cases: a zero-cost gift while the live info has not loaded, or
        // a free-limited gift with no remaining units. Both callers pass pendingGift, so the
        // message shows the limit of the gift being sent.
        if (((!giftsLoaded) && (gift.gift.cost != null && gift.gift.cost == 0))
                || (gift.gift.id != null && remainLimits.isFreeLimited(gift.gift.id)
                && !remainLimits.hasRemain(gift.gift.id))) {
            audienceListener.showMessage(DaltaRex.getAppContext().getString(R.string.daltarex_free_gift_exceed_limit, pendingGift.gift.limit));
            return;
        }
        // The counts change before the request and onFailure reverses both. count is cumulative
        // within a batch: three quick sends request counts 1, 2 and 3 until flushPending resets
        // it.
        gift.increaseCount();
        remainLimits.decrementRemain(gift.gift.id);
        final ListenableFuture<Gift.SendGiftResponse> future = requestSendGift(gift.gift.id, gift.count);
        FutureUtils.attach(future, new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                handleSendResponse((Gift.SendGiftResponse) result);
            }

            public void handleSendResponse(final Gift.SendGiftResponse response) {
                // A missing response or balance goes through the same rollback as a network
                // failure.
                if (response == null || response.remain == null) {
                    onFailure(new Throwable("coin is not enough"));
                    return;
                }
                // addPending restarts the batch countdown, and the dispatcher receives the gift id
                // and the number of successful sends so far.
                gift.addPending();
                MessageDispatcher.getInstance().sendGift(String.valueOf(gift.gift.id), gift.pendingCount);
                updateDiamondCount(response.remain);
                // The grid is redrawn only when this send used the last free unit, so the cell
                // turns grey.
                if (remainLimits.isFreeLimited(gift.gift.id)
                        && !remainLimits.hasRemain(gift.gift.id)) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                gift.decreaseCount();
                remainLimits.incrementRemain(gift.gift.id);
                // The balance is read back from the diamond_count text, and the dialog is shown
                // only when the gift costs more than that. Other failures roll back silently.
                final long diamond = Long.parseLong(String.valueOf(((TextView) rootView.findViewById(R.id.diamond_count)).getText()));
                if (gift.gift.cost != null && diamond < gift.gift.cost) {
                    showInsufficientDialog();
                }
            }
        });
    }

    /**
     * Each call makes a new cached thread pool. The callable blocks on the network promise's get()
     * on a pool thread, so the returned future completes when the server answers.
     */
    private ListenableFuture<Gift.SendGiftResponse> requestSendGift(final long giftId, final long count) {
        ListeningExecutorService executorService = MoreExecutors.listeningDecorator(
                Executors.newCachedThreadPool());
        return executorService.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return sendGiftRequest();
            }

            public Gift.SendGiftResponse sendGiftRequest() throws Exception {
                return (Gift.SendGiftResponse) GiftNetwork.sendGift(DaltaRex.getAccount().getToken(), giftId, liveId, count)
                        .then(new PromisedTask<Gift.SendGiftResponse, Void, Gift.SendGiftResponse>() {
                            @Override
                            protected void onError(final int code) {
                                // The base handling runs first; code 420 is also reported to the
                                // audience listener as a denied "live_gift" request.
                                super.onError(code);
                                if (code == 420) {
                                    audienceListener.onRequestDenied("live_gift");
                                }
                            }

                            @Override
                            protected Gift.SendGiftResponse run(final Gift.SendGiftResponse res) {
                                return res;
                            }
                        }).get();
            }
        });
    }

    /**
     * View changes are posted to the UI thread. A negative balance shows the earn-more view in
     * place of the send button, and nothing happens once the fragment has no activity.
     */
    private void updateDiamondCount(final long diamondCount) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) rootView.findViewById(R.id.diamond_count)).setText(String.valueOf(diamondCount));
                if (earnMoreView != null) {
                    earnMoreView.setVisibility(diamondCount < 0 ? View.VISIBLE : View.GONE);
                }
                if (sendButton != null) {
                    sendButton.setVisibility(diamondCount < 0 ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * The dialog is built on first use and reused after that; a later call only shows it again if
     * it is not already showing. The first button has no listener, and the second opens earn
     * points.
     */
    private void showInsufficientDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (insufficientDialog == null) {
                    SimpleMessageDialog.ButtonConfig confirmBtnConfig = new SimpleMessageDialog.ButtonConfig(
                            DaltaRex.getAppContext().getString(R.string.daltarex_cancel), null, true, SimpleMessageDialog.ButtonConfig.colorTextC);
                    SimpleMessageDialog.ButtonConfig cancelBtnConfig = new SimpleMessageDialog.ButtonConfig(
                            DaltaRex.getAppContext().getString(R.string.daltarex_earn_points),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    audienceListener.openEarnPoints();
                                }
                            }, true, SimpleMessageDialog.ButtonConfig.colorTextB);
                    insufficientDialog = new SimpleMessageDialog.Builder(getActivity(), false)
                            .setLayout(SimpleMessageDialog.LayoutType.LAYOUT_TYPE_VERTICAL_BUTTON)
                            .setFirstButton(confirmBtnConfig)
                            .setSecondButton(cancelBtnConfig)
                            .setMessage(DaltaRex.getAppContext().getString(R.string.daltarex_error_insufficient_balance), SimpleMessageDialog.ButtonConfig.colorTextA)
                            .build();
                    insufficientDialog.show();
                } else {
                    if (!insufficientDialog.isShowing()) {
                        insufficientDialog.show();
                    }
                }
            }
        });
    }

    /**
     * True once any cell has been selected, because pendingGift is never cleared back to null.
     */
    boolean hasPendingGift() {
        return pendingGift != null;
    }

    class GiftAdapter extends BaseAdapter {

        /**
         * -1 means no cell is highlighted.
         */
        private int selectedPosition = -1;
        private Context context;
        private final LayoutInflater inflater;
        private final List<Gift.GiftItem> gifts;

        GiftAdapter(Context context, List<Gift.GiftItem> gifts) {
            this.context = context;
            this.gifts = gifts;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return gifts.size();
        }

        @Override
        public Object getItem(int position) {
            return getGift(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the positions, not gift ids.
            return position;
        }

        public Gift.GiftItem getGift(int position) {
            return gifts.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.daltarex_view_item_gift, parent, false);
                holder = new ViewHolder();
                holder.giftImage = (ImageView) convertView.findViewById(R.id.gift_image);
                holder.pointText = (TextView) convertView.findViewById(R.id.gift_point);
                holder.pointIcon = (ImageView) convertView.findViewById(R.id.gift_point_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The activated state makes the selector background show the highlighted cell.
            convertView.setActivated(position == selectedPosition);
            convertView.setBackground(DisplayUtils.getDrawable(R.drawable.daltarex_image_selector_gift));

            Gift.GiftItem gift = gifts.get(position);
            // Image and price are rebound only when the recycled holder shows a different gift id,
            // so rebinding the same gift skips reloading its image.
            if (gift != null && gift.id != null && !gift.id.equals(holder.giftId)) {
                // A cost that Defaults.orZero turns into 0 shows the free label and hides the
                // point icon.
                boolean isFree = Defaults.orZero(gift.cost) == 0;
                if (gift.images != null) {
                    holder.giftImage.setImageURI(Uri.parse(gift.images.store));
                }
                holder.pointText.setText(isFree ? getString(R.string.daltarex_gift_free) : String.valueOf(gift.cost));
                holder.pointIcon.setVisibility(isFree ? View.GONE : View.VISIBLE);

                holder.giftId = gift.id;
            }
            // The same availability test as sendGift picks the colours. Available gifts, and null
            // entries, get the emphasis colour with no filter. Unavailable gifts are tinted with
            // the button background colour through an SRC_IN filter on both images.
            if (gift == null || !((!giftsLoaded) && (gift.cost != null && gift.cost == 0))
                    && !(gift.id != null && remainLimits.isFreeLimited(gift.id) && !remainLimits.hasRemain(gift.id))) {
                int emphasize = DaltaRex.getAppContext().getResources().getColor(R.color.daltarex_text_style_l);
                holder.pointText.setTextColor(emphasize);
                holder.giftImage.setColorFilter(0);
                holder.pointIcon.setColorFilter(0);
            } else {
                int color = DaltaRex.getAppContext().getResources().getColor(R.color.daltarex_button_background);
                holder.pointText.setTextColor(color);
                PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
                holder.giftImage.setColorFilter(filter);
                holder.pointIcon.setColorFilter(filter);
            }

            return convertView;
        }

        /**
         * Redraws every cell so that only the new position is activated.
         */
        public void setSelectedPosition(int id) {
            selectedPosition = id;
            notifyDataSetChanged();
        }

        class ViewHolder {
            private ImageView giftImage;
            private TextView pointText;
            private ImageView pointIcon;
            /**
             * Records which gift is bound, so getView can skip rebinding it.
             */
            private long giftId;
        }
    }

    // Batches repeated sends of one gift; a summary message is sent once the countdown runs out.
    private class PendingGift {
        final Gift.GiftItem gift;
        private long count;
        private long pendingCount;
        /**
         * The countdown is in milliseconds and drops 100 per tick; each successful send resets it
         * to 3000.
         */
        private long countdownMillis = 3000L;
        /**
         * Created on the thread that builds the PendingGift, which is the grid click thread, so
         * the countdown ticks run there even when addPending is called from a network callback.
         */
        private final Handler handler = new Handler();
        private final Runnable countdownTask = new Runnable() {
            @Override
            public void run() {
                // From 3000 the label shows 30, 29, and so on down to 0. The next tick finds -100,
                // stops and flushes, about 3.1 seconds after the last successful send.
                if (countdownMillis < 0) {
                    handler.removeCallbacks(this);
                    flushPending();
                } else {
                    countDownText.setText(String.valueOf(countdownMillis / 100));
                    handler.postDelayed(countdownTask, 100L);
                }
                countdownMillis = countdownMillis - 100;
            }
        };

        PendingGift(Gift.GiftItem giftItem) {
            this.gift = giftItem;
        }

        synchronized void increaseCount() {
            count += 1L;
        }

        synchronized void decreaseCount() {
            count -= 1L;
        }

        /**
         * Removing the queued tick before posting a new one keeps only one countdown running, so a
         * burst of sends is flushed only after it pauses.
         */
        synchronized void addPending() {
            countdownMillis = 3000L;
            handler.removeCallbacks(countdownTask);
            pendingCount += 1L;
            handler.post(countdownTask);
        }

        /**
         * Nothing is sent if no send succeeded. Otherwise the message reads "sent N" followed by
         * the plural name when N is more than 1, and both counts return to zero so the next
         * request starts at 1.
         */
        synchronized void flushPending() {
            Log.d("GiftGridFragment", "flush gift:" + gift.singularName + ", count:" + pendingCount);
            if (pendingCount <= 0) {
                return;
            }
            MessageDispatcher.getInstance().sendGiftMessage(
                    new StringBuilder().append(String.format(Locale.US, "sent %d ", pendingCount))
                    .append(pendingCount > 1 ? gift.pluralName : gift.singularName).toString());
            pendingCount = 0;
            count = 0;
        }
    }

    /**
     * Pairs the server's remaining free counts with the gift items that hold each gift's limit and
     * cost. Every lookup is a linear scan by id that stops at the first match. The remain values
     * are changed in place on the response objects.
     */
    private static class RemainLimits {
        private final List<Live.GetStaticLiveInfoResponse.RemainGift> remainGifts;
        private final List<Gift.GiftItem> giftItems;

        RemainLimits(final List<Live.GetStaticLiveInfoResponse.RemainGift> remainGifts, final List<Gift.GiftItem> giftItems) {
            this.remainGifts = remainGifts;
            this.giftItems = giftItems;
        }

        /**
         * Does nothing for an empty list or an unknown id; with remain 1, one send drops it to 0,
         * after which hasRemain is false and the gift is blocked.
         */
        void decrementRemain(final long giftId) {
            if (CollectionUtils.isEmpty(remainGifts)) {
                return;
            }
            for (Live.GetStaticLiveInfoResponse.RemainGift remainGift : remainGifts) {
                if (remainGift.id == giftId) {
                    remainGift.remain--;
                    return;
                }
            }
        }

        void incrementRemain(final long giftId) {
            if (CollectionUtils.isEmpty(remainGifts)) {
                return;
            }
            for (Live.GetStaticLiveInfoResponse.RemainGift remainGift : remainGifts) {
                if (remainGift.id == giftId) {
                    remainGift.remain++;
                    return;
                }
            }
        }

        /**
         * A gift counts as free-limited only if its limit is above zero and its cost is exactly 0;
         * unknown ids and an empty list give false.
         */
        boolean isFreeLimited(final long giftId) {
            if (CollectionUtils.isEmpty(giftItems)) {
                return false;
            }
            for (Gift.GiftItem giftItem : giftItems) {
                if (giftItem.id != null && giftItem.id == giftId) {
                    return giftItem.limit > 0 && giftItem.cost != null && giftItem.cost == 0;
                }
            }
            return false;
        }

        /**
         * An id with no server entry gives false, so a free-limited gift the server did not list
         * is always blocked.
         */
        boolean hasRemain(final long giftId) {
            if (CollectionUtils.isEmpty(remainGifts)) {
                return false;
            }
            for (Live.GetStaticLiveInfoResponse.RemainGift remainGift : remainGifts) {
                if (remainGift.id == giftId) {
                    return remainGift.remain > 0;
                }
            }
            return false;
        }
    }
}
