/*
 * Drives a live-stream chat panel: a bottom-anchored RecyclerView of chat lines, a button that
 * jumps back to the newest line, and a toggle between original and translated text. Incoming
 * messages go through addMessage into MessageAdapter, which picks a plain or gift row layout from
 * each message's type and binds colored sender and body text. The stickToBottom flag, set by the
 * scroll listener and the jump button, decides whether a new message scrolls the list down or
 * reveals the jump button. Translation state lives in the adapter, and the panel's toggle flips it
 * and relabels itself. Other helpers resize the list or fade the whole chat window in and out.
 */
package ycl.daltarex.pages.live;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.ViewAnimationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import daltarex.R;

public class LiveFreeTextViewHolder {
    /**
     * A weak reference does not keep the Context reachable; it is read only once, in the
     * constructor, to build the layout manager.
     */
    private WeakReference<Context> contextRef;
    private final View chatWindow;
    private final View.OnClickListener clickListener;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MessageAdapter adapter;
    private View scrollToBottomButton;
    private View seeTranslationButton;
    /**
     * True while the newest message is in view. When true, addMessage scrolls to the end; when
     * false, it shows the jump button instead. It starts true so the first messages follow the
     * bottom.
     */
    private boolean stickToBottom = true;
    /**
     * Static, so a typeface set through any instance applies to every NormalTextViewHolder created
     * afterwards; rows already inflated keep their old face.
     */
    private static Typeface typeface;

    public LiveFreeTextViewHolder(Context context, View view, View.OnClickListener onClickListener) {
        this.contextRef = new WeakReference<>(context);
        this.chatWindow = view.findViewById(R.id.chat_window);
        this.clickListener = onClickListener;
        this.recyclerView = view.findViewById(R.id.chat_window_recycler);
        this.layoutManager = new LinearLayoutManager(this.contextRef.get());
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Stacking from the end anchors a short list to the bottom of the window, the way a chat
        // log reads.
        this.layoutManager.setStackFromEnd(true);
        this.adapter = new MessageAdapter(this.clickListener);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        // Adds 2dp above and below every row, so neighbouring rows end up 4dp apart.
        this.recyclerView.addItemDecoration(new LiveFreeTextViewHolder.ItemSpacingDecoration(0, DisplayUtils.getDimensionPixelSize(R.dimen.t2dp), 0, DisplayUtils.getDimensionPixelSize(R.dimen.t2dp)));
        this.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.seeTranslationButton = view.findViewById(R.id.see_translation);
        this.seeTranslationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(adapter == null) {
                    return;
                }

                // The adapter's state, not the button label, decides the direction; the label is
                // then set to name the other choice.
                if(adapter.isTranslationShown()) {
                    adapter.showOriginal();
                    ((TextView)v).setText(v.getResources().getString(R.string.see_translation));
                }
                else {
                    adapter.showTranslation();
                    ((TextView)v).setText(v.getResources().getString(R.string.see_original));
                }
            }
        });
        this.scrollToBottomButton = view.findViewById(R.id.scroll_to_bottom);
        this.centerScrollButton(view);
        this.scrollToBottomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                stickToBottom = true;
                scrollToBottom();
            }
        });
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Resting on the last item turns auto-scroll back on and hides the jump button.
                // Any other position, such as after the user scrolls up, turns auto-scroll off.
                // The button is not shown here; addMessage shows it when a message arrives
                // off-screen.
                if(layoutManager.findLastVisibleItemPosition() == LiveFreeTextViewHolder.this.recyclerView.getAdapter().getItemCount() - 1) {
                    scrollToBottomButton.setVisibility(View.INVISIBLE);
                    stickToBottom = true;
                }
                else {
                    stickToBottom = false;
                }

            }
        });
    }

    /**
     * Centers the jump button on the display width, not its parent's. With a 1080px display and a
     * 200px button, x = 540 - 100 = 440.
     */
    private void centerScrollButton(View view) {
        Point size = new Point();
        ((WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        final int centerX = size.x / 2;
        // Posted because the button may not be measured yet. If its width is still 0, a one-shot
        // layout listener waits for a real width and then removes itself, so later layouts do not
        // move the button again.
        this.scrollToBottomButton.post(new Runnable() {
            public void run() {
                if(scrollToBottomButton.getWidth() <= 0) {
                    scrollToBottomButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            if(scrollToBottomButton.getWidth() > 0) {
                                int x = centerX - scrollToBottomButton.getWidth() / 2;
                                scrollToBottomButton.setX((float)x);
                                scrollToBottomButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                        }
                    });
                }
                else {
                    int x = centerX - scrollToBottomButton.getWidth() / 2;
                    scrollToBottomButton.setX((float)x);
                }

            }
        });
    }

    /**
     * Only rows created after this call pick up the typeface, as NormalTextViewHolder.create reads
     * it at inflation time.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Switches the list to the taller translation height and shows the translate toggle; a later
     * setChatWindowCompact call replaces this height.
     */
    public void expandForTranslation() {
        ViewGroup.LayoutParams layoutParams = this.recyclerView.getLayoutParams();

        layoutParams.height = DisplayUtils.getDimensionPixelSize(R.dimen.daltarex_chat_window_size_with_translation);
        this.recyclerView.setLayoutParams(layoutParams);
        this.seeTranslationButton.setVisibility(View.VISIBLE);
    }

    public void setSeeTranslationVisibility(int visibility) {
        this.seeTranslationButton.setVisibility(visibility);
    }

    /**
     * With immediate false, visibility is set only in onAnimationEnd, so the window keeps its
     * previous visibility state while the fade runs.
     */
    public void setChatWindowVisible(final boolean visible, boolean immediate) {
        if (immediate) {
            setChatWindowVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } else {
            Animation animation = visible ? ViewAnimationUtils.fadeIn() : ViewAnimationUtils.fadeOut();

            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    setChatWindowVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.chatWindow.startAnimation(animation);
        }
    }

    private void setChatWindowVisibility(int visibility) {
        this.chatWindow.setVisibility(visibility);
    }

    public void addMessage(Message message) {
        // Only TextMessage instances are stored; any other message is dropped but still runs the
        // scroll logic below.
        if(message instanceof TextMessage) {
            this.adapter.addMessage(message);
        }

        if(stickToBottom) {
            scrollToBottom();
        }
        else {
            // Posted so the check runs after the list has laid out the new row. If the last row is
            // still off-screen, the jump button appears, and the scroll listener hides it again
            // once the user reaches the end.
            this.recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if(layoutManager.findLastVisibleItemPosition() < recyclerView.getAdapter().getItemCount() - 1) {
                        scrollToBottomButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void clearMessages() {
        this.adapter.clearMessages();
    }

    /**
     * Posting defers the scroll until pending layout is done, so the target position already
     * counts the row just added.
     */
    private void scrollToBottom() {
        if(this.recyclerView == null) {
            return;
        }
        this.recyclerView.post(new Runnable() {
            public void run() {
                // An empty adapter is skipped, since count - 1 would be -1.
                if(adapter.getItemCount() < 1) {
                    return;
                }
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        });
    }

    /**
     * Switches between the small and large heights, then scrolls to the newest row because the
     * resize changes which rows fit.
     */
    public void setChatWindowCompact(boolean compact) {
        ViewGroup.LayoutParams layoutParams = this.recyclerView.getLayoutParams();

        layoutParams.height = DisplayUtils.getDimensionPixelSize(compact ? R.dimen.daltarex_chat_window_size_small : R.dimen.daltarex_chat_window_size_large);
        this.recyclerView.setLayoutParams(layoutParams);
        this.scrollToBottom();
    }

    /**
     * The ordinals double as RecyclerView view-type ids: getItemViewType returns them and
     * onCreateViewHolder indexes values() with them, so both sides stay in step as long as this
     * enum is the only source of type ids.
     */
    public enum ViewType {
        NORMAL_TEXT,
        GIFT_TEXT
    }

    public abstract static class Message {
        public final String sender;

        Message(String sender) {
            this.sender = sender;
        }
    }

    public static class TextMessage extends Message {
        public final String senderId;
        public final String text;
        public final String msgType;
        public final String extra;
        /**
         * The bind methods display these two fields, not text.
         */
        public String originalText;
        public String translatedText;
        /**
         * When false, the normal row shows the original even while the adapter is in translation
         * mode.
         */
        public boolean needsTranslation;

        /**
         * Single-language form: both texts equal the input and no translation is offered.
         */
        public TextMessage(String senderId, String sender, String text, String msgType, String extra) {
            super(sender);
            this.senderId = senderId;
            this.text = text;
            this.msgType = msgType;
            this.extra = extra;
            this.originalText = text;
            this.translatedText = text;
            this.needsTranslation = false;
        }

        public TextMessage(String senderId, String sender, String text, String msgType, String extra, String language, String translatedText) {
            super(sender);
            this.senderId = senderId;
            this.text = text;
            this.msgType = msgType;
            this.extra = extra;
            this.originalText = text;
            this.translatedText = translatedText;

            // Translation is offered unless the tag is "und", exactly "en", or has a primary
            // subtag matching the device language. For example, "zh-TW" on an "en" device gives
            // "zh", which differs, so true. "en-US" is not exactly "en", but its subtag "en"
            // matches that device, so false. A null tag yields true, because extractLanguage
            // returns null and the device language never equals null.
            this.needsTranslation = !"und".equals(language)
                    && !"en".equals(language)
                    && !Locale.getDefault().getLanguage().equals(extractLanguage(language));

        }
    }

    /**
     * Holds the message list and one translation flag shared by all rows. Each row reads the flag
     * at bind time, so flipping it only shows once rows are rebound.
     */
    private static class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Message> messages = new ArrayList<>();
        private boolean translationShown = false;
        private View.OnClickListener clickListener;

        MessageAdapter(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Sets the flag first, then dispatches whatever changes LiveFreeTextDiffCallback reports
         * for the list compared with itself (move detection off). Rows it reports as changed are
         * rebound and read the new flag.
         */
        void showTranslation() {
            this.translationShown = true;
            DiffUtil.calculateDiff(new LiveFreeTextDiffCallback(messages, messages), false).dispatchUpdatesTo(this);
        }

        void showOriginal() {
            this.translationShown = false;
            DiffUtil.calculateDiff(new LiveFreeTextDiffCallback(messages, messages), false).dispatchUpdatesTo(this);
        }

        boolean isTranslationShown() {
            return this.translationShown;
        }

        /**
         * Appends at the end, which is the bottom row with stack-from-end. notifyDataSetChanged
         * makes the list rebind all rows, not only the new one.
         */
        void addMessage(Message message) {
            this.messages.add(message);
            this.notifyDataSetChanged();
        }

        void clearMessages() {
            this.messages.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.messages.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType always comes from getItemViewType as an ordinal, so values()[viewType]
            // stays in range; the default branch only completes the switch.
            ViewType type = ViewType.values()[viewType];

            switch(type) {
                case NORMAL_TEXT:
                    return NormalTextViewHolder.create(parent);
                case GIFT_TEXT:
                    return GiftTextViewHolder.create(parent);
                default:
                    return NormalTextViewHolder.create(parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LiveFreeTextViewHolder.Message message = this.messages.get(position);

            // The instanceof checks guard the casts. The message is stored as the TextView's tag
            // so the one shared click listener can recover which message was tapped.
            if(holder instanceof LiveFreeTextViewHolder.NormalTextViewHolder && message instanceof LiveFreeTextViewHolder.TextMessage) {
                LiveFreeTextViewHolder.TextMessage textMessage = (LiveFreeTextViewHolder.TextMessage)this.messages.get(position);
                LiveFreeTextViewHolder.NormalTextViewHolder normal = (LiveFreeTextViewHolder.NormalTextViewHolder)holder;

                normal.bind(textMessage, this.isTranslationShown());
                if(this.clickListener != null) {
                    normal.textView.setTag(message);
                    normal.textView.setOnClickListener(this.clickListener);
                }
            }
            else if(holder instanceof LiveFreeTextViewHolder.GiftTextViewHolder && message instanceof LiveFreeTextViewHolder.TextMessage) {
                LiveFreeTextViewHolder.GiftTextViewHolder gift = (LiveFreeTextViewHolder.GiftTextViewHolder)holder;

                gift.bind((LiveFreeTextViewHolder.TextMessage)this.messages.get(position));
                if(this.clickListener != null) {
                    gift.textView.setTag(message);
                    gift.textView.setOnClickListener(this.clickListener);
                }
            }

        }

        public int getItemViewType(int position) {
            Message message = this.messages.get(position);
            if(this.messages.get(position) instanceof TextMessage) {
                // Only msgType "giftmsg" selects the gift layout; any other type, including null,
                // and any non-TextMessage get the normal row.
                return "giftmsg".equals(((TextMessage)message).msgType) ? ViewType.GIFT_TEXT.ordinal() : ViewType.NORMAL_TEXT.ordinal();
            }
            else {
                return ViewType.NORMAL_TEXT.ordinal();
            }
        }
    }

    /**
     * Returns the part before the first hyphen: "zh-TW" gives "zh" and "en" gives "en". Null
     * passes through as null.
     */
    private static String extractLanguage(String region) {
        if(region == null) {
            return null;
        }
        String[] parts = region.split("-");

        return parts[0];
    }

    /**
     * Plain chat row: the sender name plus a space in the name color, then the body in the message
     * or translated color.
     */
    public static class NormalTextViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        private NormalTextViewHolder(ViewGroup v, TextView textView) {
            super(v);
            this.textView = textView;
        }

        static NormalTextViewHolder create(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewGroup view = (ViewGroup)inflater.inflate(R.layout.daltarex_message_text_with_container, parent, false);
            TextView textView = view.findViewById(R.id.item_Chat_text);

            // typeface is the outer class's static field; null leaves the layout's own font.
            if(typeface != null) {
                textView.setTypeface(typeface);
            }

            return new NormalTextViewHolder(view, textView);
        }

        public void bind(TextMessage data, boolean useTranslation) {
            String message = data.sender + " ";
            this.textView.setText(colorize(message, this.textView.getResources().getColor(R.color.daltarex_live_user_name_color)));
            // Translated text appears only when the adapter is in translation mode and this
            // message was flagged; otherwise the original is shown even in translation mode.
            if(useTranslation && data.needsTranslation) {
                this.textView.append(colorize(data.translatedText, this.textView.getResources().getColor(R.color.daltarex_live_translated_text_color)));
            }
            else {
                this.textView.append(colorize(data.originalText, this.textView.getResources().getColor(R.color.daltarex_live_user_message_color)));
            }
        }

        /**
         * Null or empty input becomes an empty span, so append always receives a Spannable. The
         * one span covers the whole text, and being exclusive at both ends, it does not spread to
         * characters inserted at its edges.
         */
        private static Spannable colorize(CharSequence sequence, int color) {
            if (TextUtils.isEmpty(sequence)) {
                sequence = "";
            }

            Spannable spannable = new SpannableString(sequence);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);

            spannable.setSpan(foregroundColorSpan, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }
    }

    /**
     * Gift row: the same layout as the normal row but with a rounded gift background. Name and
     * body share the message color, the text is never translated, and the custom typeface is not
     * applied.
     */
    public static class GiftTextViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        private GiftTextViewHolder(View v, TextView textView) {
            super(v);
            this.textView = textView;
        }

        static LiveFreeTextViewHolder.GiftTextViewHolder create(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.daltarex_message_text_with_container, parent, false);
            TextView textView = view.findViewById(R.id.item_Chat_text);

            textView.setBackgroundResource(R.drawable.daltarex_round_bg_gift_text);
            return new LiveFreeTextViewHolder.GiftTextViewHolder(view, textView);
        }

        public void bind(LiveFreeTextViewHolder.TextMessage data) {
            String message = data.sender + " ";

            this.textView.setText(colorize(message, this.textView.getResources().getColor(R.color.daltarex_live_user_message_color)));
            this.textView.append(colorize(data.originalText, this.textView.getResources().getColor(R.color.daltarex_live_user_message_color)));
        }

        private static Spannable colorize(CharSequence sequence, int color) {
            if (TextUtils.isEmpty(sequence)) {
                sequence = "";
            }

            Spannable spannable = new SpannableString(sequence);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);

            spannable.setSpan(foregroundColorSpan, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }
    }

    /**
     * Gives every row the same fixed offsets on all four sides; the view, parent and state are not
     * consulted.
     */
    class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int left;
        private int top;
        private int right;
        private int bottom;

        public ItemSpacingDecoration(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = this.left;
            outRect.top = this.top;
            outRect.right = this.right;
            outRect.bottom = this.bottom;
        }
    }
}
