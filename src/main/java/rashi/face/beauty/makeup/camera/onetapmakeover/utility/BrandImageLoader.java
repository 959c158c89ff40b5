/*
 * Downloads brand watermark and logo images through a cached thumbnail download and emits each
 * local file path as a Single. Both public loaders build a download request from the current time,
 * a fixed category string and the escaped URL, then share fetchImage, which maps the downloaded
 * File to its path.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.google.common.net.UrlEscapers;

import java.io.File;
import java.net.URI;

import io.reactivex.functions.Function;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.CachedFileDownloads;

public final class BrandImageLoader {
    public static io.reactivex.Single<String> loadWatermark(String url) {
        return fetchImage(new YMKNetworkAPI.DownloadRequest(
                System.currentTimeMillis(),
                "consultation_brand_watermark",
                URI.create(UrlEscapers.urlFragmentEscaper().escape(url))
        ));
    }

    public static io.reactivex.Single<String> loadLogo(String url) {
        return fetchImage(new YMKNetworkAPI.DownloadRequest(
                System.currentTimeMillis(),
                "consultation_brand_logo",
                URI.create(UrlEscapers.urlFragmentEscaper().escape(url))
        ));
    }

    /**
     * Only the success value is mapped; a failure from fetchFile passes through the Single
     * unchanged.
     */
    private static io.reactivex.Single<String> fetchImage(YMKNetworkAPI.DownloadRequest request) {
        return new CachedFileDownloads.ResourceThumbnailDownload(
                request
        ).fetchFile()
                .map(new Function<File, String>() {
                    @Override
                    public String apply(File file) throws Exception {
                        return file.getPath();
                    }
                });
    }
}
