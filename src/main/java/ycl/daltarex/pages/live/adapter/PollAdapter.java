/*
 * Lists live polls in a RecyclerView. Each row shows the title, marks it as selected when the poll
 * has ended, shows a vote label for done polls, and shows a "new" icon until the poll is clicked.
 * Clicked polls are recorded in a static list of keys shared by all instances, so the icon stays
 * hidden when a new adapter is created. A click records the key, rebinds the row, and, when params
 * were set, builds the poll page URL and passes it in an Intent to the listener.
 */
package ycl.daltarex.pages.live.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Locales;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import daltarex.R;
import ycl.daltarex.model.Live;
import daltarex.pages.live.fragment.AudienceFragment;

public class PollAdapter extends RecyclerView.Adapter {
    @NonNull
    private final WeakReference<Activity> activityRef;
    private Long liveId;
    private ArrayList<Live.Poll> polls;
    private PollParams params;
    private AudienceFragment.AudienceListener listener;
    /**
     * These three strings are compared against poll.status.
     */
    private final String pendingStatus = "Pending";
    private final String startedStatus = "Started";
    private final String endedStatus = "Ended";
    /**
     * These four keys name the Intent extras set in the click handler.
     */
    private String redirectUrlKey = "RedirectUrl";
    private String browserModeKey = "BrowserMode";
    private String forceDisableZoomKey = "ForceDisableZoomButton";
    private String positionKey = "Position";
    /**
     * Static, so the list is shared by every PollAdapter and outlives any single adapter; keys are
     * liveId followed by the poll id, for example live 12 and poll 7 give "127".
     */
    private static ArrayList<String> clickedPollKeys = new ArrayList<>();

    public PollAdapter(@NonNull Activity activity, Long liveId) {
        this.activityRef = new WeakReference<>(activity);
        this.liveId = liveId;
    }

    /**
     * Replaces both values by reference without notifying; with params null, a click only marks
     * the poll as seen.
     */
    public void setPolls(ArrayList<Live.Poll> polls, PollParams params) {
        this.polls = polls;
        this.params = params;
    }

    public void setListener(AudienceFragment.AudienceListener listener) {
        this.listener = listener;
    }

    public ArrayList<Live.Poll> getPolls() {
        return polls;
    }

    @Override
    public int getItemCount() {
        // A null or empty polls list both give 0.
        return CollectionUtils.isEmpty((Collection<?>) polls) ? 0 : polls.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PollViewHolder holder = (PollViewHolder) viewHolder;
        bindPoll(holder, position);
    }

    public void bindPoll(PollViewHolder holder, final int position) {
        final Live.Poll poll = polls.get(position);
        final String key = liveId + "" + poll.id;
        // Both branches are needed because holders are reused; otherwise a recycled row could keep
        // the selected state of an ended poll.
        if (endedStatus.equals(poll.status)) {
            holder.contentText.setSelected(true);
        } else {
            holder.contentText.setSelected(false);
        }
        holder.contentText.setText(poll.title);
        final boolean done = Defaults.orFalse(poll.done);
        // The icon needs all three conditions; for example, a Started poll that is already done
        // hides it even if it was never clicked here.
        holder.newIcon.setVisibility(isNewPoll(key) && (!done) && startedStatus.equals(poll.status) ? View.VISIBLE : View.GONE);
        holder.voteText.setVisibility(done ? View.VISIBLE : View.GONE);
        // A new listener is set on every bind, replacing the one captured for the holder's
        // previous poll and position.
        holder.contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first click stores the key and rebinds this row, which hides the new icon;
                // later clicks skip this step.
                if (!clickedPollKeys.contains(key)) {
                    clickedPollKeys.add(key);
                    notifyItemChanged(position);
                }
                if (params != null) {
                    // The poll page address is the base URL plus these five fields, turned into a
                    // string by buildUrl.
                    HttpRequest request = new HttpRequest(params.baseUrl);
                    request.addFormField("liveId", params.liveId);
                    request.addFormField("userId", params.userId);
                    request.addFormField("pollId", poll.id);
                    request.addFormField("ap", params.platform);
                    request.addFormField("deviceLocale", Locales.getDefaultLocaleTag());
                    Intent intent = new Intent();
                    intent.putExtra(redirectUrlKey, request.buildUrl());
                    intent.putExtra(browserModeKey, 4);
                    intent.putExtra(forceDisableZoomKey, true);
                    // The position captured at bind time goes with the Intent.
                    intent.putExtra(positionKey, position);
                    // When no listener is set, the Intent is built but not delivered.
                    if (listener != null) {
                        listener.onLaunchIntent(intent);
                    }
                }
            }
        });
    }

    /**
     * Linear scan over the shared list; returns true when the key has never been clicked.
     */
    private boolean isNewPoll(String key) {
        for (String clickedPollKey : clickedPollKeys) {
            if (key.equals(clickedPollKey)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createPollHolder(viewGroup, i);
    }

    public PollViewHolder createPollHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.daltarex_poll_item_view, parent, false);
        PollViewHolder holder = new PollViewHolder(v);
        holder.newIcon = (ImageView) v.findViewById(R.id.poll_new_icon);
        holder.voteText = (TextView) v.findViewById(R.id.vote_text);
        holder.contentText = (TextView) v.findViewById(R.id.poll_content);
        return holder;
    }

    class PollViewHolder extends RecyclerView.ViewHolder {
        TextView voteText;
        ImageView newIcon;
        TextView contentText;

        private PollViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Setters return this so calls can be chained; bindPoll reads the package-private fields
     * directly.
     */
    public static class PollParams {
        String baseUrl;
        Long liveId;
        Long userId;
        String platform;

        public PollParams setLiveId(Long liveId) {
            this.liveId = liveId;
            return this;
        }

        public PollParams setUserId(Long userId) {
            this.userId = userId;
            return this;
        }

        public PollParams setPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public PollParams setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }
    }
}
