/*
 * Singleton holding a vendor list that backs brand-name queries. fetchProducts only returns a
 * Single of the vendor response, observed on the main thread. The caller must pass the vendors to
 * setItems, and until then both name lists are empty.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public class ProductCatalog {
    private List<VendorsResponse.Vendor> items = Collections.emptyList();

    private ProductCatalog() {

    }

    public static ProductCatalog getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static io.reactivex.Single<VendorsResponse> fetchProducts() {
        MakeupApi.FetchMakeupMeta req = new MakeupApi.FetchMakeupMeta();
        return req.toObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public void setItems(List<VendorsResponse.Vendor> vendors) {
        this.items = vendors;
    }

    /**
     * Returns distinct brands in first-seen order; for example, vendors with brands [A, B, A] give
     * [A, B].
     */
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (VendorsResponse.Vendor vendor : items) {
            if (!names.contains(vendor.getBrand()))
                names.add(vendor.getBrand());
        }
        return names;
    }

    /**
     * Returns the brands of vendors whose isLuxury is true, keeping duplicates, so two luxury
     * vendors of brand A give [A, A].
     */
    public List<String> getEnabledNames() {
        List<String> names = new ArrayList<>();
        for (VendorsResponse.Vendor vendor : items) {
            if (vendor.isLuxury())
                names.add(vendor.getBrand());
        }
        return names;
    }

    private static class InstanceHolder {
        private static final ProductCatalog INSTANCE = new ProductCatalog();
    }

}
