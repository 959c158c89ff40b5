/*
 * Lazily created singleton that keeps a list of product guids. fetchProducts requests the guids
 * through MakeupApi.FetchVersion and replaces the list with the response's guids on the main
 * thread. Until that succeeds, getProducts returns the earlier list, which starts out empty.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GuidListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public class PerfectColorProductHelper {

    /**
     * Starts as Collections.emptyList(), which is immutable; getProducts hands out this same
     * reference, not a copy.
     */
    private List<String> products = Collections.emptyList();

    private PerfectColorProductHelper() {

    }

    public static PerfectColorProductHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void fetchProducts() {
        io.reactivex.observers.DisposableSingleObserver<GuidListResponse> observer = new io.reactivex.observers.DisposableSingleObserver<GuidListResponse>() {
            @Override
            public void onSuccess(GuidListResponse guidListResponse) {
                onGuids(guidListResponse);
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors are only logged, and the stored list stays as it was.
                Log.e("GetProductForPerfectColorHelper", "GetProductForPerfectColorHelper " + throwable);
            }

            public void onGuids(GuidListResponse guidListResponse) {
                setProducts(guidListResponse.getGuids());
            }
        };

        MakeupApi.FetchVersion version = new MakeupApi.FetchVersion();
        version.toObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(observer);
    }

    private void setProducts(List<String> products) {
        this.products = products;
    }

    public List<String> getProducts() {
        return products;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final PerfectColorProductHelper INSTANCE = new PerfectColorProductHelper();
    }
}
