/*
 * Fetches brand data from the server: paged brand lists, a single brand, products for a set of
 * brands or for a form, and service hours. Each public fetch builds a promise chain. It waits for
 * the DoNetworkManager instance, builds an HttpRequest against an endpoint in
 * manager.response.brand, passes it through NetTask.getWithRetry() and
 * DoNetworkManager.newResponseTask(), then logs the raw string and parses it with the shared Gson.
 * The nested Model classes mirror the reply JSON. Several of them keep nested objects as JSON
 * strings that getters decode on demand, and DoNetworkBA reuses BrandInfo and ServiceHours the
 * same way.
 */
package com.torletro.beautycircle.utility.doserver;

import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.model.network.NetworkService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.renvivel.model.Model;
import com.pf.common.cache.CachePolicies;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DoNetworkBrand {
    /**
     * Value sent as the resType form field by listBrandsByType: SIMPLE sends Simple and DETAIL
     * sends Detail.
     */
    public enum ListBrandRequestType {
        SIMPLE("Simple"),
        DETAIL("Detail");

        private final String type;

        ListBrandRequestType(String type) {
            this.type = type;
        }

        public String getType() {
            return this.type;
        }
    }

    /**
     * Shared thread-safe Gson used for reply parsing and for decoding the string-encoded fields
     * inside the model classes; HTML escaping is off.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Parsed straight from the list reply with no Result envelope; a key missing from the reply
     * leaves its field at 0 or null, so brands and defBrand can be null.
     */
    @TypeMarker
    public static class ListBrandResult extends Model {
        private int freeBACount;
        private List<BrandResult> brands;
        private BrandResult defBrand;

        public List<BrandResult> getBrands() {
            return brands;
        }

        public int getFreeBACount() {
            return freeBACount;
        }

        public BrandResult getDefBrand() {
            return defBrand;
        }
    }

    /**
     * One brand as the server sends it. info, extraInfo and serviceHours are JSON-encoded strings.
     * Their getters parse them on every call, returning a fresh object each time, or null when the
     * string is null.
     */
    @TypeMarker
    public static class BrandResult extends Model {
        private int active;
        private long id;       // brand id
        private String info;   // BrandInfo
        private int fee;
        private String extraInfo;

        /**
         * Filled from the JSON key mServId.
         */
        @SerializedName("mServId")
        private String serverId;
        private String serviceHour;
        private String serviceHours;
        private String locale;

        public ExtraInfo getExtraInfo() {
            return gson.fromJson(extraInfo, ExtraInfo.class);
        }

        public int getFee() {
            return fee;
        }

        /**
         * Autoboxes the primitive id, so the result is never null; a missing id shows up as 0.
         */
        public Long getId() {
            return id;
        }

        public BrandInfo getBrandInfo() {
            return gson.fromJson(info, BrandInfo.class);
        }

        public int getActive() {
            return active;
        }

        public String getServerId() {
            return serverId;
        }

        public String getServiceHour() {
            return serviceHour;
        }

        public ServiceHours getServiceHours() {
            return gson.fromJson(serviceHours, ServiceHours.class);
        }
    }

    /**
     * The brand's extra settings: its name and logo, the brand wall's images and, for a
     * point-of-contact brand, its tag and contact page.
     */
    @TypeMarker
    public static class ExtraInfo extends Model {
        private String name;
        private String logoUrl;
        private boolean poc;
        private String pocTag;
        private String contactUrl;
        private String singleBrandImage;
        private String dualBrandImage;

        public String getName() {
            return name;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public boolean isPoc() {
            return poc;
        }

        public String getPocTag() {
            return pocTag;
        }

        public String getContactUrl() {
            return contactUrl;
        }

        public String getSingleBrandImage() {
            return singleBrandImage;
        }

        public String getDualBrandImage() {
            return dualBrandImage;
        }
    }

    /**
     * Decoded from BrandResult's info string and from DoNetworkBA.IsBAResult's brandInfo string.
     */
    @TypeMarker
    public static class BrandInfo extends Model {
        private long userId;
        private String name;
        private String avatar;
        private String iconUrl;

        public long getUserId() {
            return userId;
        }

        public String getName() {
            // A missing name becomes an empty string, so callers need no null check; getAvatar
            // applies the same rule to avatar.
            return name != null ? name : "";
        }

        public String getAvatar() {
            return avatar != null ? avatar : "";
        }
    }

    /**
     * Envelope for getBrand, getProducts and getFormProducts. When parsing, Gson fills result from
     * the result key, or from results if that is the key present; when serializing it writes
     * result.
     */
    @TypeMarker
    public static class Result<T> extends Model {
        @SerializedName(value = "result", alternate = {"results"})
        private T result;

        public T getResult() {
            return result;
        }
    }

    /**
     * Detailed listing: delegates to listBrandsByType with DETAIL.
     */
    public static PromisedTask<?, ?, ListBrandResult> listBrands(final String locale, final long offset, final int limit) {
        return listBrandsByType(locale, offset, limit, ListBrandRequestType.DETAIL);
    }

    /**
     * locale, offset, limit and resType are all sent as form fields, and no cache settings are
     * applied to this request.
     */
    public static PromisedTask<?, ?, ListBrandResult> listBrandsByType(final String locale, final long offset, final int limit, final ListBrandRequestType requestType) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager manager) {
                        HttpRequest request = new HttpRequest(manager.response.brand.listBrand);
                        request.addFormField("locale", locale);
                        request.addFormField("offset", offset);
                        request.addFormField("limit", limit);
                        request.addFormField("resType", requestType.getType());
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, ListBrandResult>() {
                    @Override
                    protected ListBrandResult run(String s) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkBrand", "[listBrands]" + s);
                        return gson.fromJson(s, ListBrandResult.class);
                    }
                });
    }

    /**
     * With useCache true the request is made async and a CacheSetting callback is set. A one-hour
     * TimeGapPolicy (1000*60*60 = 3,600,000 ms) goes into the error-handler slot. Unlike
     * DoNetworkBA.queryIsBAWithCache, it does not call setIgnoreCache and does not set a success
     * handler.
     */
    public static PromisedTask<?, ?, Result<BrandResult>> getBrandWithCache(final long brandId, final boolean useCache) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager manager) {
                        HttpRequest request = new HttpRequest(manager.response.brand.getBrand);
                        request.addFormField("id", brandId);
                        if (useCache) {
                            request.setAsync(true);
                            request.setErrorHandler(new CachePolicies.TimeGapPolicy(1000L * 60 * 60)); // 1 hour
                            request.setCallback(new NetworkService.CacheSetting());
                        }

                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Result<BrandResult>>() {
                    @Override
                    protected Result<BrandResult> run(String s) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkBrand", "[getBrand]" + s);
                        return gson.fromJson(s, new com.google.gson.reflect.TypeToken<Result<BrandResult>>() {
                        }.getType());
                    }
                });
    }

    /**
     * Always takes the cached variant; getBrandWithCache(id, false) sends a plain request instead.
     */
    public static PromisedTask<?, ?, Result<BrandResult>> getBrand(final long brandId) {
        return getBrandWithCache(brandId, true);
    }

    /**
     * All ids go in one brandIds field, and the one-hour error-handler cache settings are always
     * applied, as in getBrandWithCache with useCache true. brandIds must not be null, because
     * joinIds calls size() on it.
     */
    public static PromisedTask<?, ?, Result<List<Products>>> getProducts(final Collection<Long> brandIds) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager manager) {
                        HttpRequest request = new HttpRequest(manager.response.brand.listProds);
                        request.addFormField("brandIds", joinIds(brandIds));
                        request.setAsync(true);
                        request.setErrorHandler(new CachePolicies.TimeGapPolicy(1000L * 60 * 60)); // 1 hour
                        request.setCallback(new NetworkService.CacheSetting());
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Result<List<Products>>>() {
                    @Override
                    protected Result<List<Products>> run(String s) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkBrand", "[listProducts]" + s);
                        // The TypeToken captures both generic levels, so each list element becomes
                        // a Products and not a map.
                        return gson.fromJson(s, new com.google.gson.reflect.TypeToken<Result<List<Products>>>() {
                        }.getType());
                    }
                });
    }

    /**
     * Joins ids with commas and no spaces, in the collection's iteration order, keeping
     * duplicates. For example, [3, 7, 9] gives 3,7,9, a single id gives just that id, and an empty
     * collection gives an empty string.
     */
    private static String joinIds(Collection<Long> ids) {
        int length = ids.size();
        // Returning early on empty lets the code below append the first id before the loop, so no
        // leading comma is written.
        if (length <= 0)
            return "";

        Iterator<Long> it = ids.iterator();
        StringBuilder builder = new StringBuilder();
        builder.append(it.next());
        while (it.hasNext()) {
            builder.append(",");
            builder.append(it.next());
        }
        return builder.toString();
    }

    /**
     * One brand's products: id plus two JSON strings, info and prodObjs, which are decoded on
     * demand.
     */
    @TypeMarker
    public static class Products extends Model {
        private long id;
        private String info;

        @SerializedName("prodObjs")
        private String productObjects;

        public ProductObjects getProductObjects() {
            // Any parse failure is swallowed and yields null, as does a null prodObjs string, so
            // callers must check for null rather than catch.
            try {
                return gson.fromJson(productObjects, new com.google.gson.reflect.TypeToken<ProductObjects>() {
                }.getType());
            } catch (Throwable ignore) {
            }
            return null;
        }

        /**
         * Same null-on-failure rule, applied to the info string decoded into Info.
         */
        public Info getInfo() {
            try {
                return gson.fromJson(info, new com.google.gson.reflect.TypeToken<Info>() {
                }.getType());
            } catch (Throwable ignore) {
            }
            return null;
        }
    }

    /**
     * Decoded from a prodObjs string; each list stays null when its key is absent.
     */
    @TypeMarker
    public static class ProductObjects extends Model {
        private List<SkinCare> skinCare;
        private List<Look> looks;
        private List<Sku> skus;

        public List<SkinCare> getSkinCare() {
            return skinCare;
        }

        public List<Look> getLooks() {
            return looks;
        }

        public List<Sku> getSkus() {
            return skus;
        }
    }

    @TypeMarker
    public static class Info extends Model {
        private boolean enableSkuLink;

        public boolean isEnableSkuLink() {
            return enableSkuLink;
        }
    }

    @TypeMarker
    public static class Sku extends Model {
        private String guid;

        public String getGuid() {
            return guid;
        }
    }

    @TypeMarker
    public static class Look extends Model {
        private String name;
        private String thumb;
        private String guid;

        public String getGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }

        /**
         * Parses the stored thumb string into an Android Uri on every call.
         */
        public Uri getThumb() {
            return Uri.parse(thumb);
        }
    }

    @TypeMarker
    public static class SkinCare extends Model {
        private String prodId;

        public String getProdId() {
            return prodId;
        }
    }

    /**
     * Returned by getFormProducts; like Products it stores info and prodObjs as JSON strings, and
     * its getters return null on any parse failure.
     */
    @TypeMarker
    public static class FormProducts extends Model {
        private String formId;
        private String info; // Info
        private String prodObjs; // ProductObjects

        public ProductObjects getProductObjects() {
            try {
                return gson.fromJson(prodObjs, new com.google.gson.reflect.TypeToken<ProductObjects>() {
                }.getType());
            } catch (Throwable ignore) {
            }
            return null;
        }

        public Info getInfo() {
            try {
                return gson.fromJson(info, new com.google.gson.reflect.TypeToken<Info>() {
                }.getType());
            } catch (Throwable ignore) {
            }
            return null;
        }
    }

    /**
     * Always async with a CacheSetting callback but, unlike getProducts, with no TimeGapPolicy
     * handler.
     */
    public static PromisedTask<?, ?, Result<FormProducts>> getFormProducts(final String formId) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager manager) {
                        HttpRequest request = new HttpRequest(manager.response.brand.getFormProds);
                        request.addFormField("formId", formId);
                        request.setAsync(true);
                        request.setCallback(new NetworkService.CacheSetting());
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Result<FormProducts>>() {
                    @Override
                    protected Result<FormProducts> run(String s) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkBrand", "[getFormProds]" + s);
                        return gson.fromJson(s, new com.google.gson.reflect.TypeToken<Result<FormProducts>>() {
                        }.getType());
                    }
                });
    }

    /*
     * Service Hours
     */

    @TypeMarker
    public static class ServiceHours extends Model {
        private List<SpecialServiceHour> special;
        private List<NormalServiceHour> normal;

        public List<SpecialServiceHour> getSpecial() {
            return special;
        }

        public List<NormalServiceHour> getNormal() {
            return normal;
        }
    }

    /**
     * Six int fields read under their own names as JSON keys; any absent key reads as 0. Getters
     * capitalize the name, so bDay is read by getBDay.
     */
    @TypeMarker
    public static class NormalServiceHour extends Model {
        private int bDay;
        private int bHr;
        private int bMin;
        private int eDay;
        private int eHr;
        private int eMin;

        public int getBDay() {
            return bDay;
        }

        public int getEDay() {
            return eDay;
        }

        public int getBHr() {
            return bHr;
        }

        public int getEHr() {
            return eHr;
        }

        public int getBMin() {
            return bMin;
        }

        public int getEMin() {
            return eMin;
        }
    }

    /**
     * Eight int fields, each 0 when its key is absent; it has bMon/eMon and bDate/eDate where
     * NormalServiceHour has bDay/eDay.
     */
    @TypeMarker
    public static class SpecialServiceHour extends Model {
        private int bMon;
        private int eMon;
        private int bDate;
        private int eDate;
        private int bHr;
        private int bMin;
        private int eHr;
        private int eMin;

        public int getBMon() {
            return bMon;
        }

        public int getEMon() {
            return eMon;
        }

        public int getBDate() {
            return bDate;
        }

        public int getEDate() {
            return eDate;
        }

        public int getBHr() {
            return bHr;
        }

        public int getEHr() {
            return eHr;
        }

        public int getBMin() {
            return bMin;
        }

        public int getEMin() {
            return eMin;
        }
    }

    /**
     * Reply of the service-hours query, parsed with no Result envelope; serviceHours is a JSON
     * string decoded on each getServiceHours call, which gives null when the string is absent.
     */
    @TypeMarker
    public static class ServiceHoursResult extends Model {
        private String serviceHours; // ServiceHours

        public ServiceHours getServiceHours() {
            return gson.fromJson(serviceHours, ServiceHours.class);
        }
    }

    /**
     * Requests service hours with no brandId field.
     */
    public static PromisedTask<?, ?, ServiceHoursResult> getServiceHours() {
        return getServiceHoursForBrand(null);
    }

    /**
     * brandId is added only when non-empty, so null and "" both behave like getServiceHours().
     * Every request is async and calls setIgnoreCache(true). It gets a one-day TimeGapPolicy
     * (86,400,000 ms) as success handler plus a CacheSetting callback, the same settings as
     * DoNetworkBA.queryIsBAWithCache with useCache true.
     */
    public static PromisedTask<?, ?, ServiceHoursResult> getServiceHoursForBrand(final String brandId) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager manager) {
                        final HttpRequest request = new HttpRequest(manager.response.brand.getServiceHours);

                        if (!TextUtils.isEmpty(brandId)) {
                            request.addFormField("brandId", brandId);
                        }

                        request.setAsync(true);
                        request.setIgnoreCache(true);
                        request.setSuccessHandler(new CachePolicies.TimeGapPolicy(1000L * 60 * 60 /*1hr*/ * 24)); // 1 day
                        request.setCallback(new NetworkService.CacheSetting());

                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, ServiceHoursResult>() {
                    @Override
                    protected ServiceHoursResult run(String s) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkBrand", "[getServiceHours]" + s);

                        return gson.fromJson(s, ServiceHoursResult.class);
                    }
                });
    }
}
