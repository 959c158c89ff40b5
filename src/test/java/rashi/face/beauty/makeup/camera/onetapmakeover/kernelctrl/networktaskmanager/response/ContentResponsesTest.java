/*
 * Checks two kinds of server response. A film-list response keeps only the films it can read, and
 * takes its total from the server's field. A brand-activation failure status becomes a readable
 * message.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilm;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

@RunWith(RobolectricTestRunner.class)
public class ContentResponsesTest {

    @Test
    public void aFilmListKeepsTheReadableFilmsAndTheServersCount() throws Exception {
        // Two of the three film entries survive parsing, because the first and last carry a filmId
        // and the middle one does not.
        BeautyFilmListResponse response = new BeautyFilmListResponse("{\"status\":\"ok\",\"totalCount\":7,\"filmList\":["
                + "{\"filmId\":3,\"source\":\"Youtube\",\"link\":\"https://video.example/v/3\",\"thumbnail\":\"https://video.example/t/3.jpg\",\"description\":\"Winged liner\"},"
                + "{\"source\":\"Youtube\"},"
                + "{\"filmId\":4,\"description\":\"Contour\"}]}");

        // Copied into a list so that films can be read by position, whatever collection getFilms
        // returns.
        List<BeautyFilm> films = new ArrayList<>(response.getFilms());
        assertEquals(2, films.size());
        assertEquals(3, films.get(0).getId());
        assertEquals("/v/3", films.get(0).getLinkUri().getPath());
        assertEquals("Winged liner", films.get(0).getDescription());
        assertNull(films.get(1).getThumbnailUri());
        // The count is the server's totalCount of 7, not the 2 films parsed.
        assertEquals(7, response.getTotalCount());

        // A non-ok status parses no body: the count stays at its -1 default and there is no film
        // list.
        BeautyFilmListResponse failed = new BeautyFilmListResponse("{\"status\":\"NOTFOUND\"}");
        assertEquals(YMKNetworkAPI.ResponseStatus.NOTFOUND, failed.getStatus());
        assertEquals(-1, failed.getTotalCount());
        assertNull(failed.getFilms());
    }

    @Test
    public void aFailedBrandActivationIsExplainedByItsStatus() {
        assertEquals("This brand code was not found.",
                BrandActivationResponse.buildErrorMessage(YMKNetworkAPI.ResponseStatus.NOTFOUND, 0, "c1"));
        // For NOTALLOWED the message ends with the brand code on its own line.
        assertTrue(BrandActivationResponse.buildErrorMessage(YMKNetworkAPI.ResponseStatus.NOTALLOWED, 0, "c1")
                .endsWith("\nc1"));
        // A zero time is the epoch, so only the century prefix is checked, which holds in any time
        // zone.
        assertTrue(BrandActivationResponse.buildErrorMessage(YMKNetworkAPI.ResponseStatus.EXPIRED, 0, "c1")
                .startsWith("This brand code expired on 19"));
        // OK is not a failure, so it has no message.
        assertEquals("", BrandActivationResponse.buildErrorMessage(YMKNetworkAPI.ResponseStatus.OK, 0, "c1"));
    }
}
