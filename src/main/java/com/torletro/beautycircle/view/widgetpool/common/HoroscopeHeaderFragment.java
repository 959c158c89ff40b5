/*
 * Builds one page of a horoscope header strip. newInstance stores a page position and a scale in
 * the fragment arguments, and onCreateView reads them back to pick a sign icon and to scale the
 * item. Tapping the icon looks up the fragment in the main panel and, if it is a
 * HoroscopeFragment, passes the page position to its setBannerIndex.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.HoroscopeFragment;

import java.util.Objects;

public class HoroscopeHeaderFragment extends Fragment {

    /**
     * Twelve sign icons, indexed by position modulo 12, with Aquarius at 0 and Capricorn at 11.
     */
    private final int[] headerIcons = new int[]{
            R.drawable.bc_horo_header_aquarius,
            R.drawable.bc_horo_header_pisces,
            R.drawable.bc_horo_header_aries,
            R.drawable.bc_horo_header_taurus,
            R.drawable.bc_horo_header_gemini,
            R.drawable.bc_horo_header_cancer,
            R.drawable.bc_horo_header_leo,
            R.drawable.bc_horo_header_virgo,
            R.drawable.bc_horo_header_libra,
            R.drawable.bc_horo_header_scorpio,
            R.drawable.bc_horo_header_sagittarius,
            R.drawable.bc_horo_header_capricorn,
    };

    public HoroscopeHeaderFragment() {
    }

    public static Fragment newInstance(Context context,
                                       final int position,
                                       float scale) {
        Bundle b = new Bundle();
        b.putInt("pos", position);
        b.putFloat("scale", scale);
        return Fragment.instantiate(context,
                HoroscopeHeaderFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }

        LinearLayout l = (LinearLayout) inflater
                .inflate(R.layout.bc_horoscope_header_item,
                        container, false);

        Bundle bundle = getArguments();
        final int position = bundle != null ? bundle.getInt("pos") : 0;
        // Wraps larger page positions onto the twelve signs: position 14 gives 14 % 12 = 2, the
        // Aries icon. The wrapped index is also stored as the view's tag.
        int horoscopePos = position % 12;
        l.setTag(horoscopePos);

        ImageView img = (ImageView)l.findViewById(R.id.bc_horo_header_image);
        img.setImageResource(headerIcons[horoscopePos]);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = Objects.requireNonNull(getFragmentManager()).
                        findFragmentById(R.id.fragment_main_panel);

                // The click passes the unwrapped position, not horoscopePos, so page 14 sends 14.
                if (fragment instanceof HoroscopeFragment) {
                    ((HoroscopeFragment) fragment).setBannerIndex(position);
                }
            }
        });

        HoroscopeHeaderLinearLayout root = (HoroscopeHeaderLinearLayout)
                l.findViewById
                        (R.id.bc_horo_header_zoom);
        // When arguments are missing, the scale falls back to 1 and the position to 0.
        float scale = bundle != null ? bundle.getFloat("scale") : 1f;
        root.setScaleBoth(scale);

        return l;
    }
}
