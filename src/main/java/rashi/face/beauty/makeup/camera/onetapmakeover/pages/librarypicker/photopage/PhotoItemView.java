/*
 * A square grid cell that shows one photo thumbnail, with an optional zoom button and a selection
 * icon. The constructor inflates the cell layout into this view and keeps references to its child
 * views; later setters show or hide those children or change how they look. Tapping the zoom
 * button finds the album of the bound item's file and asks the library fragment to open its zoom
 * view for that image.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.ItemView;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.ThumbnailLoadTask;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LibraryPickerActivity;

@SuppressLint("ViewConstructor")
public class PhotoItemView extends ItemView {
    protected EmptyPhotoItem item;

    protected View zoomButton, selectIcon;
    public ThumbnailLoadTask model;

    protected final View rootView;

    public PhotoItemView(Context context, EmptyPhotoItem item) {
        super(context);

        this.item = item;

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated layout as children of this view, so
        // rootView is this view itself.
        rootView = inflater.inflate(R.layout.view_item_photo, this);
        imageView = (ImageView) rootView.findViewById(R.id.photoItemImage);
        zoomButton = rootView.findViewById(R.id.photoItemZoomBtn);
        // The zoom button and the select icon may be missing from the layout; every later use
        // checks for null before touching them.
        if (zoomButton != null) {
            zoomButton.setOnClickListener(zoomClickListener);
        }
        selectIcon = rootView.findViewById(R.id.photoItemSelectIcon);
    }


    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Builds an EXACTLY spec from the given width and uses it for both dimensions, so a cell
        // measured at 360 px wide is laid out as 360 x 360.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public EmptyPhotoItem getItem() {
        return item;
    }

    public void setItem(EmptyPhotoItem item) {
        // resetImage runs first, while the old item is still stored, and the new item is stored
        // afterwards.
        resetImage();
        this.item = item;
    }

    public void setSelectIconVisible(boolean visible) {
        // GONE takes the view out of the layout entirely instead of only hiding it.
        int vis = visible ? View.VISIBLE : View.GONE;
        if (selectIcon != null) {
            selectIcon.setVisibility(vis);
        }
    }


    public void setZoomVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        if (zoomButton != null) {
            zoomButton.setVisibility(vis);
        }
    }

    public void setSelected(boolean selected) {
        if (selectIcon != null) {
            selectIcon.setSelected(selected);
            // An unselected icon is drawn at half opacity and a selected one fully opaque.
            selectIcon.setAlpha(selected ? 1f : 0.5f);
        }
    }

    View.OnClickListener zoomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Assumes this cell sits inside LibraryPickerActivity; any other context makes the
            // cast throw.
            LibraryPickerActivity activity = (LibraryPickerActivity) context;
            Long albumId = DatabaseHub.getPhotoTable().getAlbumId(item.getFileId());
            // If the photo table returns no album for the item's file, the click does nothing.
            if (albumId == null)
                return;

            LibraryViewFragment libraryFragment = (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
            libraryFragment.showPhotoZoomView(albumId, item.getImageId(), true);
        }
    };
}
