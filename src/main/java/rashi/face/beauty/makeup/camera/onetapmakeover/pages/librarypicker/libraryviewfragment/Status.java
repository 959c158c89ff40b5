/*
 * Holds which library view is showing and, optionally, which album it is on, and can be saved and
 * restored through Java serialization. It starts on the album view with no album chosen.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.libraryviewfragment;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;

public class Status implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts on ALBUM_VIEW, so a new Status with nothing set points at the album list.
     */
    private LibraryViewFragment.ViewType mViewType = LibraryViewFragment.ViewType.ALBUM_VIEW;
    /**
     * Stays null until setAlbumId is called; the boxed type lets "no album" be told apart from any
     * real id.
     */
    private Long mAlbumId;

    public LibraryViewFragment.ViewType getViewType() {
        return mViewType;
    }

    public void setViewType(LibraryViewFragment.ViewType viewType) {
        this.mViewType = viewType;
    }

    public Long getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(Long albumId) {
        this.mAlbumId = albumId;
    }


    /**
     * Turns any failure while reading the default fields into an unchecked IllegalStateException,
     * so a stream that cannot be read stops deserialization with that error.
     */
    private void readObject(ObjectInputStream s) {
        try {
            s.defaultReadObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeObject(ObjectOutputStream s) {
        try {
            s.defaultWriteObject();
        } catch (Exception e) {
        }
    }

    public String toString() {
        StringBuilder logMsg = new StringBuilder();

        return logMsg.toString();
    }
}
