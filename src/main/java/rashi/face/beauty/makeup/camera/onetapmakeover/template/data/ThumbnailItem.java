/*
 * Pairs a guid with a thumbnail string; the public constructor and the shared EMPTY both start
 * with empty strings.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template.data;

import com.pf.common.json.TypeMarker;

@TypeMarker
public class ThumbnailItem {
	public static final ThumbnailItem EMPTY = new ThumbnailItem();

	public final String attr_guid;
    public final String attr_thumbnail;

    public ThumbnailItem() {
        attr_guid = "";
        attr_thumbnail = "";
    }
}
