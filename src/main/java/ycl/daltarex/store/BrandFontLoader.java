/*
 * Produces a Single that waits for a live-info future and looks up that live's brand info. It
 * takes the first result's font URL and returns a Typeface loaded from a file in fontDir named
 * after the URL's last path segment. When that file is missing, the font is first downloaded over
 * HTTP. The two map steps share the fontFileName field: the first step writes it and the second
 * reads it to build the file path. Everything, including the blocking waits, runs on the io
 * scheduler.
 */
package ycl.daltarex.store;

import android.graphics.Typeface;

import com.pf.common.utility.Defaults;

import io.reactivex.functions.Function;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Future;

import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;

public class BrandFontLoader {
    private String fontDir;

    /**
     * Set by the first map step and read by the second, so it holds the name from the most recent
     * lookup on this loader.
     */
    private String fontFileName;

    public BrandFontLoader(String fontDir) {
        this.fontDir = fontDir;
    }

    public Single<Typeface> loadTypeface(Future<Live.GetLiveInfoResponse> getLiveinfoFuture) {
        return Single.fromFuture(getLiveinfoFuture)
                .map(new Function<Live.GetLiveInfoResponse, String>() {
                    @Override
                    public String apply(Live.GetLiveInfoResponse response) throws Exception {
                        // Blocks on the brand-info request for the response's brandUserId; any
                        // exception it throws ends the Single with an error.
                        ArrayList<Live.BrandInfo.BrandInfoResult> infoResultList = NetworkLive.getBrandInfo(Defaults.orZero(response.brandUserId)).get().result;
                        // A missing list or a missing font path ends the chain without a typeface.
                        if (infoResultList == null)
                            return null;
                        // Only the first brand result is used; an empty list throws here and fails
                        // the Single.
                        String fontUrl = infoResultList.get(0).fontPath;
                        if (fontUrl == null) return null;

                        // Takes the text after the last slash, e.g. "fonts/brand.ttf" gives
                        // "brand.ttf"; a URL with no slash gives lastIndexOf -1, so the whole
                        // string is used.
                        fontFileName = fontUrl.substring(fontUrl.lastIndexOf("/") + 1, fontUrl.length());
                        return fontUrl;
                    }
                })
                .map(new Function<String, Typeface>() {
                    @Override
                    public Typeface apply(String fontUrl) throws Exception {
                        File fontFile = new File(fontDir + File.separator + fontFileName);
                        // The cache check is by file name only, so a file already at that path is
                        // loaded without downloading again.
                        if (fontFile.exists())
                            return Typeface.createFromFile(fontFile);
                        // An empty placeholder is created before downloading; the catch block
                        // deletes it if the download fails.
                        fontFile.createNewFile();
                        // download
                        InputStream input = null;
                        FileOutputStream output = null;
                        HttpURLConnection connection = null;
                        try {
                            URL url = new URL(fontUrl);
                            connection = (HttpURLConnection) url.openConnection();
                            connection.connect();

                            // expect HTTP 200 OK, so we don't mistakenly save error report
                            // instead of the file
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                // Thrown inside the try, so it is caught below: the file is
                                // deleted and the caller sees the "io error" wrapper, not "http
                                // error".
                                throw new OnErrorNotImplementedException(new Throwable("http error"));
                            }
                            input = connection.getInputStream();
                            output = new FileOutputStream(fontFile);

                            // Copies the body in 4096-byte chunks until read returns -1.
                            byte[] data = new byte[4096];
                            int count;
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }
                        } catch (Exception e) {
                            // don't leave an incomplete font behind as a cached file
                            fontFile.delete();
                            throw new OnErrorNotImplementedException(new Throwable("io error"));
                        } finally {
                            // Close errors are ignored and the connection is still released
                            // afterwards.
                            try {
                                if (output != null)
                                    output.close();
                                if (input != null)
                                    input.close();
                            } catch (IOException ignored) {}
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        // Reached only after a complete download, with the streams already closed.
                        return Typeface.createFromFile(fontFile);
                    }
                })
                .subscribeOn(Schedulers.io());

    }
}
