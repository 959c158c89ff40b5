/*
 * Fetches the default config and stores its color code in ColorCodeHolder on the main thread. On
 * failure the holder is set to an empty string instead, so a value is written in either case.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.pf.ymk.model.ColorCodeHolder;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public class ModelLoader {

    public static void loadModelData() {
        io.reactivex.observers.DisposableSingleObserver<ColorCodeResponse> observer = new io.reactivex.observers.DisposableSingleObserver<ColorCodeResponse>() {
            @Override
            public void onSuccess(ColorCodeResponse response) {
                handleColorCode(response);
            }

            @Override
            public void onError(Throwable throwable) {
                ColorCodeHolder.setColorCode("");
            }

            public void handleColorCode(ColorCodeResponse response) {
                ColorCodeHolder.setColorCode(response.getColorCode());
            }
        };

        MakeupApi.FetchDefaultConfig config = new MakeupApi.FetchDefaultConfig();
        // The observer is a local that nothing keeps, so this method offers no way to cancel the
        // request once it is subscribed.
        config.toObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(observer);
    }
}
