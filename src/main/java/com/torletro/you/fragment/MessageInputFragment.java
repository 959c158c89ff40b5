package com.torletro.you.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torletro.you.R;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.sticker.StickerObj;
import com.torletro.you.sticker.StickerPackManager;
import com.torletro.you.sticker.StickerPage;
import com.torletro.you.sticker.StickerPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The text bar under a chat, share or forward page. Send hands the listener the action "sendText"
 * with the typed text under "text" and clears the bar. Empty text is handed on only when the
 * argument "enableEmptyInput" is true. Unless the arguments turn them off ("enableSticker",
 * "enableChatPlus"), the sticker button opens the panel of the user's sticker packs, where a tap
 * hands on "sendSticker" with the sticker under "sticker", and the photo button hands on "chatPlus".
 */
public class MessageInputFragment extends Fragment {
    public interface MessageInputListener {
        void onAction(String action, Map<String, Object> inputTextInfo);
    }

    /** Stickers in a row of the panel. */
    private static final int STICKERS_PER_ROW = 4;

    private MessageInputListener listener;
    private EditText inputText;
    private ViewPager stickerPager;
    private FriendsManager stickerClient;

    public void setMessageInputListener(MessageInputListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.u_fragment_message_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        inputText = (EditText) view.findViewById(R.id.u_message_input_text);
        view.findViewById(R.id.u_message_input_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        stickerPager = (ViewPager) view.findViewById(R.id.u_sticker_pager);
        View stickerButton = view.findViewById(R.id.u_message_input_sticker);
        stickerButton.setVisibility(isEnabled("enableSticker") ? View.VISIBLE : View.GONE);
        stickerButton.setOnClickListener(v -> toggleStickers());
        View plusButton = view.findViewById(R.id.u_message_input_plus);
        plusButton.setVisibility(isEnabled("enableChatPlus") ? View.VISIBLE : View.GONE);
        plusButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAction("chatPlus", new HashMap<String, Object>());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (stickerClient != null) {
            stickerClient.release();
        }
    }

    private boolean isEnabled(String argument) {
        return getArguments() == null || getArguments().getBoolean(argument, true);
    }

    private void send() {
        String text = inputText.getText().toString();
        boolean enableEmptyInput = getArguments() != null && getArguments().getBoolean("enableEmptyInput");
        if (listener == null || (text.isEmpty() && !enableEmptyInput)) {
            return;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("text", text);
        listener.onAction("sendText", info);
        inputText.setText("");
    }

    /** Opens the sticker panel (its packs are asked for the first time) or closes it. */
    private void toggleStickers() {
        boolean open = stickerPager.getVisibility() != View.VISIBLE;
        stickerPager.setVisibility(open ? View.VISIBLE : View.GONE);
        if (!open || stickerClient != null) {
            return;
        }
        stickerClient = new FriendsManager(getActivity());
        new StickerPackManager().syncUserPacks(stickerClient, new StickerPackManager.StickerPackListener() {
            @Override
            public void onSuccess(List<StickerPackObj> packs) {
                if (getActivity() != null) {
                    showPacks(packs);
                }
            }

            @Override
            public void onError() {
                if (stickerClient != null) {
                    stickerClient.release();
                    stickerClient = null;
                }
            }
        });
    }

    /** A page per pack whose stickers are at hand: rows of stickers, each tagged with its sticker. */
    private void showPacks(List<StickerPackObj> packs) {
        List<StickerPage> pages = new ArrayList<>();
        for (StickerPackObj pack : packs) {
            if (!pack.isDownloaded()) {
                continue;
            }
            LinearLayout page = new LinearLayout(getActivity());
            page.setOrientation(LinearLayout.VERTICAL);
            LinearLayout row = null;
            for (StickerObj sticker : pack.stickers) {
                if (row == null || row.getChildCount() == STICKERS_PER_ROW) {
                    row = new LinearLayout(getActivity());
                    page.addView(row);
                }
                ImageView view = new ImageView(getActivity());
                view.setTag(sticker);
                view.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.t50dp));
                view.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.t50dp));
                view.setOnClickListener(v -> sendSticker((StickerObj) v.getTag()));
                row.addView(view);
            }
            // The pager's adapter reads stickers two levels down and only from a page of more than
            // one row.
            if (page.getChildCount() == 1) {
                page.addView(new LinearLayout(getActivity()));
            }
            pages.add(new StickerPage(String.valueOf(pack.getPackId()), pack, page));
        }
        stickerPager.setAdapter(new StickerPagerAdapter(getActivity(), pages, false));
    }

    private void sendSticker(StickerObj sticker) {
        if (listener != null) {
            Map<String, Object> info = new HashMap<>();
            info.put("sticker", sticker);
            listener.onAction("sendSticker", info);
        }
    }
}
