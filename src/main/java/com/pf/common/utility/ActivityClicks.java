/*
 * Looks up each given id in the activity and attaches the same click listener to every view found.
 * Ids with no matching view are skipped. It returns the views in id order, or null when the
 * activity is null.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.view.View;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ActivityClicks {
    public static Collection<View> setClickListeners(Activity activity,
            View.OnClickListener listener, int... ids) {
        if (activity == null) {
            return null;
        }
        Collection<View> views = new LinkedHashSet<View>();
        for (int id : ids) {
            View v = activity.findViewById(id);
            if (v != null) {
                v.setOnClickListener(listener);
                views.add(v);
            }
        }
        return views;
    }

}
