/*
 * Renders a circular magnifier over a frame. Fragments inside the radius around the magnifier
 * center sample a second texture around the content center, shrunk by the magnification; other
 * fragments show the input unchanged. Then it lays on either an overlay image or a feathered white
 * ring around the circle, and optionally a sight overlay centered on the content center. Centers
 * and radius are kept as fractions of the frame, and the setters turn them into pixel uniforms, so
 * onSizeChanged resends them whenever the frame size changes. onInit must run before the setters,
 * because it fetches the uniform locations and creates the stored center points.
 */
package com.torletro.clgpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

public class MagnifierFilter extends BaseGLFilter
{
    /**
     * Stored as fractions of the frame, not pixels, so (0.5, 0.5) is the middle at any size.
     */
    private PointF contentCenter;
    private PointF center;
    /**
     * Fraction of the shorter frame side; onPrepareDraw also uses it to scale both overlay images.
     */
    private float radiusRatio;
    /**
     * A value of -1 means no texture: nothing is bound, and for the two overlays the matching
     * validity flag is sent as 0.
     */
    private int magnifiedTextureId;
    private int blendTextureId;
    private int sightTextureId;
    private int contentCenterLocation;
    private int centerLocation;
    private int radiusLocation;
    private int sizeLocation;
    private int magnificationLocation;
    /**
     * Pixel sizes the overlay images are measured against when their scale ratio is computed;
     * onInit sets both to 0.
     */
    private float blendBaseSize;
    private float sightBaseSize;
    private int blendSizeLocation;
    private int blendRatioLocation;
    private int blendAnchorLocation;
    private int validBlendTextureLocation;
    private int blendTextureLocation;
    private int sightTextureLocation;
    private int sightSizeLocation;
    private int sightRatioLocation;
    private int sightAnchorLocation;
    private int sightValidLocation;
    private int magnifiedTextureLocation;
    
    public MagnifierFilter() {
        // Inside the circle, a fragment at pixel offset d from the magnifier center samples the
        // magnified texture at content center + d / magnification, so with magnification 2 and a
        // 216 px radius the circle shows the 108 px around the content center. Without an overlay
        // the ring width is 0.004 of the shorter side: 4.32 px on a 1080-wide frame, so ring alpha
        // is 1 within 4.32 px of the boundary and fades to 0 at 6.48 px (1.5 times), on both
        // sides.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", "\n#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nvarying vec2 textureCoordinate;\n \nuniform vec2 magnifier_content_center_in_pixel;\nuniform vec2 magnifier_center_in_pixel;\nuniform float magnifier_radius_in_pixel;\nuniform vec2 width_height_in_pixel;\nuniform float magnifier_magnification;\n \nuniform sampler2D inputImageTexture;\nuniform sampler2D magnified_image_texture;\n \nuniform int is_magnifier_blend_image_texture_valid;\nuniform sampler2D magnifier_blend_image_texture;\nuniform vec2 blend_image_width_height_in_pixel;\nuniform float blend_image_ratio;\nuniform vec2 blend_image_anchor;\n \nuniform int is_magnifier_sight_blend_image_texture_valid;\nuniform sampler2D magnifier_sight_blend_image_texture;\nuniform vec2 sight_blend_image_width_height_in_pixel;\nuniform float sight_blend_image_ratio;\nuniform vec2 sight_blend_image_anchor;\n \nvoid main()\n{\n    vec2 coordinate_in_pixel = textureCoordinate * width_height_in_pixel; \n    vec4 result; \n    if (distance(coordinate_in_pixel, magnifier_center_in_pixel) < magnifier_radius_in_pixel)    {        vec2 mag_coordinate_in_pixel = (coordinate_in_pixel - magnifier_center_in_pixel) / magnifier_magnification + magnifier_content_center_in_pixel;        result = texture2D(magnified_image_texture, mag_coordinate_in_pixel / width_height_in_pixel);\n    }    else    {        result = texture2D(inputImageTexture, textureCoordinate);\n    }    if (is_magnifier_blend_image_texture_valid > 0)    {        vec4 blend_image_rgba = texture2D(magnifier_blend_image_texture, ((coordinate_in_pixel - magnifier_center_in_pixel) / blend_image_width_height_in_pixel) / vec2(blend_image_ratio) + blend_image_anchor);        result = mix(result, blend_image_rgba, blend_image_rgba.a);    }    else    {        float ring_width = 0.004 * min(width_height_in_pixel.x, width_height_in_pixel.y);        float ring_feather_factor = 1.5;        float distance_to_magnifier_boundary = distance(coordinate_in_pixel, magnifier_center_in_pixel) - magnifier_radius_in_pixel;        float ring_alpha = smoothstep(ring_feather_factor * (-ring_width), (-ring_width), distance_to_magnifier_boundary);        ring_alpha *= 1.0 - smoothstep(ring_width, ring_feather_factor * ring_width, distance_to_magnifier_boundary);        result = mix(result, vec4(1.0), ring_alpha);     }    if (is_magnifier_sight_blend_image_texture_valid > 0)    {        vec4 sight_blend_image_rgba = texture2D(magnifier_sight_blend_image_texture, ((coordinate_in_pixel - magnifier_content_center_in_pixel) / sight_blend_image_width_height_in_pixel) / vec2(sight_blend_image_ratio) + sight_blend_image_anchor);        result = mix(result, sight_blend_image_rgba, sight_blend_image_rgba.a);    }    gl_FragColor = result; \n}");
        // All three start absent, so until an id is set no extra unit is bound and onPrepareDraw
        // sends both overlay flags as 0.
        this.blendTextureId = -1;
        this.sightTextureId = -1;
        this.magnifiedTextureId = -1;
    }
    
    public void setMagnifiedTextureId(final int magnifiedTextureId) {
        this.magnifiedTextureId = magnifiedTextureId;
    }
    
    /**
     * Copies the coordinates into the point created in onInit instead of keeping the caller's
     * object, and needs onInit to have run. For example, (0.25, 0.5) on a 1080x1920 frame becomes
     * (270, 960) px.
     */
    public void setCenter(final PointF center) {
        this.center.x = center.x;
        this.center.y = center.y;
        final PointF pointF = new PointF(center.x * this.frameWidth, center.y * this.frameHeight);
        this.setFloatVec2(this.centerLocation, new float[] { pointF.x, pointF.y });
    }

    
    /**
     * Same conversion as setCenter, for the point the magnified view is taken around; the sight
     * overlay is also placed on it.
     */
    public void setContentCenter(final PointF contentCenter) {
        this.contentCenter.x = contentCenter.x;
        this.contentCenter.y = contentCenter.y;
        final PointF pointF = new PointF(contentCenter.x * this.frameWidth, contentCenter.y * this.frameHeight);
        this.setFloatVec2(this.contentCenterLocation, new float[] { pointF.x, pointF.y });
    }

    
    /**
     * Using the shorter side keeps the circle's relative size in both portrait and landscape: 0.2
     * on 1080x1920 gives 216 px.
     */
    public void setRadius(final float radiusRatio) {
        this.radiusRatio = radiusRatio;
        this.setFloat(this.radiusLocation, Math.min(this.frameWidth, this.frameHeight) * radiusRatio);
    }
    
    /**
     * Only the uniform is set and no field keeps the value, so onSizeChanged does not resend it.
     */
    public void setMagnification(final float magnification) {
        this.setFloat(this.magnificationLocation, magnification);
    }

    @Override
    public void onInit() {
        super.onInit();
        this.validBlendTextureLocation = GLES20.glGetUniformLocation(this.getProgram(), "is_magnifier_blend_image_texture_valid");
        this.blendTextureLocation = GLES20.glGetUniformLocation(this.getProgram(), "magnifier_blend_image_texture");
        this.blendSizeLocation = GLES20.glGetUniformLocation(this.getProgram(), "blend_image_width_height_in_pixel");
        this.blendRatioLocation = GLES20.glGetUniformLocation(this.getProgram(), "blend_image_ratio");
        this.blendAnchorLocation = GLES20.glGetUniformLocation(this.getProgram(), "blend_image_anchor");
        this.sightValidLocation = GLES20.glGetUniformLocation(this.getProgram(), "is_magnifier_sight_blend_image_texture_valid");
        this.sightTextureLocation = GLES20.glGetUniformLocation(this.getProgram(), "magnifier_sight_blend_image_texture");
        this.sightSizeLocation = GLES20.glGetUniformLocation(this.getProgram(), "sight_blend_image_width_height_in_pixel");
        this.sightRatioLocation = GLES20.glGetUniformLocation(this.getProgram(), "sight_blend_image_ratio");
        this.sightAnchorLocation = GLES20.glGetUniformLocation(this.getProgram(), "sight_blend_image_anchor");
        this.magnifiedTextureLocation = GLES20.glGetUniformLocation(this.getProgram(), "magnified_image_texture");
        this.contentCenterLocation = GLES20.glGetUniformLocation(this.getProgram(), "magnifier_content_center_in_pixel");
        this.centerLocation = GLES20.glGetUniformLocation(this.getProgram(), "magnifier_center_in_pixel");
        this.radiusLocation = GLES20.glGetUniformLocation(this.getProgram(), "magnifier_radius_in_pixel");
        this.sizeLocation = GLES20.glGetUniformLocation(this.getProgram(), "width_height_in_pixel");
        this.magnificationLocation = GLES20.glGetUniformLocation(this.getProgram(), "magnifier_magnification");
        this.contentCenter = new PointF(0.5f, 0.5f);
        this.center = new PointF(0.5f, 0.5f);
        // The default of 2 shows content in the circle at twice its size.
        this.setMagnification(2.0f);
        this.blendBaseSize = 0.0f;
        this.sightBaseSize = 0.0f;
    }
    
    @Override
    protected void onPrepareDraw() {
        // Uniform ints start at 0 after linking, so until a magnified texture id is first set the
        // magnified sampler reads texture unit 0.
        if (this.magnifiedTextureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.magnifiedTextureId);
            GLES20.glUniform1i(this.magnifiedTextureLocation, 1);
        }
        if (this.blendTextureId != -1) {
            GLES20.glUniform1i(this.validBlendTextureLocation, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.blendTextureId);
            GLES20.glUniform1i(this.blendTextureLocation, 2);
            // Overlay scale is radiusRatio divided by the overlay's base size as a fraction of the
            // shorter side. With radius 0.2, base 540 px and shorter side 1080, that is 0.2 / 0.5
            // = 0.4. The shader divides the overlay offset by this ratio, so a larger ratio draws
            // the overlay larger.
            final float blendRatio = this.radiusRatio / (this.blendBaseSize / Math.min(this.frameWidth, this.frameHeight));
            GLES20.glUniform1f(this.blendRatioLocation, blendRatio);
        }
        else {
            GLES20.glUniform1i(this.validBlendTextureLocation, 0);
        }
        if (this.sightTextureId != -1) {
            GLES20.glUniform1i(this.sightValidLocation, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.sightTextureId);
            GLES20.glUniform1i(this.sightTextureLocation, 3);
            // Same scaling for the sight overlay, using sightBaseSize.
            final float sightRatio = this.radiusRatio / (this.sightBaseSize / Math.min(this.frameWidth, this.frameHeight));
            GLES20.glUniform1f(this.sightRatioLocation, sightRatio);
        }
        else {
            GLES20.glUniform1i(this.sightValidLocation, 0);
        }
        super.onPrepareDraw();
    }
    
    @Override
    public void onSizeChanged(final int width, final int height) {
        super.onSizeChanged(width, height);
        // The shader multiplies texture coordinates by this size to work in pixels, so it has to
        // match the current frame.
        this.setFloatVec2(this.sizeLocation, new float[] { (float)width, (float)height });
        // Resending the stored fractions recomputes every pixel uniform from the new size;
        // otherwise the circle would keep its old pixel position and radius.
        this.setContentCenter(this.contentCenter);
        this.setCenter(this.center);
        this.setRadius(this.radiusRatio);
    }
}
