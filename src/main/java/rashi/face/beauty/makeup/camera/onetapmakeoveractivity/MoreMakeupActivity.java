package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;

/**
 * The makeup store's page of more looks and items. What the cycle uses of it: the key its "new"
 * badges are kept under (NewBadgeState) and the category content version the makeup tree request
 * sends.
 */
public class MoreMakeupActivity extends BaseFragmentActivity {

    /**
     * The badge key of the store's categories: the tree's newest ids are stored under it
     * (CacheProviders) and the seen ones too (MakeupImageLoader), so both name the same key.
     */
    public static final String BADGE_TYPE = "MoreMakeup";
    public static final String NEW_BADGE_KEY = BADGE_TYPE;

    /** The categories whose new items the user has not seen yet (their panels' "more" badges). */
    public static final Set<CategoryType> newItemCache = Collections.newSetFromMap(new ConcurrentHashMap<CategoryType, Boolean>());

    /** The category content version this app asks the server for (MakeupTemplateRequest). */
    public static volatile int categoryContentVersion = 1;
}
