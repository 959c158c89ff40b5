/*
 * Shows one tutorial page whose content comes from a Serializable Tutorial stored in the fragment
 * arguments under the key Tutorial.class.toString(). TutorialPagerAdapter keeps the page fragments
 * in a list and creates them with that same key, so adapter and fragment must agree on it.
 * Tutorial is a small builder holding resource ids and display flags. setViewPager has to be
 * called before addTutorial or addFragment, because adding scrolls the pager to the new last page.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.DisplayUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * This content fragment basically just shows tutorial content.
 */
public class TutorialContentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.opening_tutorial_content, container, false);
        // With no arguments, or an empty Bundle as from addEmptyFragment, tutorial stays null and
        // only the layout's default background shows.
        if (getArguments() != null) {
            Tutorial tutorial = (Tutorial) getArguments().getSerializable(Tutorial.class.toString());

            // null means only show background
            if (tutorial != null) {
                ImageView bgImageView = (ImageView) view.findViewById(R.id.opening_tutorial_background);
                // Each view is filled only when both the view exists in the layout and the
                // matching resource id is present.
                if (bgImageView != null && tutorial.bg != null) {
                    bgImageView.setImageResource(tutorial.bg);
                }

                TextView descTextView = (TextView) view.findViewById(R.id.opening_tutorial_description);
                if (descTextView != null && tutorial.desc != null) {
                    if(tutorial.color != null)
                        descTextView.setTextColor(DisplayUtils.getColor(tutorial.color));
                    // hasShadow defaults to false, so unless set true the text loses its shadow
                    // and switches to a light sans-serif font.
                    if(!tutorial.hasShadow) {
                        descTextView.setShadowLayer(0, 0, 0, 0);
                        descTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    }
                    // With the flag set, the desc string resource is parsed as HTML; otherwise the
                    // resource id is passed straight to setText.
                    if(tutorial.isCDATAString)
                        descTextView.setText(Html.fromHtml(getString(tutorial.desc)));
                    else
                        descTextView.setText(tutorial.desc);
                }
            }
        }
        return view;
    }

    /**
     * Tutorial pager adapter.
     */
    static class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Backs the adapter: a pager position is the index in this list.
         */
        private final List<TutorialContentFragment> fragments = new ArrayList<>();
        private ViewPager viewPager;

        TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // ---------------------- Override Adapter methods. ----------------------

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild its pages on every notifyDataSetChanged, so
            // newly added fragments show up.
            return POSITION_NONE;
        }

        /**
         * Uses the same key that onCreateView reads back.
         */
        public void addTutorial(Serializable tutorial) {
            Bundle data = new Bundle();
            data.putSerializable(Tutorial.class.toString(), tutorial);
            TutorialContentFragment fragment = new TutorialContentFragment();
            fragment.setArguments(data);
            addFragment(fragment);
        }

        public void addFragment(TutorialContentFragment fragment) {
            fragments.add(fragment);
            // The count is refreshed before scrolling, so the pager smooth-scrolls to the new last
            // index, e.g. index 2 after the third page.
            notifyDataSetChanged();

            viewPager.setCurrentItem(getCount() - 1, true);
        }

        /** Be used when we need empty page. */
        void addEmptyFragment() {
            TutorialContentFragment fragment = new TutorialContentFragment();
            fragment.setArguments(new Bundle());
            fragments.add(fragment);
            notifyDataSetChanged();
        }

        void setViewPager(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
            // Does nothing if no pager has been set yet.
            if (viewPager != null)
                viewPager.addOnPageChangeListener(listener);
        }
    }

    /**
     * Tutorial data, passed to the fragment arguments as a Serializable.
     */
    public static class Tutorial implements Serializable {
        /**
         * bg and desc are used as resource ids (image and string); null means that part is not
         * shown.
         */
        Integer bg;
        Integer title;
        Integer desc;
        Integer color;
        boolean hasShadow;
        boolean isCDATAString;

        /**
         * Leaves color null and both flags false, giving plain text with no shadow and a light
         * font unless the setters below are chained, e.g. new Tutorial(b, t,
         * d).setHasShadow(true).
         */
        public Tutorial(Integer bg, Integer title, Integer desc) {
            this.bg = bg;
            this.title = title;
            this.desc = desc;
        }

        public Tutorial setCdataString() {
            isCDATAString = true;
            return this;
        }

        public Tutorial setColor(Integer color) {
            this.color = color;
            return this;
        }

        public Tutorial setHasShadow(boolean hasShadow) {
            this.hasShadow = hasShadow;
            return this;
        }
    }
}
