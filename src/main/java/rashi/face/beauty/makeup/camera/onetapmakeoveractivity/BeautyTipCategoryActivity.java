package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;

/**
 * The page of a beauty tip category (its films). What the tree uses of it: the id the status
 * answer's suggestions are kept under, and the key its "new" badges are kept under (NewBadgeState).
 */
public class BeautyTipCategoryActivity extends BaseFragmentActivity {

    /** The suggested tips: no category of the server, so an id no server category has. */
    public static final long DEFAULT_CATEGORY_ID = -1L;

    /**
     * The badge key of the beauty tip categories: FilmListAdapter reads the seen ids under it and
     * BeautyTipGridAdapter marks a category seen under it, so both names give the same key.
     */
    public static final String BADGE_KEY = "BeautyTip";
    public static final String CATEGORY_KEY = BADGE_KEY;
}
