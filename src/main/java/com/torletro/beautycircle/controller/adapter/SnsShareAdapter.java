/*
 * Fills a list of share targets in which each row is a TextView showing a service icon and name.
 * buildShareOptions decides once, at construction, which services appear and in what order. The
 * choice depends on whether an account token exists and on each service's availability check.
 * getView turns each IntPair of drawable and string ids into the row's icon and label.
 */
package com.torletro.beautycircle.controller.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.IntPair;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.TwitterUtils;
import com.torletro.beautycircle.utility.WeChatUtils;
import com.torletro.beautycircle.utility.WeiboAuthManager;
import com.pf.common.utility.DisplayUtils;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.BCRegisterActivity;

import java.util.ArrayList;
import java.util.List;

public class SnsShareAdapter extends ArrayAdapter<IntPair> {
    Context context;

    public SnsShareAdapter(Context context) {
        // The options are built once here, so a later sign-in or sign-out does not change this
        // adapter's list.
        super(  context,
                R.layout.bc_view_item_share_out,
                buildShareOptions());
        this.context = context;
    }

    /**
     *
     * @return A list of available share option pairs. First Integer: drawable id Second Integer: string id
     */
    public static List<IntPair> buildShareOptions() {
        List<IntPair> shareOptions = new ArrayList<>();
        // Signed in, the order is Weibo, Facebook, Twitter, and Facebook is offered only in this
        // branch.
        if ((AccountManager.getAccountToken() != null)) {
            if (WeiboAuthManager.hasAppKey()) {
                shareOptions.add(new IntPair(
                        R.drawable.bc_ico_sns_weibo,
                        R.string.bc_register_weibo
                ));
            }
            if (BCRegisterActivity.isFacebookEnabled()) {
                shareOptions.add(new IntPair(
                        R.drawable.bc_ico_sns_fb,
                        R.string.bc_register_fb
                ));
            }
            if (TwitterUtils.isAvailable()) {
                shareOptions.add(new IntPair(
                        R.drawable.bc_ico_sns_twitter,
                        R.string.bc_register_twitter
                ));
            }
        } else {
            // Signed out, the order is Twitter, WeChat, Weibo, and WeChat is offered only here. If
            // only Twitter and Weibo are available, the list has two entries, Twitter then Weibo.
            if (TwitterUtils.isAvailable()) {
                shareOptions.add(new IntPair(
                        R.drawable.bc_ico_sns_twitter,
                        R.string.bc_register_twitter
                ));
            }

            // Append the rest SNS apps to share list
            if (WeChatUtils.isAvailable()) {
                shareOptions.add(new IntPair(
                        R.drawable.bc_ico_sns_wechat,
                        R.string.bc_register_wechat
                ));
            }

            if (WeiboAuthManager.hasAppKey()) {
                shareOptions.add(new IntPair(
                        R.drawable.bc_ico_sns_weibo,
                        R.string.bc_register_weibo
                ));
            }
        }
        // The list is empty when no service passes its check.
        return shareOptions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates bc_view_item_share_out, and the cast below requires that layout's
        // root to be a TextView.
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view;
        IntPair shareOption = getItem(position);
        if (shareOption != null) {
            // secondValue holds the string id and firstValue holds the drawable id, as
            // buildShareOptions stores them.
            String service = context.getResources().getString(shareOption.secondValue);
            Drawable icon = context.getResources().getDrawable(shareOption.firstValue);
            // setCompoundDrawables draws with the drawable's own bounds, so the icon gets a square
            // of the t40dp size first.
            icon.setBounds(
                    0,
                    0,
                    DisplayUtils.getDimensionPixelSize(R.dimen.t40dp),
                    DisplayUtils.getDimensionPixelSize(R.dimen.t40dp)
            );
            // The icon goes to the left of the label.
            textView.setCompoundDrawables(icon, null, null, null);
            textView.setText(service);
        }
        return view;
    }
}
