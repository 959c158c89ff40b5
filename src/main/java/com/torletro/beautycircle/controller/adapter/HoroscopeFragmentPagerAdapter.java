/*
 * Supplies horoscope header fragments to a ViewPager over 12000 pages and scales each header by
 * its distance from the centre of the screen. getItem creates each fragment with a starting scale:
 * full size at page 6000, the midpoint, and 0.4 elsewhere. transformPage then rescales the header
 * view continuously while the user swipes.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.view.widgetpool.common.HoroscopeHeaderFragment;
import com.torletro.beautycircle.view.widgetpool.common.HoroscopeHeaderLinearLayout;

public class HoroscopeFragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.PageTransformer{
    private FragmentManager fragmentManager;
    private Activity activity;
    private HoroscopeHeaderLinearLayout firstHeader = null;
    private HoroscopeHeaderLinearLayout secondHeader = null;
    /**
     * Holds only the scale last computed in getItem, which is passed straight into the new
     * fragment.
     */
    private float scale;
    public HoroscopeFragmentPagerAdapter(Activity a, FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
        activity = a;
    }

    @Override
    public Fragment getItem(int position) {
        // The middle page is shown at full size
        if(position == 6000){
            scale = 1f;
        }else{
            scale = 0.4f;
        }
        return HoroscopeHeaderFragment.newInstance(activity,position, scale);
    }

    /**
     * The scale drops linearly by 0.6 per page of offset. An offset of 0 gives 1, 0.5 gives 0.7, 1
     * or -1 gives 0.4, and it clamps to 0 beyond about 1.67 pages.
     */
    @Override
    public void transformPage(View view, float position) {
        float value = 0f;
        HoroscopeHeaderLinearLayout headerLayout = (HoroscopeHeaderLinearLayout) view.findViewById(R.id.bc_horo_header_zoom);
        if(position > 0){
            value = 1- ((position * 0.6f));
        } else {
            value = 1+ ((position * 0.6f));
        }
        value = (value<0)? 0: value;
        headerLayout.setScaleBoth(value);
    }


    @Override
    public int getCount() {
        // A large fixed count so swiping seems endless; 6000 is its midpoint.
        return 12000;
    }
}
