/*
 * Shows a toast whose view is inflated from a layout resource and can optionally fill a text view.
 * It uses either a supplied gravity or a default bottom-right position, and the two short helpers
 * fix the gravity and the duration.
 */
package com.torletro.beautycircle.utility;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;
import com.pf.common.utility.DisplayUtils;

public class ToastHelper {

    /**
     * Passing gravity -1 selects the default bottom-right position, and the duration is short.
     */
    public static void showToast(int layoutRes) {
        showCustomToast(layoutRes, 0, 0, -1, 0, 0, Toast.LENGTH_SHORT);
    }

    public static void showToastWithText(int layoutRes, int textViewRes, int textRes) {
        showCustomToast(layoutRes, textViewRes, textRes, Gravity.CENTER, 0, 0, Toast.LENGTH_LONG);
    }

    /**
     * @param gravity       Could use Gravity.CENTER, Gravity.TOP etc, -1 - Use the default bottom-right position.
     * @param duration      Could use Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void showCustomToast(int layoutRes, int textViewRes, int textRes, int gravity, int xOffset, int yOffset, int duration) {
        //view of the customized toast
        Context context = PfCommon.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(layoutRes, null);

        // When either id is nonzero, the view found by textViewRes in the inflated layout gets the
        // string textRes.
        if (textViewRes != 0 || textRes != 0) {
            TextView text = (TextView) layout.findViewById(textViewRes);
            text.setText(PfCommon.getContext().getString(textRes));
        }

        //show the toast
        Toast toast = new Toast(context);
        // -1 means bottom-right, offset by dimension resources for x and y; xOffset and yOffset
        // are ignored in that case.
        if (gravity == -1) {
            int yPos = DisplayUtils.getDimensionPixelSize(R.dimen.t59dp);
            toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, DisplayUtils.getDimensionPixelSize(R.dimen.t5dp), yPos);
        } else {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

}
