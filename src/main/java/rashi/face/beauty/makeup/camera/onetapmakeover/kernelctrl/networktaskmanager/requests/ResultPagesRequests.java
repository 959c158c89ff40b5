/*
 * Builds a request whose URL is not fixed but comes from NetworkService's init response, so it
 * must wait for that service to be ready. It is paired with a converter to GetResultPagesResponse.
 * Because the wait happens inside get(), the provider blocks whatever thread calls it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import com.torletro.beautycircle.model.network.NetworkService;
import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetResultPagesResponse;

class ResultPagesRequests {

    static ValueProvider resultPagesRequest(final Iterable<String> keys) {
        return () -> {
            String url = "";
            try {
                // get() waits here for NetworkService.ready() to finish, so it blocks the calling
                // thread until then.
                NetworkService.ready().toSingle().toFuture().get();
                // If either initResponse or its post section is null, url keeps its initial value
                // and the request below is built with it.
                if (NetworkService.initResponse != null && NetworkService.initResponse.post != null) {
                    url = NetworkService.initResponse.post.listPostByLookAct;
                }
            } catch (InterruptedException | ExecutionException | NullPointerException e) {
                // Passes the failure on to the caller
                Log.d("GetResultPages", "", e);
                if (e instanceof InterruptedException) {
                    // Catching InterruptedException clears the thread's interrupt flag, and
                    // setting it again lets code further up still see the interruption.
                    Thread.currentThread().interrupt();
                }
                throw Objects.requireNonNull(Exceptions.propagate(e));
            }

            HttpRequest request = new HttpRequest(url);
            // Each key becomes a separate "actCode" field, so two keys send two fields.
            for (String key : keys) {
                request.addFormField("actCode", key);
            }
            return request;
        };
    }

    static Converter<GetResultPagesResponse> resultPagesParser() {
        return ResultPagesRequests::parseResultPages;
    }

    private static GetResultPagesResponse parseResultPages(String value) {
        try {
            return new GetResultPagesResponse(value);
        } catch (Throwable e) {
            throw Objects.requireNonNull(Exceptions.propagate(e));
        }
    }
}
