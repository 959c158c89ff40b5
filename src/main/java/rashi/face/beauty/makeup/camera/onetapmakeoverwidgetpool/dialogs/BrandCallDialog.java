/*
 * Shows a confirmation dialog for starting a video call with a brand or beauty adviser,
 * highlighting the brand name in the prompt and, when allowed, showing the coin rate and how many
 * minutes the user's balance covers. A Builder collects the activity, layout, message choice,
 * listeners, cancel flag and coin rate, and the private constructor copies them into final fields.
 * Views are looked up in onCreate, so updateCoinInfo only works after the dialog has been created.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Defaults;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import ui.dialogs.BaseDialog;

public class BrandCallDialog extends BaseDialog {

    private final Activity activity;
    private final View.OnClickListener callListener;
    private final View.OnClickListener backListener;
    private final String brandName;
    private final int coinPerMin;
    private final boolean coinInfoHidden;
    /**
     * Chosen in the Builder constructor from CallFromWhere and used as a format template whose
     * single argument is the brand name.
     */
    private final int messageResId;

    private TextView coinPerMinView;
    private TextView balancePromptView;
    private View coinPerMinAreaView;

    private BrandCallDialog(Builder b) {
        super(b.activity, b.layoutRes, 0);
        activity = b.activity;
        callListener = b.callListener;
        backListener = b.backListener;
        brandName = b.brandName;
        coinPerMin = b.coinPerMin;
        coinInfoHidden = b.coinInfoHidden;
        messageResId = b.messageRes;
        setOnDismissListener(b.dismissListener);
        // The same flag controls both back-key cancel and touch-outside cancel. It defaults to
        // false unless setCancelable is called.
        setCanceledOnTouchOutside(b.cancelable);
        setCancelable(b.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        TextView prompt = findViewById(R.id.prompt);
        ImageView backBtn = findViewById(R.id.btnBack);
        View callBtn = findViewById(R.id.btnCall);
        coinPerMinView = findViewById(R.id.coinPerMin);
        balancePromptView = findViewById(R.id.balancePrompt);
        coinPerMinAreaView = findViewById(R.id.coinPerMinArea);

        // set message.
        String message = String.format(activity.getResources().getString(messageResId), brandName);
        Spannable sp = new SpannableString(message);
        // The span starts at the first '%' in the raw template, which matches the brand name's
        // position in the formatted text when nothing before it changes length. Example: template
        // "Call %s now" with "Acme" gives start 5 and a span from 5 to 9, covering "Acme".
        int brandNameStart = activity.getResources().getString(messageResId).indexOf("%");
        sp.setSpan(
                new ForegroundColorSpan(activity.getResources().getColor(R.color.call_panel_text_color_pink)),
                brandNameStart,
                brandNameStart + brandName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        prompt.setText(sp);

        updateCoinInfo();

        // Back goes through onBackClicked, so the dialog is dismissed before the caller's listener
        // runs; the call button gets the caller's listener directly and is not dismissed here.
        backBtn.setOnClickListener(_v -> BrandCallDialog.this.onBackClicked(_v));
        callBtn.setOnClickListener(callListener);
    }

    private void onBackClicked(View v) {
        dismiss();
        if (backListener != null) {
            backListener.onClick(v);
        }
    }

    public void updateCoinInfo() {
        // The coinPerMin == 0 test also keeps the division below from dividing by zero. INVISIBLE
        // keeps the rate area's space in the layout, while GONE removes the balance prompt
        // entirely.
        if (coinInfoHidden || AccountManager.getAccountToken() == null || coinPerMin == 0) {
            coinPerMinAreaView.setVisibility(View.INVISIBLE);
            balancePromptView.setVisibility(View.GONE);
        } else {
            // show coin info.
            balancePromptView.setVisibility(View.VISIBLE);
            // The minutes figure below uses integer division, so 125 credits at 10 coins per
            // minute shows 12 minutes and a balance of 125.
            coinPerMinAreaView.setVisibility(View.VISIBLE);

            // set coin per min. content message.
            coinPerMinView.setText(String.format(activity.getResources().getString(R.string.coin_per_min), String.valueOf(coinPerMin)));
            // set balance prompt message.
            balancePromptView.setText(String.format(
                    activity.getResources().getString(R.string.your_call_minutes_available),
                    String.valueOf(getTotalCredits() / coinPerMin),
                    String.valueOf(getTotalCredits())));
        }
    }

    private static long getTotalCredits() {
        UserInfo login = AccountManager.getUserInfo();
        // 0 without user info or a credit record; otherwise credit plus timeLimitCoin, each passed
        // through Defaults.orZero.
        return (login == null || login.credit == null) ? 0 : Defaults.orZero(login.credit.credit) + Defaults.orZero(login.credit.timeLimitCoin);
    }

    public static class Builder {
        private final Activity activity;
        private final int layoutRes;
        private View.OnClickListener callListener;
        private View.OnClickListener backListener;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean cancelable;
        private int messageRes;

        private int coinPerMin;
        private boolean coinInfoHidden;
        private String brandName;

        public Builder(Activity act, boolean coinInfoHidden, String brandName, CallFromWhere callFromWhere) {
            activity = act;
            this.coinInfoHidden = coinInfoHidden;
            this.brandName = brandName;
            this.layoutRes = R.layout.dialog_one_to_one_call;
            // Both enum values set messageRes; a null callFromWhere throws NullPointerException
            // from the switch.
            switch (callFromWhere) {
                case BA:
                    messageRes = R.string.start_video_consultation_with_beauty_adviser;
                    break;
                case BRAND:
                    messageRes = R.string.make_video_consultation_with_a_beauty_adviser;
                    break;
            }
        }

        public Builder setCallListener(View.OnClickListener l) {
            callListener = l;
            return this;
        }

        public Builder setBackListener(View.OnClickListener l) {
            backListener = l;
            return this;
        }

        public Builder setCancelable(boolean val) {
            cancelable = val;
            return this;
        }

        /**
         * 0, the default, makes updateCoinInfo hide the coin info.
         */
        public Builder setCoinPerMin(int value) {
            coinPerMin = value;
            return this;
        }

        public BrandCallDialog build() {
            return new BrandCallDialog(this);
        }

        /**
         * Builds and shows in one step and returns the dialog so the caller can later call
         * updateCoinInfo or close it.
         */
        public BrandCallDialog show() {
            BrandCallDialog dlg = build();
            dlg.show();
            return dlg;
        }
    }

    public enum CallFromWhere {
        BRAND,
        BA
    }
}
