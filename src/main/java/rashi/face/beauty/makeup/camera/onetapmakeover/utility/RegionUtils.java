/*
 * Reads and writes the stored region, a locale code such as "en_US" kept through
 * QuickLaunchPreferenceHelper, and derives language and country codes from it. On first use,
 * initRegionFromAccount seeds the value from the account. resolveRegionCode lets an enabled test
 * configuration override the country before applyRegion adds it to an HTTP form.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.text.TextUtils;

import com.torletro.beautycircle.controller.adapter.CountryListAdapter;
import com.torletro.beautycircle.model.Country;
import com.torletro.beautycircle.utility.AccountManager;
import com.google.common.base.CharMatcher;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Locales;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.AllFbStatusEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class RegionUtils {

  public static void trackStartup() {
    new AllFbStatusEvent().send();
  }

  /**
   * Check the region, including Beauty Circle and quick launch, has been set or not.
   */
  private static boolean isRegionUnset() {
    // The Beauty Circle region counts as set only when it contains a ';'.
    boolean isBeautyCircleRegionUnset = QuickLaunchPreferenceHelper.getBeautyCircleRegion().indexOf(';') < 0;
    boolean isQuickLaunchRegionUnset = TextUtils.isEmpty(getCountryCode());
    return isBeautyCircleRegionUnset && isQuickLaunchRegionUnset;
  }

  /**
   * Save the country's locale code as the region.
   */
  public static void saveRegion(Country country) {
    saveLocale(country.getLocaleCode());
  }

  /**
   * Apply region to a request.
   */
  public static void applyRegion(HttpRequest request, String key) {
    // When the region is empty, the form field is left out entirely rather than sent blank.
    String region = resolveRegionCode();
    if (!TextUtils.isEmpty(region)) {
      request.addFormField(key, region);
    }
  }

  public static String resolveRegionCode() {
    // A non-empty country from the enabled test configuration takes priority over the stored
    // locale.
    if (TestConfigHelper.getInstance().isEnabled()) {
      String overwriteCountryCode = TestConfigHelper.getInstance().getCountry();
      if (!overwriteCountryCode.isEmpty()) {
        return overwriteCountryCode;
      }
    }

    return getCountryCode();
  }

  /**
   * Init region if Beauty Circle and quick launch region are both unset.
   * Uses the account region if it parses, else the device locale with en_US as fallback,
   * and stores the result back to the account.
   */
  public static void initRegionFromAccount() {
    if (isRegionUnset()) {
      String accountRegion = AccountManager.getAccountRegion();
      String[] parts = parseLocaleCode(accountRegion);
      Country country;
      // parts[0] is the language and parts[1] the country, for example {"en", "US"}.
      if (parts != null)
        country = CountryListAdapter.findCountry(parts[0], parts[1]);
      else
        country = new Country(Locales.getDefaultLocale(), Locale.US);

      saveRegion(country);
      // Writes the chosen locale back to the account, so the account and local preferences agree.
      AccountManager.setLocale(country.getLocaleCode());
    }
  }

  public static String[] parseLocaleCode(String localeCode) {
    if (TextUtils.isEmpty(localeCode))
      return null;
    // Accepts exactly one underscore with text on both sides. "en_US" passes, while "en",
    // "en_US_x" and "_US" all return null.
    String[] parts = localeCode.split("_");
    if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
      return parts;
    }
    return null;
  }

  public static String getLanguageCode() {
    String region = getStoredLocale();

    if (region.isEmpty())
      return region;
    else
      return region.split("_")[0]; // Restore language code
  }

  public static String getCountryCode() {
    // "zh_TW" gives "TW". An empty stored locale splits into a single empty part, so the method
    // returns "".
    String[] parts = getStoredLocale().split("_");
    if (parts.length != 2 || TextUtils.isEmpty(parts[1]))
      return "";
    else
      return parts[1];
  }

  public static String getStoredLocale() {
    return QuickLaunchPreferenceHelper.getLocaleCode();
  }

  public static void saveLocale(String localeCode) {
    // Only save when the locale string has five visible characters after trimming
    if (CharMatcher.invisible().trimFrom(localeCode).length() == 5)
      QuickLaunchPreferenceHelper.setLocaleCode(localeCode);
  }

  public static String getRegionName() {
    String locale = getStoredLocale();

    // Matches locale codes without regard to case and returns "" when no country matches.
    for (Country country : Objects.requireNonNull(Country.countries)) {
      if (locale.equalsIgnoreCase(country.getLocaleCode()))
        return country.getDisplayName();
    }
    return "";
  }

  /**
   * Returns a future that is already complete and holds one fixed entry for the United States; no
   * request is made.
   */
  public static ListenableFuture<List<Country>> getRegionList() {
      SettableFuture<List<Country>> result = SettableFuture.create();
      Country country = new Country("en", "US", "United States");

      List<Country> list = new ArrayList<Country>();
      list.add(country);
      result.set(list);

      return result;
  }
}
