package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import java.util.Collection;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;

/**
 * What the store's pages know of their categories' new items (MoreMakeupActivity.newItemCache).
 */
public final class LoadingDialogs {
    private LoadingDialogs() {
    }

    /** Whether the category has items the user has not seen yet. */
    public static boolean hasNewItems(Collection<CategoryType> categoriesWithNewItems, CategoryType type) {
        return categoriesWithNewItems.contains(type);
    }
}
