/*
 * A vertical album list that owns its adapter. At construction it sets a linear layout, a divider
 * and an adapter with stable ids, then routes taps to the library fragment. A tap on the sample
 * album asks the fragment to confirm a download, and any other album opens that album's photos by
 * id. reloadAlbums starts an asynchronous reload through the adapter.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.albumpage;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;

public final class AlbumView extends RecyclerView {

    private AlbumViewAdapter adapter;
    private LibraryViewFragment libraryFragment;

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(final Context context) {
        // In the layout editor preview nothing is set up and the adapter stays null, which is why
        // reloadAlbums checks it.
        if (isInEditMode()) return;

        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        this.setLayoutManager(manager);

        // add album view divider
        this.addItemDecoration(new AlbumViewAdapter.AlbumDivider(R.dimen.t1dp));

        adapter = new AlbumViewAdapter(context);
        adapter.setHasStableIds(true);
        this.setAdapter(adapter);
        adapter.setOnItemClickListener(new AlbumViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The fragment is read at tap time, so setLibraryViewFragment must have been
                // called before the first tap arrives.
                AlbumItem albumItem = adapter.getAlbum(position);
                if(albumItem.isSample()) {
                    libraryFragment.confirmDownload();
                }else{
                    long albumId = albumItem.getId();
                    libraryFragment.showAlbumPhotos(albumId, true);
                }
            }
        });
    }

    public void setLibraryViewFragment(LibraryViewFragment lf) {
        libraryFragment = lf;
    }

    public void reloadAlbums() {
        if (adapter != null) adapter.loadAlbums();
    }
}
