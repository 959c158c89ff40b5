/*
 * Supplies the shared row-binding steps for adapters that list chat groups. A subclass's bindGroup
 * calls these helpers on a recycled row. Most of them look up their own child view and skip it
 * when the layout lacks it, so different row layouts can share them. The clock icon span is built
 * once in the constructor and reused for every time label. setMainDescMaxWidth measures the
 * member-count text, so bindMemberCount has to run before it.
 */
package com.torletro.you.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.you.chat.ChatConnector;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.utility.JsonUtils;
import com.torletro.you.utility.StringUtils2;
import com.pf.common.utility.DisplayUtils;

import java.util.Date;
import java.util.List;

public abstract class BaseGroupAdapter extends ArrayAdapter<Group> {

    /**
     * Drawn over the first character of each time label; built by createTimeIconSpan.
     */
    private DynamicDrawableSpan timeIconSpan = null;

    public BaseGroupAdapter(final Context context, final int resource, final List<Group> list) {
        super(context, resource, list);
        createTimeIconSpan();
    }

    private void createTimeIconSpan() {
        // 80% of 16sp in pixels, so it follows the font scale; at 2.0 px per sp that is 0.8 × 32 =
        // 25.6, truncated to 25.
        int iconSize = (int)(0.8 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getContext().getResources().getDisplayMetrics()));
        timeIconSpan = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BASELINE) {
            @Override
            public Drawable getDrawable() {
                Drawable drawable = DisplayUtils.getDrawable(R.drawable.bc_issue_comment_time);
                // The span takes its size from the drawable's bounds, so they must be set.
                drawable.setBounds(0, 0, iconSize, iconSize);
                return drawable;
            }
        };
    }

    /**
     * Dual groups and groups whose hasSingleAvatar is true show the single avatar; all others hide
     * it and show avatars 1 and 2. A URL that is null, empty or the text "null" falls back to the
     * default picture. groupType must not be null.
     */
    protected void bindAvatars(final View view, final Group group) {
        ImageView avatarImage = (ImageView) view.findViewById(R.id.bc_notification_avatar);
        ImageView avatar1Image = (ImageView) view.findViewById(R.id.bc_notification_group_avatar_1);
        ImageView avatar2Image = (ImageView) view.findViewById(R.id.bc_notification_group_avatar_2);
        final boolean isSingleAvatar = group.groupType.equals("Dual") || group.hasSingleAvatar() ? true : false;
        final String avatar1 = group.avatarUrl1;
        final String avatar2 = group.avatarUrl2;
        final String avatar = group.avatar;
        if (avatarImage != null) {
            final int avatarImageVisible = (isSingleAvatar) ? View.VISIBLE : View.GONE;
            avatarImage.setVisibility(avatarImageVisible);
            if (avatarImageVisible == View.VISIBLE) {
                if (avatar != null && !avatar.isEmpty() && !avatar.equals("null")) {
                    avatarImage.setImageURI(Uri.parse(avatar));
                } else {
                    avatarImage.setImageResource(R.drawable.u_pic_default);
                }
            }
        }
        if (avatar1Image != null) {
            final int avatar1ImageVisible = (isSingleAvatar) ? View.GONE : View.VISIBLE;
            avatar1Image.setVisibility(avatar1ImageVisible);
            if (avatar1ImageVisible == View.VISIBLE) {
                if (avatar1 != null && !avatar1.isEmpty() && !avatar1.equals("null")) {
                    avatar1Image.setImageURI(Uri.parse(avatar1));
                } else {
                    avatar1Image.setImageResource(R.drawable.u_pic_default);
                }
            }
        }
        if (avatar2Image != null) {
            final int avatar2ImageVisible = (isSingleAvatar) ? View.GONE : View.VISIBLE;
            avatar2Image.setVisibility(avatar2ImageVisible);
            if (avatar2ImageVisible == View.VISIBLE) {
                if (avatar2 != null && !avatar2.isEmpty() && !avatar2.equals("null")) {
                    avatar2Image.setImageURI(Uri.parse(avatar2));
                } else {
                    avatar2Image.setImageResource(R.drawable.u_pic_default);
                }
            }
        }
    }


    /**
     * A null or empty display name shows the empty-room text.
     */
    protected void bindMainDesc(final View view, final Group group) {
        TextView mainDescText = (TextView) view.findViewById(R.id.bc_notification_main_desc);
        if (mainDescText != null) {
            if (group.displayName != null && !group.displayName.isEmpty()) {
                mainDescText.setText(group.displayName);
            } else {
                mainDescText.setText(R.string.u_group_empty_room);
            }
        }
    }

    /**
     * The context must be an Activity and both text views must exist in the row, since neither is
     * checked.
     */
    protected void setMainDescMaxWidth(final View view, int reservedWidth) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        TextView mainDescText = (TextView) view.findViewById(R.id.bc_notification_main_desc);
        TextView memberNumberText = (TextView) view.findViewById(R.id.bc_notification_member_number);

        int memberLength = (int) memberNumberText.getPaint().measureText(memberNumberText.getText().toString());
        int descLeft = getContext().getResources().getDimensionPixelSize(R.dimen.t10dp) + getContext().getResources().getDimensionPixelSize(R.dimen.t50dp) + getContext().getResources().getDimensionPixelSize(R.dimen.t12dp);
        int descRight = getContext().getResources().getDimensionPixelSize(R.dimen.t12dp) + getContext().getResources().getDimensionPixelSize(R.dimen.t5dp);
        // Screen width minus the fixed margins, the member text and the caller's reservation; e.g.
        // 1080 px wide, margins of 216 and 51 px, member text of 40 px and 225 reserved leave 548
        // px.
        int descMaxWidth = displayMetrics.widthPixels - descLeft - memberLength - descRight - reservedWidth;
        mainDescText.setMaxWidth(descMaxWidth);
    }

    /**
     * Empty text when there is no last message, when shouldHideTime is true or when the time field
     * is empty.
     */
    protected void bindMainTime(final View view, final Group group) {
        TextView timeText = (TextView) view.findViewById(R.id.bc_notification_main_time);
        if (timeText != null) {
            if (group.lastMessage != null) {
                String messageTimeStr = JsonUtils.getValue(group.lastMessage, "time");
                Long timeStamp;
                if (JsonUtils.shouldHideTime(group.lastMessage) || messageTimeStr.isEmpty()) {
                    timeText.setText("");
                } else {
                    // Read as milliseconds since the epoch; a non-numeric value makes Long.valueOf
                    // throw.
                    timeStamp = Long.valueOf(messageTimeStr);
                    // The first of the two spaces is covered by the icon span (range 0 to 1), and
                    // the second separates the icon from the date.
                    SpannableString spanString = new SpannableString(
                            "  " + StringUtils2.formatDate(new Date(timeStamp)));
                    spanString.setSpan(timeIconSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    timeText.setText(spanString);
                }
            } else {
                timeText.setText("");
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the dot's space when there is nothing unread.
     */
    protected void bindUnreadDot(final View view, final Group group) {
        View unreadDot = view.findViewById(R.id.bc_unread_dot);
        if (unreadDot != null) {
            final int unreadGroupCount = ChatConnector.getInstance().getUnreadCount(group.chatId);
            unreadDot.setVisibility((unreadGroupCount == 0) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Only Circle groups get a count, e.g. 12 members gives "(12)"; others are cleared, which also
     * resets a recycled row.
     */
    protected void bindMemberCount(final View view, final Group group) {
        TextView memberNumberText = (TextView) view.findViewById(R.id.bc_notification_member_number);
        if (memberNumberText != null) {
            if (group.groupType.equals("Circle")) {
                memberNumberText.setText("(" + group.memberCount + ")");
            } else {
                memberNumberText.setText("");
            }
        }
    }

    /**
     * Fills one row from a group; the subclasses call it from getView.
     */
    protected abstract void bindGroup(final Group group, final View view);
}
