/*
 * Drives a looping text strip of editing categories. The constructor shows the bar and asks the
 * subclass for its categories. setup() turns each category's string into an upper-case label, sets
 * the loop view's count, start index, colours and font, and listens for index changes. Each change
 * goes to onCategoryChanged, and once the strip settles an analytics event reports the tab
 * resolved from the category's string id.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.pf.common.utility.Locales;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKFeatureRoomOperationEvent;

import w.TextLoopView;

public abstract class CategoryBar {

    /**
     * Order matters, because the loop view's index is used directly as an index into this list.
     */
    private final List<Category> categories;

    private final View barView;
    private final TextLoopView loopView;

    public CategoryBar(final View bar) {
        this.barView = bar.findViewById(R.id.editingCategoryBar);
        this.barView.setVisibility(View.VISIBLE);
        this.loopView = (TextLoopView) bar.findViewById(R.id.categoryLoopView);
        // loadCategories runs inside the constructor, before any subclass field is assigned, so
        // implementations must not depend on their own instance state.
        this.categories = loadCategories();
    }

    public CategoryBar setup() {

        List<String> nameList = new ArrayList<>();
        Resources resources = Globals.getInstance().getResources();
        for (Category category : categories) {
            // Labels are uppercased with the app's default locale, so they follow that locale's
            // case rules.
            nameList.add(resources.getString(category.nameResId).toUpperCase(Locales.getDefaultLocale()));
        }

        loopView.setCategoryList(nameList);
        loopView.setDisplayCount(getVisibleCount());
        loopView.setCurrentIndex(getDefaultIndex());
        loopView.setNormalColor(Color.BLACK);
        loopView.setHighlightColor(Color.parseColor("#F23B77"));
        loopView.setTypeface(Typeface.SANS_SERIF);
        loopView.setOnIndexChangeListener(new TextLoopView.OnIndexChangeListener() {

            @Override
            public void onIndexChanged(int index, boolean isDragging, boolean isSettling) {
                final Category category = categories.get(index);
                // Every callback reaches onCategoryChanged with isSettling passed as
                // isUserTriggered, but only settling callbacks send the tab event.
                onCategoryChanged(category, isSettling);
                if(isSettling){
                    new YMKFeatureRoomOperationEvent.FeatureRoomEventBuilder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)
                            .setTab(resolveFeatureTab(category.nameResId))
                            .send();
                }
            }
        });

        loopView.invalidate();
        return this;
    }

    private final String resolveFeatureTab(final int resId){
        // Any id not listed below falls back to the pattern tab. For example,
        // eyelashes_category_mascara maps to MASCARA and general_category_palette maps to PALETTE.
        String tab = FeatureTabUnit.FeatureTab.PATTERN.getName();
        switch (resId){
            case R.string.blush_category_color:
            case R.string.eye_color_category_color:
            case R.string.eyeliner_category_color:
            case R.string.general_category_color:
            case R.string.lipstick_category_color:
                tab = FeatureTabUnit.FeatureTab.COLOR.getName();
                break;

            case R.string.eyelashes_category_eyelashes:
                tab = FeatureTabUnit.FeatureTab.EYELASHES.getName();
                break;
            case R.string.eyelashes_category_mascara:
                tab = FeatureTabUnit.FeatureTab.MASCARA.getName();
                break;
            case R.string.lipstick_category_texture:
                tab = FeatureTabUnit.FeatureTab.TEXTURE.getName();
                break;
            case R.string.eye_shadow_category_palette:
            case R.string.general_category_palette:
                tab = FeatureTabUnit.FeatureTab.PALETTE.getName();
                break;
        }
        return tab;
    }

    protected abstract List<Category> loadCategories();

    /**
     * Empty by default; override it to react to a category change.
     */
    protected void onCategoryChanged(Category category, boolean isUserTriggered) {

    }


    protected abstract int getDefaultIndex();

    protected abstract float getVisibleCount();

    /**
     * A category known only by its name string resource, which also selects its analytics tab.
     */
    public static class Category {
        public final int nameResId;

        public Category(int nameResId) {
            this.nameResId = nameResId;
        }
    }
}
