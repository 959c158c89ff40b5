package ycl.daltarex.pages.live;

import android.support.v7.util.DiffUtil;

import java.util.List;

/**
 * Compares the chat rows before and after a change of the translation toggle: rows are the same
 * messages, and a row that needs translation shows other text, so it is bound again.
 */
class LiveFreeTextDiffCallback extends DiffUtil.Callback {

    private final List<LiveFreeTextViewHolder.Message> oldMessages;
    private final List<LiveFreeTextViewHolder.Message> newMessages;

    LiveFreeTextDiffCallback(List<LiveFreeTextViewHolder.Message> oldMessages, List<LiveFreeTextViewHolder.Message> newMessages) {
        this.oldMessages = oldMessages;
        this.newMessages = newMessages;
    }

    @Override
    public int getOldListSize() {
        return oldMessages.size();
    }

    @Override
    public int getNewListSize() {
        return newMessages.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        return oldMessages.get(oldPosition) == newMessages.get(newPosition);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        LiveFreeTextViewHolder.Message message = newMessages.get(newPosition);
        return !(message instanceof LiveFreeTextViewHolder.TextMessage
                && ((LiveFreeTextViewHolder.TextMessage) message).needsTranslation);
    }
}
