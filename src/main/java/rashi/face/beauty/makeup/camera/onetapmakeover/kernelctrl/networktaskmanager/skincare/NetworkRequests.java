/*
 * Supplies request builders and response parsers for four skincare endpoints: status, brand
 * catalog, brand details and product details. Each get...Request method returns a ValueProvider
 * that builds a new HttpRequest each time it is invoked. The build adds the common parameters plus
 * either a country parameter or a JSON array of ids. Each get...Parser method returns a Gson
 * converter for the matching response model, built on the shared GsonBaseResponse.GSON instance.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import java.util.Collection;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.JsonListUtil;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public final class NetworkRequests {
    public static ValueProvider getSkincareRequest() {
        // The lambda defers building until the provider is called, so each call yields a new
        // request with the parameters current at that moment.
        return () -> {
            return buildSkincareRequest();
        };
    }

    private static HttpRequest buildSkincareRequest() {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getSkincareStatusUrl());
        YMKNetworkAPI.addCommonParameters(request);
        // Status and catalog requests get the region under the parameter name country; the brand
        // and product requests do not.
        RegionUtils.applyRegion(request, "country");
        return request;
    }

    public static Converter<SkincareListResponse> getSkincareParser() {
        // The empty anonymous TypeToken subclass keeps the generic type available at runtime for
        // Gson to deserialize into.
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<SkincareListResponse>() {
        });
    }

    public static ValueProvider getBrandCatalogRequest() {
        return () -> {
            return buildBrandCatalogRequest();
        };
    }

    private static HttpRequest buildBrandCatalogRequest() {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getSkincareBrandListUrl());
        YMKNetworkAPI.addCommonParameters(request);
        RegionUtils.applyRegion(request, "country");
        return request;
    }

    public static Converter<BrandCatalogResponse> getBrandCatalogParser() {
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<BrandCatalogResponse>() {
        });
    }

    public static ValueProvider getBrandListRequest(final Collection<String> requestParams) {
        // The collection is captured by reference and read only when the provider runs, so changes
        // made to it before then are included.
        return () -> {
            return buildBrandListRequest(requestParams);
        };
    }

    private static HttpRequest buildBrandListRequest(final Collection requestParams) {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getSkincareBrandsUrl());
        YMKNetworkAPI.addCommonParameters(request);
        // All ids go into one form field as a JSON array string.
        request.addFormField("brandIds", JsonListUtil.toJsonArrayString(requestParams));
        return request;
    }

    public static Converter<BrandListResponse> getBrandListParser() {
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<BrandListResponse>() {
        });
    }

    public static ValueProvider getProductListRequest(final Collection<String> requestParams) {
        return () -> {
            return buildProductListRequest(requestParams);
        };
    }

    private static HttpRequest buildProductListRequest(final Collection requestParams) {
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getSkincareProductsUrl());
        YMKNetworkAPI.addCommonParameters(request);
        request.addFormField("productIds", JsonListUtil.toJsonArrayString(requestParams));
        return request;
    }

    public static Converter<ProductListResponse> getProductListParser() {
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<ProductListResponse>() {
        });
    }
}
