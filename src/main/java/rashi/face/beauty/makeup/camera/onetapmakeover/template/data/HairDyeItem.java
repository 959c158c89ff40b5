/*
 * Holds one hair-dye entry as a flat record of nine String attributes and seven lists of untyped
 * elements, all public and final. The no-argument constructor fills every field with an empty
 * string or an immutable empty list, so no field is null on an instance it builds.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template.data;

import com.pf.common.json.TypeMarker;

import java.util.Collections;
import java.util.List;

@TypeMarker
public class HairDyeItem {
	/**
	 * Shared all-empty instance. Its lists come from Collections.emptyList(), so adding to any of
	 * them throws UnsupportedOperationException.
	 */
	public static final HairDyeItem EMPTY = new HairDyeItem();

	public final String attr_sku_guid;
	public final String attr_guid;
	public final String attr_item_thumbnail;
	public final String attr_item_thumbnail_indexed;
	public final String attr_item_palette_thumbnail;
	public final String attr_color_number;
	public final String attr_color_intensities;
	public final String attr_shine_intensities;
	public final String attr_hair_dye_mode;

    /**
     * Elements are typed only as Object, so readers must check and cast each one themselves.
     */
    public final List<Object> patterns;
    public final List<Object> colors;

    public final List<Object> shimmer_intensities;

    public final List<Object> color_is_shimmers;
    public final List<Object> styles;
    public final List<Object> supported_patterns;
    public final List<Object> textures;


    public HairDyeItem() {
		attr_sku_guid = "";
		attr_guid = "";
		attr_item_thumbnail = "";
		attr_item_thumbnail_indexed = "";
		attr_item_palette_thumbnail = "";
		attr_color_number = "";
		attr_color_intensities = "";
		attr_shine_intensities = "";
		attr_hair_dye_mode = "";
		patterns = Collections.emptyList();
		colors = Collections.emptyList();
		shimmer_intensities = Collections.emptyList();
		color_is_shimmers = Collections.emptyList();
		styles = Collections.emptyList();
		supported_patterns = Collections.emptyList();
		textures = Collections.emptyList();
	}
}
