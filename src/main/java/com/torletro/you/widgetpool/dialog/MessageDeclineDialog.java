/*
 * A dialog for turning down message requests, with three layouts chosen by Type. DUAL and GROUP
 * show the decline and block buttons with different text, and DECLINE_ALL shows only the
 * decline-all button. Listeners are stored in fields and looked up when a button is clicked, so
 * they can be set after the dialog is built. Each action button closes the dialog first and then
 * runs its listener; cancel only closes it.
 */
package com.torletro.you.widgetpool.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.database.Group;

/**
 * Asks how to turn down a message request: decline it, or decline it and block the sender; or, for
 * the whole pending list, decline all. Each button runs its listener and closes the dialog.
 */
public class MessageDeclineDialog extends Dialog {

    /**
     * DUAL is a one-to-one chat, GROUP is a group chat, and DECLINE_ALL covers the whole pending
     * list.
     */
    public enum Type {
        DUAL,
        GROUP,
        DECLINE_ALL
    }

    private final Type type;
    private View.OnClickListener declineListener;
    private View.OnClickListener blockListener;
    private View.OnClickListener declineAllListener;

    /**
     * requestWindowFeature must come before setContentView; Android rejects window features
     * requested after content has been added.
     */
    public MessageDeclineDialog(Context context, Type type) {
        super(context);
        this.type = type;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.u_dialog_message_decline);
        TextView text = findViewById(R.id.u_decline_message);
        // DECLINE_ALL is checked first and DUAL second, so GROUP gets the last text.
        text.setText(type == Type.DECLINE_ALL ? R.string.u_message_requests_decline_all_text
                : type == Type.DUAL ? R.string.u_message_requests_decline_dual_text : R.string.u_message_requests_decline_group_text);
        findViewById(R.id.u_decline_button).setVisibility(type == Type.DECLINE_ALL ? View.GONE : View.VISIBLE);
        findViewById(R.id.u_block_button).setVisibility(type == Type.DECLINE_ALL ? View.GONE : View.VISIBLE);
        findViewById(R.id.u_decline_all_button).setVisibility(type == Type.DECLINE_ALL ? View.VISIBLE : View.GONE);
        // The lambdas read the listener fields at click time, so a setter called after
        // construction still takes effect.
        findViewById(R.id.u_decline_button).setOnClickListener(v -> run(declineListener, v));
        findViewById(R.id.u_block_button).setOnClickListener(v -> run(blockListener, v));
        findViewById(R.id.u_decline_all_button).setOnClickListener(v -> run(declineAllListener, v));
        findViewById(R.id.u_cancel_button).setOnClickListener(v -> dismiss());
    }

    /**
     * A one-to-one chat's request blocks one person; a group's blocks the group.
     */
    public static Type getType(Group group) {
        // Only the exact text "Dual" gives DUAL; any other value, including null, gives GROUP.
        return "Dual".equals(group.groupType) ? Type.DUAL : Type.GROUP;
    }

    public Type getType() {
        return type;
    }

    public void setDeclineClickListener(View.OnClickListener listener) {
        declineListener = listener;
    }

    public void setBlockClickListener(View.OnClickListener listener) {
        blockListener = listener;
    }

    public void setDeclineAllListener(View.OnClickListener listener) {
        declineAllListener = listener;
    }

    private void run(View.OnClickListener listener, View view) {
        // The dialog is closed before the listener runs, so a listener that opens another dialog
        // is not covered by this one; with a null listener the click only closes the dialog.
        dismiss();
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
