/*
 * Controls the chat bar of a live room, built on ChatInputView's widgets and keyboard detection.
 * ChatInputView reports keyboard changes and send taps through its hooks. This class shows the bar
 * while the keyboard is up, hides it when the keyboard goes and tells an optional visibility
 * listener about both. On send it hands non-empty text to the MessageDispatcher singleton unless
 * the type button is selected, and then hides the keyboard and clears the field.
 */
package ycl.daltarex.pages.live;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

public class ChatInputController extends ChatInputView {

    private ChatInputMode inputMode = ChatInputMode.DEFAULT;
    private NoOpChatListener listener = NoOpChatListener.DEFAULT;
    private ChatVisibilityListener visibilityListener;
    /**
     * Each instance keeps its own context. getActivity returns the context this controller was
     * constructed with.
     */
    private final WeakReference<Context> contextRef;
    private final LiveRoomInfo liveRoomInfo;

    public ChatInputController(Context context, View rootView, LiveRoomInfo liveRoomInfo, ChatVisibilityListener visibilityListener) {
        super(rootView);
        contextRef = new WeakReference<>(context);
        this.liveRoomInfo = liveRoomInfo;
        this.visibilityListener = visibilityListener;
    }

    public void setVisibilityListener(ChatVisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /**
     * The empty check is on untrimmed text; ChatInputView already disables the send button for
     * whitespace-only input.
     */
    @Override
    protected void onSend() {
        final String sendMessage = getText();
        if (sendMessage.isEmpty()) return;
        dispatchMessage(sendMessage);
        hideKeyboard();
        clearText();
    }

    @Override
    protected void onKeyboardShown() {
        // The shown flag filters the global-layout callbacks, which repeat on every layout pass,
        // so the bar is shown and the listener told only once each time the keyboard appears.
        if (shown) return;
        shown = true;
        // If the bar is already visible, shown is still set but the focus request and the onShown
        // callback are skipped.
        if (isVisible()) return;
        setVisibility(View.VISIBLE);
        requestInputFocus();
        if (visibilityListener != null) visibilityListener.onShown();
    }

    @Override
    protected void onKeyboardHidden() {
        // Mirrors onKeyboardShown with one hide each time the keyboard goes away; INVISIBLE keeps
        // the bar's layout space.
        if (!shown) return;
        shown = false;
        setVisibility(View.INVISIBLE);
        if (visibilityListener != null) {
            visibilityListener.onHidden();
        }
    }

    public void setListener(NoOpChatListener listener) {
        this.listener = listener;
    }

    private void dispatchMessage(String sendMessage) {
        // When the type button is selected, text goes to sendInMode instead of the live room chat.
        if (isTypeSelected()) {
            sendInMode(sendMessage);
        } else {
            MessageDispatcher.getInstance().sendMessage(sendMessage);
        }
    }

    /**
     * The constructor context must be an Activity that is still reachable, since the weak
     * reference yields null once it is collected.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    private Activity getActivity() {
        return (Activity) contextRef.get();
    }

    private void sendInMode(String sendMessage) {

    }

    public interface NoOpChatListener {
        NoOpChatListener DEFAULT = new NoOpChatListener() {
        };
    }

    public interface ChatInputMode {
        ChatInputMode DEFAULT = new ChatInputMode() {
        };
    }

    public interface ChatVisibilityListener {
        ChatVisibilityListener DEFAULT = new ChatVisibilityListener() {

            @Override
            public void onShown() {

            }

            @Override
            public void onHidden() {

            }
        };

        void onShown();

        void onHidden();
    }
}
