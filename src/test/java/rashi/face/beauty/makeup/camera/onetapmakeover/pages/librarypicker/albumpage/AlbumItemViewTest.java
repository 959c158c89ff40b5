/*
 * Checks that an album row shows the album's name and photo count, and that an AlbumItem takes its
 * stable id from the album and its thumbnail key from the cover image.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.albumpage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.AlbumEntry;

@RunWith(RobolectricTestRunner.class)
public class AlbumItemViewTest {

    @Test
    public void anAlbumRowShowsItsNameAndCountAndKeysItsThumbnailOnTheCover() {
        AlbumItemView view = new AlbumItemView(RuntimeEnvironment.getApplication(), null);
        // Album 5, named "Camera", has 12 photos and a cover image keyed 301.
        AlbumItem camera = new AlbumItem(new AlbumEntry(5L, "Camera", 12, 301L, 77L, "/dcim/a.jpg", 0L, false));
        view.setAlbum(camera);
        assertEquals("Camera", view.displayNameView.getText().toString());
        assertEquals("12", view.photoCountView.getText().toString());
        assertEquals("stable id is the album's", 5L, camera.getId());
        assertEquals("thumbnail key is the cover image", 301L, camera.getKey());

        // 70000 is above 65536, so the row shows the capped text "65536+" instead of the exact
        // count.
        view.setAlbum(new AlbumItem(new AlbumEntry(6L, "All", 70000, 1L, 1L, null, 0L, false)));
        assertEquals("65536+", view.photoCountView.getText().toString());
    }
}
