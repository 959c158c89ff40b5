package com.pf.ymk.template;

import android.content.ContentValues;

/**
 * One mask row of a template pattern: the pattern it belongs to, its number within the pattern,
 * the mask image, its shape (JSON), thumbnail, default color group, the 3D model files and the
 * hair warping strength.
 */
public class PatternItem
{
    private final String patternGuid;
    private final String maskId;
    private final String srcPath;
    private final String shapeJson;
    private final String thumbnailPath;
    private final String defaultColorGroup;
    private final String obbPath;
    private final String occluderPath;
    private final int hairWarpingStrength;

    public PatternItem(String patternGuid, String maskId, String srcPath, String shapeJson, String thumbnailPath,
                       String defaultColorGroup, String obbPath, String occluderPath, int hairWarpingStrength)
    {
        this.patternGuid = patternGuid;
        this.maskId = maskId;
        this.srcPath = srcPath;
        this.shapeJson = shapeJson;
        this.thumbnailPath = thumbnailPath;
        this.defaultColorGroup = defaultColorGroup;
        this.obbPath = obbPath;
        this.occluderPath = occluderPath;
        this.hairWarpingStrength = hairWarpingStrength;
    }

    public String getSrcPath() { return srcPath; }

    /** The row as the AccessoryInfo table stores it. */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("PatternGUID", patternGuid);
        values.put("MaskID", maskId);
        values.put("Src", srcPath);
        values.put("Shape", shapeJson);
        values.put("Thumbnail", thumbnailPath);
        values.put("DefaultColorGroup", defaultColorGroup);
        values.put("ObbPath", obbPath);
        values.put("OccluderPath", occluderPath);
        values.put("HairWarpingStrength", hairWarpingStrength);
        return values;
    }
}
