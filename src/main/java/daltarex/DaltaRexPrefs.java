/*
 * Reads and writes keys in the single DaltaRex preferences store: developer switches, share and
 * dialog flags, caption settings, and a shopping cart. The cart is kept as JSON, and its ID is
 * kept under a separate key. Each cart write also pushes a value through a PublishSubject so
 * current subscribers learn of the change. A cleared cart is sent as a placeholder object rather
 * than null.
 */
package daltarex;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renvivel.model.Model;
import com.renvivel.model.network.store.BaseQueryShoppingCartResponse;
import com.pf.common.android.DeveloperUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public final class DaltaRexPrefs
{
    /**
     * Emits only to subscribers present at the time of onNext and replays nothing, so a late
     * subscriber should call getShoppingCart for the current value.
     */
    private static final PublishSubject<BaseQueryShoppingCartResponse> shoppingCartSubject = PublishSubject.create();

    public static void setDeveloperDumpLivePlayerLog(boolean enabled)
    {
        DaltaRex.getPreferences().putBoolean(
                "DaltaRexPREF_KEY_DEVELOPER_DUMP_LIVE_PLAYER_LOG",
                enabled);
    }

    public static void setDeveloperDumpMessageLog(boolean enabled)
    {
        DaltaRex.getPreferences().putBoolean(
                "DaltaRexPREF_KEY_DEVELOPER_DUMP_MESSAGE_LOG",
                enabled);
    }

    public static void setDeveloperShowPlayerStatusView(boolean show)
    {
        DaltaRex.getPreferences().putBoolean(
                "DaltaRexPREF_KEY_DEVELOPER_SHOW_PLAYER_STATUS_VIEW",
                show);
    }

    public static void setDeveloperShowTrainingLive(boolean value)
    {
        DaltaRex.getPreferences().putBoolean(
                "DaltaRexPREF_KEY_DEVELOPER_SHOW_TRAINING_LIVE",
                value);
    }

    public static void setDeveloperVideoWallLargeItemCount(int count)
    {
        DaltaRex.getPreferences().putInt(
                "DaltaRexPREF_KEY_DEVELOPER_VIDEO_WALL_LARGE_ITEM_COUNT",
                count);
    }

    public static void setDeveloperVideoWallTestCase(final String testCaseCode)
    {
        DaltaRex.getPreferences().putString(
                "DaltaRexPREF_KEY_DEVELOPER_VIDEO_WALL_TEST_CASE",
                testCaseCode);
    }

    public static boolean isDeveloperDumpLivePlayerLog()
    {
        // The default follows developer mode, so the dump stays on in developer mode until false
        // is stored explicitly.
        return DaltaRex.getPreferences().getBoolean(
                "DaltaRexPREF_KEY_DEVELOPER_DUMP_LIVE_PLAYER_LOG",
                DeveloperUtils.isDeveloperMode());
    }

    public static boolean isDeveloperDumpMessageLog()
    {
        // Uses the same developer-mode default as the live player log switch.
        return DaltaRex.getPreferences().getBoolean(
                "DaltaRexPREF_KEY_DEVELOPER_DUMP_MESSAGE_LOG",
                DeveloperUtils.isDeveloperMode());
    }

    public static boolean isDeveloperShowPlayerStatusView()
    {
        return DaltaRex.getPreferences().getBoolean(
                "DaltaRexPREF_KEY_DEVELOPER_SHOW_PLAYER_STATUS_VIEW",
                false);
    }

    public static boolean isDeveloperShowTrainingLive()
    {
        return DaltaRex.getPreferences().getBoolean(
                "DaltaRexPREF_KEY_DEVELOPER_SHOW_TRAINING_LIVE",
                false);
    }

    /**
     * Returns 0 when no count was ever stored.
     */
    public static int getDeveloperVideoWallLargeItemCount()
    {
        return DaltaRex.getPreferences().getInt(
                "DaltaRexPREF_KEY_DEVELOPER_VIDEO_WALL_LARGE_ITEM_COUNT",
                0);
    }

    public static String getDeveloperVideoWallTestCase()
    {
        // Returns an empty string when no test case was stored.
        return DaltaRex.getPreferences().getString(
                "DaltaRexPREF_KEY_DEVELOPER_VIDEO_WALL_TEST_CASE",
                "");
    }


    public static Observable<BaseQueryShoppingCartResponse> getShoppingCartObservable()
    {
        // Returned as an Observable so callers can subscribe but cannot emit.
        return shoppingCartSubject;
    }

    private static void saveShoppingCart(@Nullable final BaseQueryShoppingCartResponse cart)
    {
        // A null cart is stored as "", which getShoppingCart turns back into null.
        final String json = cart != null ? Model.toJsonString(cart) : "";
        DaltaRex.getPreferences().putString("DaltaRexPREF_KEY_SHOPPING_CART", json);

        BaseQueryShoppingCartResponse sendValue = cart;
        // RxJava 2 subjects reject null items. A null cart is therefore replaced by a marker with
        // an empty cartId and a totalQuantity of -1, which subscribers can recognise as cleared.
        if (sendValue == null)
        {
            sendValue = new BaseQueryShoppingCartResponse();
            sendValue.cartId = "";
            sendValue.totalQuantity = -1;

        }
        shoppingCartSubject.onNext(sendValue);
    }

    public static void setShoppingCart(BaseQueryShoppingCartResponse value)
    {
        // The ID is written before the JSON and the emission; a null value stores "" here as well.
        final String cartId = value != null ? value.cartId : "";
        DaltaRex.getPreferences().putString("DaltaRexPREF_KEY_SHOPPING_CART_ID", cartId);

        saveShoppingCart(value);
    }

    public static void clearShoppingCart()
    {
        // Changes only the JSON and sends the emission; the ID stored by setShoppingCart is left
        // as it was.
        saveShoppingCart(null);
    }

    public static BaseQueryShoppingCartResponse getShoppingCart()
    {
        final String json = DaltaRex.getPreferences().getString("DaltaRexPREF_KEY_SHOPPING_CART", "");
        // Empty or missing JSON gives null; otherwise Model.fromJson rebuilds the response object.
        return TextUtils.isEmpty(json) ?
                null :
                Model.fromJson(BaseQueryShoppingCartResponse.class, json);
    }

    public static String getShoppingCartId()
    {
        // Kept apart from the cart JSON, so it can still hold an ID after clearShoppingCart.
        return DaltaRex.getPreferences().getString("DaltaRexPREF_KEY_SHOPPING_CART_ID", "");
    }

    public static void setHasShareLiveSuccess()
    {
        // Only ever set to true; nothing here resets it.
        DaltaRex.getPreferences().putBoolean("DaltaRexPREF_KEY_HAS_SHARE_LIVE_SUCCESS", true);
    }

    public static boolean hasShareLiveSuccess()
    {
        return DaltaRex.getPreferences().getBoolean("DaltaRexPREF_KEY_HAS_SHARE_LIVE_SUCCESS", false);
    }

    /**
     * These keys lack the DaltaRexPREF_ prefix used above; changing them would lose existing
     * values.
     */
    public static void setEverPopTrylookDialogLive(boolean value)
    {
        DaltaRex.getPreferences().putBoolean("PREF_KEY_EVER_POP_TRYLOOK_DIALOG_LIVE", value);
    }

    public static boolean isEverPopTrylookDialogLive()
    {
        return DaltaRex.getPreferences().getBoolean("PREF_KEY_EVER_POP_TRYLOOK_DIALOG_LIVE", false);
    }

    public static void setEverPopTrylookDialogReplay(boolean value)
    {
        DaltaRex.getPreferences().putBoolean("PREF_KEY_EVER_POP_TRYLOOK_DIALOG_REPLAY", value);
    }

    public static boolean isEverPopTrylookDialogReplay()
    {
        return DaltaRex.getPreferences().getBoolean("PREF_KEY_EVER_POP_TRYLOOK_DIALOG_REPLAY", false);
    }

    /**
     * Live captions are shown where a live offers them, unless stored off.
     */
    public static boolean isCaptionEnabled()
    {
        return DaltaRex.getPreferences().getBoolean("DaltaRexPREF_KEY_CAPTION_ENABLED", true);
    }

    public static boolean isCaptionFuzzyAvailable()
    {
        // A constant, not read from preferences.
        return true;
    }

    public static int getCaptionFuzzyMode()
    {
        // Like the dialog keys above, the two fuzzy caption keys use the unprefixed PREF_KEY_
        // form; mode defaults to 0.
        return DaltaRex.getPreferences().getInt("PREF_KEY_CAPTION_FUZZY_MODE", 0);
    }

    public static int getCaptionFuzzyThreshold()
    {
        // Returns 80 when nothing is stored.
        return DaltaRex.getPreferences().getInt("PREF_KEY_CAPTION_FUZZY_THRESHOLD", 80);
    }
}
