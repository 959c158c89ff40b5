/*
 * Shows one album as a row: an image plus a name label and a photo count label, inflated from a
 * layout into this view. The adapter creates it with no album and later calls setAlbum, which
 * rewrites both labels from the new album. The thumbnailTask field is held here so the adapter can
 * cancel a load still running for this row.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.albumpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.ItemView;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.ThumbnailLoadTask;

@SuppressLint("ViewConstructor")
public class AlbumItemView extends ItemView {

    protected TextView displayNameView;
    protected TextView photoCountView;

    protected AlbumItem album;

    protected ThumbnailLoadTask thumbnailTask;

    public AlbumItemView(Context context, AlbumItem albumItem) {
        super(context);

        this.album = albumItem;

        LayoutInflater layoutInflater =
                (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is available the row is left without children and the three view fields
        // stay unset.
        if (layoutInflater == null) return;

        View root = layoutInflater.inflate(R.layout.view_item_album, this);
        imageView = (ImageView)root.findViewById(R.id.albumItemImage);
        displayNameView = (TextView)root.findViewById(R.id.albumDisplayName);
        photoCountView = (TextView)root.findViewById(R.id.albumDisplayPhotoCount);
    }

    /**
     * Resets the image before storing the new album, then rewrites both labels from it; the album
     * passed in must not be null.
     */
    public void setAlbum(AlbumItem albumItem) {
        resetImage();
        this.album = albumItem;
        updateLabels();
    }

    private void updateLabels() {
        String displayName = album.getName();

        int count = album.getPhotoCount();
        StringBuilder countStr = new StringBuilder();
        // Counts above 65536 are capped for display: 70000 shows as "65536+", while 65536 itself
        // shows as "65536".
        if (count > 0x10000) {
            countStr.append(0x10000);
            countStr.append("+");
        } else {
            countStr.append(count);
        }

        displayNameView.setText(displayName);
        photoCountView.setText(countStr.toString());
    }

    @Override
    public AlbumItem getItem() {
        return this.album;
    }
}
