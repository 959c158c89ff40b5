/*
 * Makes the notice text view visible in the given activity when the network API says a notice
 * should be shown, inflating it first if it is still a stub.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class NoticeTextUnit {
    public NoticeTextUnit(Activity mActivity) {
        if (!YMKNetworkAPI.shouldShowNotice()) return;

        View noticeTextView = mActivity.findViewById(R.id.notice_text);
        // Inflating swaps the stub for its layout, and that inflated view is the one made visible.
        if (noticeTextView instanceof ViewStub)
            noticeTextView = ((ViewStub) noticeTextView).inflate();
        noticeTextView.setVisibility(View.VISIBLE);
    }
}
