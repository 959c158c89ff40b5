/*
 * Lists redeemed rewards as cards, each showing its value, a gift card title and image, and either
 * a coupon code or a claim button. RewardItem wraps a redeem log and an optional log type. Binding
 * calls the base binding and then RewardHolder.setLeftAction, which picks one of three states from
 * the log's claimed and claimable flags.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.renvivel.model.network.account.Credit;
import com.pf.common.PfCommon;

import java.util.Arrays;

public class LiveRewardAdapter extends ListRecyclerViewAdapter<LiveRewardAdapter.RewardItem, LiveRewardAdapter.RewardHolder> {
    /**
     * This is the single row kind; it builds a RewardHolder from the reward item layout.
     */
    enum ViewType implements ItemTypeAdapter.ViewHolderFactory<LiveRewardAdapter.RewardHolder> {
        AMAZON {
            @Override
            public RewardHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                final View v = inflater.inflate(R.layout.daltarex_unit_reward_item, parent, false);
                return new RewardHolder(v);
            }
        }
    }

    public LiveRewardAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public void bindViewHolder(LiveRewardAdapter.RewardHolder holder, int position) {
        super.bindViewHolder(holder, position);
        RewardItem item = getItemAt(position);

        // The base binding runs first, and then the card's fields are filled from the item.
        holder.setLeftAction(item);
    }

    static class RewardHolder extends ItemTypeAdapter.ActionViewHolder {
        /**
         * Each view is looked up once per holder, after super(v) has returned.
         */
        final TextView dollarValue = (TextView) findTarget(R.id.live_reward_dollar_value);
        final TextView claimCode = (TextView) findTarget(R.id.live_reward_claim_code);
        final TextView couponCode = (TextView) findTarget(R.id.live_reward_coupon_code);
        final TextView claimButton = (TextView) findTarget(R.id.live_reward_claim);
        final TextView giftCardTitle = (TextView) findTarget(R.id.live_reward_gift_card_title);
        final ImageView giftCardImage = (ImageView) findTarget(R.id.live_reward_amazon_gift_card_image);

        public RewardHolder(View v) {
            super(v);
        }

        protected void setLeftAction(RewardItem item) {
            final Credit.RedeemLog redeemLog = item.getRedeemLog();
            // Without a redeem log or its redeem info, the method returns early and the card keeps
            // whatever it showed before.
            if (redeemLog == null || redeemLog.redeemInfo == null)
                return;

            dollarValue.setText(String.valueOf(redeemLog.redeemInfo.amount));
            // claimed takes precedence over claimable. Both are boxed Booleans, so null counts as
            // false instead of failing on unboxing.
            if (redeemLog.claimed != null && redeemLog.claimed) {
                // coupon was already claimed
                claimCode.setVisibility(View.VISIBLE);
                if (item.getRedeemLog().redeemInfo != null)
                    couponCode.setText(item.getRedeemLog().redeemInfo.code);
                couponCode.setVisibility(View.VISIBLE);
                claimButton.setVisibility(View.GONE);
            } else if (redeemLog.claimable != null && redeemLog.claimable) {
                // coupon may be claimed now
                claimCode.setVisibility(View.GONE);
                couponCode.setVisibility(View.GONE);
                claimButton.setText(R.string.bc_live_reward_claim_action);
                claimButton.setEnabled(true);
                claimButton.setVisibility(View.VISIBLE);
            } else {
                // coupon won't be claimed at the moment
                claimCode.setVisibility(View.GONE);
                couponCode.setVisibility(View.GONE);
                // The disabled button shows the claim level string filled in with the log's level;
                // for example, a level 3 log fills in 3.
                claimButton.setText(
                        PfCommon.getContext().getString(
                                R.string.bc_live_reward_claim_level,
                                redeemLog.level));
                claimButton.setEnabled(false);
                claimButton.setVisibility(View.VISIBLE);
            }

            // Title and image change only when the log type and that field are set; otherwise the
            // card keeps its earlier values.
            if (item.logType != null) {
                if ( item.logType.name != null )
                    giftCardTitle.setText(item.logType.name);
                if ( item.logType.img != null ) {
                    Uri uri = Uri.parse(item.logType.img);
                    giftCardImage.setImageURI(uri);
                }
            }

        }
    }

    /**
     * Pairs a redeem log with its log type. The type stays null until setLogType is called, and
     * while it is null the card's title and image are left alone.
     */
    public static class RewardItem implements ListRecyclerViewAdapter.ListItem {
        private Credit.LogType logType;
        private Credit.RedeemLog redeemLog;

        /**
         * The log may be null, in which case setLeftAction shows nothing for it.
         */
        public RewardItem(Credit.RedeemLog redeemLog) {
            this.redeemLog = redeemLog;
        }

        public void setLogType(Credit.LogType logType) {
            this.logType = logType;
        }


        public void setRedeemLog(Credit.RedeemLog redeemLog) {
            this.redeemLog = redeemLog;
        }

        public Credit.RedeemLog getRedeemLog() {
            return this.redeemLog;
        }
    }
}
