/*
 * Warps a camera image on the GPU by moving each pixel's sampling position by a displacement read
 * from two lookup textures. Callers push per-frame LiveFaceDistortionMetadata through setMetadata,
 * mark readiness with setFrameReady, and supply the dx and dy table texture ids. On each draw,
 * onPrepareDraw holds a shared lock while it uploads rotated view coordinates, all shader uniforms
 * and the table bindings. In the fragment shader, a horizontal position selects and blends among
 * five affine maps into table space. The sampled deltas are then mapped back through the inverse
 * of that map, damped near the image edges, rotated, flipped and added to the input texture
 * coordinate.
 */
package com.torletro.clgpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CLMakeupLiveFaceDistortionFilter extends BaseGLFilter {
    /**
     * Guards metadata, frameReady and enabled, which setters write and onPrepareDraw reads; without it a
     * draw could upload a half-copied metadata.
     */
    private Object lock = new Object();
    /**
     * setMetadata copies values into this instance rather than keeping the caller's object.
     * onPrepareDraw and applyUniforms read it while the lock is held.
     */
    LiveFaceDistortionMetadata metadata = new LiveFaceDistortionMetadata();
    /**
     * Camera rotation, in degrees, that counts as upright. applyUniforms subtracts it from
     * metadata.rotation, and rotateTextureCoordinates compares against it plus 90, 180 and 270. It
     * defaults to 90.
     */
    private int rotationOffset = 90;
    /**
     * Sent as the correct_float uniform. When true, the shader remaps each sampled table channel
     * with CorrectFloatValue before decoding it. Only the public constructor sets it.
     */
    private boolean correctFloat = false;

    /**
     * Starts false, so nothing is warped until setFrameReady is called. No method in the class
     * sets it back to false.
     */
    private boolean frameReady = false;
    /**
     * Lets setEnabled turn the warp off without clearing metadata. While it is false, valid_flag
     * is forced to 0.
     */
    private boolean enabled = true;

    /**
     * -1 means no table texture has been set; onPrepareDraw then skips binding both tables.
     */
    private int dxTableTextureId = -1;
    private int dyTableTextureId = -1;

    /**
     * The four corners of the unit square, two floats each, in the order (0,0), (1,0), (0,1),
     * (1,1). rotateTextureCoordinates reorders these pairs.
     */
    protected static final float[] DEFAULT_TEXTURE_COORDS = {
        0.0f, 0.0f,
        1.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 1.0f
    };
    /**
     * Direct, native-ordered buffer for 8 floats (32 bytes). Android GL reads client vertex arrays
     * only from direct buffers. It is refilled on every draw.
     */
    protected FloatBuffer textureCoordBuffer 			= ByteBuffer.allocateDirect(DEFAULT_TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * Location of the input_view_texture_coordinate attribute. The vertex shader turns this
     * per-corner coordinate into (u, v, 1), which drives offset_h, the table lookup and the
     * boundary damping.
     */
    protected int viewTextureCoordLocation;
    private int dxTableTextureLocation;
    private int dyTableTextureLocation;

    protected int validFlagLocation;
    protected int rotationLocation;
    protected int verticalFlipLocation;
    protected int correctFloatLocation;
    protected int warpValueFactorLocation;
    protected int gpuFloatFactorsLocation;
    /**
     * The seven vec4 uniforms and one vec2 uniform from here on carry the 30 transform factors in
     * order. Each shader name spells out which x and y components of which set it holds.
     */
    protected int transFactorsX00Location;
    protected int transFactorsY01Location;
    protected int transFactorsX12Location;
    protected int transFactorsX20Location;
    protected int transFactorsY21Location;
    protected int transFactorsX32Location;
    protected int transFactorsX40Location;
    protected int transFactorsY41Location;
    protected int horiTransFactorsLocation;
    protected int horiOffset012Location;
    protected int horiOffset345Location;
    protected int boundaryFactorsXLocation;
    protected int boundaryFactorsYLocation;

    /**
     * Lets subclasses supply their own shaders; correctFloat then stays false.
     */
    protected CLMakeupLiveFaceDistortionFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    /**
     * The vertex shader passes the image coordinate through and extends the view coordinate to (u,
     * v, 1), so each three-component factor vector acts as an affine map through a dot product.
     * GetInverseTransformFactor inverts the 2x2 part of the chosen map and clamps the determinant
     * to at least f_epsilon in size, so a degenerate map yields large but finite values. For
     * example, x factors (2, 0, t) and y factors (0, 4, t) give a determinant of 8 and an inverse
     * of (0.5, 0, 0, 0.25).
     */
    public CLMakeupLiveFaceDistortionFilter(boolean correct_float) {
        // GetTransformFactor splits offset_h at the six hori_offsets into seven bands. Below the
        // first breakpoint it uses set 0 alone and above the last it uses set 4 alone. Between
        // them it blends neighbouring sets with weights that agree at every breakpoint, so the map
        // changes without jumps. For example, halfway between the first two breakpoints the ratio
        // 0.5 smooths to 0.5, giving weights 0.667 and 0.333; at the second breakpoint both bands
        // give 0.5 and 0.5. If two neighbouring breakpoints are equal, that band is simply never
        // entered, so it never divides by zero.
        this("attribute vec4 position;" +
                "attribute vec4 inputTextureCoordinate;" +
                "attribute vec4 input_view_texture_coordinate;" +
                "varying vec2 textureCoordinate;" +
                "varying vec3 view_texture_coordinate;" +
                "varying float offset_h;" +
                "uniform vec3 hori_trans_factors;" +
                "void main()" +
                "{" +
                "    gl_Position = position;" +
                "    textureCoordinate = inputTextureCoordinate.xy;" +
                "    view_texture_coordinate = vec3(input_view_texture_coordinate.x, input_view_texture_coordinate.y, 1.0);" +
                "    offset_h = dot(hori_trans_factors, view_texture_coordinate);" +
                "}",
                "\n#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                        "precision highp float;\n" +
                        "#else\n" +
                        "precision mediump float;\n" +
                        "#endif\n" +

                        "varying vec2 textureCoordinate;" +
                        "varying vec3 view_texture_coordinate;" +
                        "varying float offset_h;" +
                        "uniform sampler2D inputImageTexture;" +
                        "uniform sampler2D dx_table_texture;" +
                        "uniform sampler2D dy_table_texture;" +

                        "uniform int valid_flag;" +
                        "uniform lowp int rotation;" +
                        "uniform lowp int vertical_flip;" +
                        "uniform lowp int correct_float;" +
                        "uniform float warp_value_factor;" +
                        "uniform vec4 gpu_float_factors;" +
                        "uniform vec4 trans_factors_x00x01x02y00;" +
                        "uniform vec4 trans_factors_y01y02x10x11;" +
                        "uniform vec4 trans_factors_x12y10y11y12;" +
                        "uniform vec4 trans_factors_x20x21x22y20;" +
                        "uniform vec4 trans_factors_y21y22x30x31;" +
                        "uniform vec4 trans_factors_x32y30y31y32;" +
                        "uniform vec4 trans_factors_x40x41x42y40;" +
                        "uniform vec2 trans_factors_y41y42;" +
                        "uniform vec3 hori_offset012;" +
                        "uniform vec3 hori_offset345;" +
                        "uniform vec3 boundary_factors_x;" +
                        "uniform vec3 boundary_factors_y;" +

                        "\n#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                        "const float f_epsilon = 0.0001;\n" +
                        "#else\n" +
                        "const float f_epsilon = 0.0005;\n" +
                        "#endif\n" +

                        "vec4 CorrectFloatValue(vec4 src_value)" +
                        "{" +
                        "    vec4 dst_value = src_value;" +
                        "    " +
                        "    if (src_value.x < 0.5)" +
                        "        dst_value.x = src_value.x * 256.0 / 255.0;" +
                        "    else" +
                        "        dst_value.x = (src_value.x - 1.0 / 256.0) * 256.0 / 255.0;" +
                        "    if (src_value.y < 0.5)" +
                        "        dst_value.y = src_value.y * 256.0 / 255.0;" +
                        "    else" +
                        "        dst_value.y = (src_value.y - 1.0 / 256.0) * 256.0 / 255.0;" +
                        "    if (src_value.z < 0.5)" +
                        "        dst_value.z = src_value.z * 256.0 / 255.0;" +
                        "    else" +
                        "        dst_value.z = (src_value.z - 1.0 / 256.0) * 256.0 / 255.0;" +
                        "    if (src_value.w < 0.5)" +
                        "        dst_value.w = src_value.w * 256.0 / 255.0;" +
                        "    else" +
                        "        dst_value.w = (src_value.w - 1.0 / 256.0) * 256.0 / 255.0;" +
                        "    " +
                        "    return dst_value;" +
                        "}" +

                        "void GetTransformFactor(float offset_h, vec3 h012, vec3 h345," +
                        "                        vec3 factors_x0, vec3 factors_y0, vec3 factors_x1, vec3 factors_y1," +
                        "                        vec3 factors_x2, vec3 factors_y2, vec3 factors_x3, vec3 factors_y3," +
                        "                        vec3 factors_x4, vec3 factors_y4, out vec3 trans_factors_x, out vec3 trans_factors_y)" +
                        "{" +
                        "    if (offset_h < h012.x)" +
                        "    {" +
                        "        trans_factors_x = factors_x0;" +
                        "        trans_factors_y = factors_y0;" +
                        "    }" +
                        "    else if (offset_h < h012.y)" +
                        "    {" +
                        "        float ratio = (offset_h - h012.x) / (h012.y - h012.x);" +
                        "        ratio = ratio * ratio * (3.0 - 2.0 * ratio);" +
                        "        float w0 = 1.0 / (1.0 + ratio);" +
                        "        float w1 = 1.0 - w0;" +
                        "        trans_factors_x = factors_x0 * w0 + factors_x1 * w1;" +
                        "        trans_factors_y = factors_y0 * w0 + factors_y1 * w1;" +
                        "    }" +
                        "    else if (offset_h < h012.z)" +
                        "    {" +
                        "        float ratio = (h012.z - offset_h) / (h012.z - h012.y);" +
                        "        float w0 = 0.5 * ratio;" +
                        "        float w1 = 0.5;" +
                        "        float w2 = 1.0 - w0 - w1;" +
                        "        trans_factors_x = factors_x0 * w0 + factors_x1 * w1 + factors_x2 * w2;" +
                        "        trans_factors_y = factors_y0 * w0 + factors_y1 * w1 + factors_y2 * w2;" +
                        "    }" +
                        "    else if (offset_h < h345.x)" +
                        "    {" +
                        "        float ratio = (h345.x - offset_h) / (h345.x - h012.z);" +
                        "        float w1 = 0.5 * ratio;" +
                        "        float w2 = 0.5;" +
                        "        float w3 = 1.0 - w1 - w2;" +
                        "        trans_factors_x = factors_x1 * w1 + factors_x2 * w2 + factors_x3 * w3;" +
                        "        trans_factors_y = factors_y1 * w1 + factors_y2 * w2 + factors_y3 * w3;" +
                        "    }" +
                        "    else if (offset_h < h345.y)" +
                        "    {" +
                        "        float ratio = (h345.y - offset_h) / (h345.y - h345.x);" +
                        "        float w2 = 0.5 * ratio;" +
                        "        float w3 = 0.5;" +
                        "        float w4 = 1.0 - w2 - w3;" +
                        "        trans_factors_x = factors_x2 * w2 + factors_x3 * w3 + factors_x4 * w4;" +
                        "        trans_factors_y = factors_y2 * w2 + factors_y3 * w3 + factors_y4 * w4;" +
                        "    }" +
                        "    else if (offset_h < h345.z)" +
                        "    {" +
                        "        float ratio = (h345.z - offset_h) / (h345.z - h345.y);" +
                        "        ratio = ratio * ratio * (3.0 - 2.0 * ratio);" +
                        "        float w4 = 1.0 / (1.0 + ratio);" +
                        "        float w3 = 1.0 - w4;" +
                        "        trans_factors_x = factors_x3 * w3 + factors_x4 * w4;" +
                        "        trans_factors_y = factors_y3 * w3 + factors_y4 * w4;" +
                        "    }" +
                        "    else" +
                        "    {" +
                        "        trans_factors_x = factors_x4;" +
                        "        trans_factors_y = factors_y4;" +
                        "    }" +
                        "}" +

                        "vec4 GetInverseTransformFactor(vec3 transform_factors_x, vec3 transform_factors_y)" +
                        "{" +
                        "    float determinant = transform_factors_x.x * transform_factors_y.y - transform_factors_x.y * transform_factors_y.x;" +
                        "    if (determinant >= 0.0)" +
                        "        determinant = max(determinant, f_epsilon);" +
                        "    else" +
                        "        determinant = min(determinant, -f_epsilon);" +
                        "    " +
                        "    float scale = 1.0 / determinant;" +
                        "    vec4 inv_factors = vec4(transform_factors_y.y * scale, transform_factors_x.y * (-scale)," +
                        "                            transform_factors_y.x * (-scale), transform_factors_x.x * scale);" +
                        "    " +
                        "    return inv_factors;" +
                        "}" +

                        "void AdjustVectorAtBoundary(float x, float y, inout float dx, inout float dy, vec3 factors_x, vec3 factors_y)" +
                        "{" +
                        "    float ratio_x = 0.0;" +
                        "    if (x < factors_x.y && dx < 0.0)" +
                        "        ratio_x = (factors_x.y - x) * factors_x.x;" +
                        "    else if (x > factors_x.z && dx > 0.0)" +
                        "        ratio_x = (x - factors_x.z) * factors_x.x;" +
                        "    else" +
                        "        ratio_x = 0.0;" +
                        "    float ratio_y = 0.0;" +
                        "    if (y < factors_y.y && dy < 0.0)" +
                        "        ratio_y = (factors_y.y - y) * factors_y.x;" +
                        "    else if (y > factors_y.z && dy > 0.0)" +
                        "        ratio_y = (y - factors_y.z) * factors_y.x;" +
                        "    else" +
                        "        ratio_y = 0.0;" +
                        "    float strength_x = max(1.0 - ratio_x * ratio_x, 0.0);" +
                        "    float strength_y = max(1.0 - ratio_y * ratio_y, 0.0);" +
                        "    dx *= strength_x;" +
                        "    dy *= strength_y;" +
                        "}" +

                        "void main()" +
                        "{\n" +
                        "    vec3 transform_factors_x = vec3(0.0);" +
                        "    vec3 transform_factors_y = vec3(0.0);" +
                        "    GetTransformFactor(offset_h, hori_offset012, hori_offset345," +
                        "                       trans_factors_x00x01x02y00.xyz, vec3(trans_factors_x00x01x02y00.w, trans_factors_y01y02x10x11.xy)," +
                        "                       vec3(trans_factors_y01y02x10x11.zw, trans_factors_x12y10y11y12.x), trans_factors_x12y10y11y12.yzw," +
                        "                       trans_factors_x20x21x22y20.xyz, vec3(trans_factors_x20x21x22y20.w, trans_factors_y21y22x30x31.xy)," +
                        "                       vec3(trans_factors_y21y22x30x31.zw, trans_factors_x32y30y31y32.x), trans_factors_x32y30y31y32.yzw," +
                        "                       trans_factors_x40x41x42y40.xyz, vec3(trans_factors_x40x41x42y40.w, trans_factors_y41y42)," +
                        "                       transform_factors_x, transform_factors_y);" +
                        "    " +

                        "    vec2 table_coordinate;" +
                        "    table_coordinate.x = dot(transform_factors_x, view_texture_coordinate);" +
                        "    table_coordinate.y = dot(transform_factors_y, view_texture_coordinate);" +
                        "    " +

                        "    vec4 dx_value = texture2D(dx_table_texture, table_coordinate);" +
                        "    vec4 dy_value = texture2D(dy_table_texture, table_coordinate);" +
                        "    if (correct_float != 0)" +
                        "    {" +
                        "        dx_value = CorrectFloatValue(dx_value);" +
                        "        dy_value = CorrectFloatValue(dy_value);" +
                        "    }" +
                        "    " +
                        "    float table_dx = (dot(dx_value, gpu_float_factors) - 0.5) * warp_value_factor;" +
                        "    float table_dy = (dot(dy_value, gpu_float_factors) - 0.5) * warp_value_factor;" +
                        "    " +

                        "    vec4 inv_transform_factors = GetInverseTransformFactor(transform_factors_x, transform_factors_y);" +
                        "    float dx = table_dx * inv_transform_factors.x + table_dy * inv_transform_factors.y;" +
                        "    float dy = table_dx * inv_transform_factors.z + table_dy * inv_transform_factors.w;" +
                        "    " +

                        "    AdjustVectorAtBoundary(view_texture_coordinate.x, view_texture_coordinate.y," +
                        "                           dx, dy, boundary_factors_x, boundary_factors_y);" +
                        "    " +

                        "    vec2 shift_vector = vec2(0.0);" +
                        "    if (rotation == 0)" +
                        "        shift_vector = vec2(dx, dy);" +
                        "    else if (rotation == 1)" +
                        "        shift_vector = vec2(dy, -dx);" +
                        "    else if (rotation == 2)" +
                        "        shift_vector = vec2(-dx, -dy);" +
                        "    else" +
                        "        shift_vector = vec2(-dy, dx);" +
                        "    " +

                        "    if (vertical_flip != 0)" +
                        "        shift_vector.y = -shift_vector.y;" +
                        "    " +

                        "    if (valid_flag == 0)" +
                        "        shift_vector = vec2(0.0);" +
                        "    " +

                        "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate + shift_vector);" +
                        "}"
        );
        // CorrectFloatValue multiplies channels below 0.5 by 256/255, and first subtracts 1/256
        // from the others. So 0.25 becomes about 0.2510 and 0.75 about 0.7490. Decoding then dots
        // the texel with gpu_float_factors, subtracts 0.5 and multiplies by warp_value_factor. A
        // decoded 0.6 with a factor of 0.1 gives a delta of 0.01.
        this.correctFloat = correct_float;
    }

    @Override
    public void onInit() {
        // Must stay before the lookups, which all query getProgram().
        super.onInit();

        // A name the compiled shader lacks yields -1. GL ignores glUniform calls made with
        // location -1, so a name mismatch here leaves that uniform silently unset.
        viewTextureCoordLocation			= GLES20.glGetAttribLocation(getProgram(), "input_view_texture_coordinate");
        dxTableTextureLocation 				= GLES20.glGetUniformLocation(getProgram(), "dx_table_texture");
        dyTableTextureLocation 				= GLES20.glGetUniformLocation(getProgram(), "dy_table_texture");

        validFlagLocation 					= GLES20.glGetUniformLocation(getProgram(), "valid_flag");
        rotationLocation 					= GLES20.glGetUniformLocation(getProgram(), "rotation");
        verticalFlipLocation 				= GLES20.glGetUniformLocation(getProgram(), "vertical_flip");
        correctFloatLocation 				= GLES20.glGetUniformLocation(getProgram(), "correct_float");
        warpValueFactorLocation 			= GLES20.glGetUniformLocation(getProgram(), "warp_value_factor");
        gpuFloatFactorsLocation 			= GLES20.glGetUniformLocation(getProgram(), "gpu_float_factors");
        transFactorsX00Location 			= GLES20.glGetUniformLocation(getProgram(), "trans_factors_x00x01x02y00");
        transFactorsY01Location 			= GLES20.glGetUniformLocation(getProgram(), "trans_factors_y01y02x10x11");
        transFactorsX12Location 			= GLES20.glGetUniformLocation(getProgram(), "trans_factors_x12y10y11y12");
        transFactorsX20Location 			= GLES20.glGetUniformLocation(getProgram(), "trans_factors_x20x21x22y20");
        transFactorsY21Location 			= GLES20.glGetUniformLocation(getProgram(), "trans_factors_y21y22x30x31");
        transFactorsX32Location 			= GLES20.glGetUniformLocation(getProgram(), "trans_factors_x32y30y31y32");
        transFactorsX40Location 			= GLES20.glGetUniformLocation(getProgram(), "trans_factors_x40x41x42y40");
        transFactorsY41Location 			= GLES20.glGetUniformLocation(getProgram(), "trans_factors_y41y42");

        horiTransFactorsLocation 			= GLES20.glGetUniformLocation(getProgram(), "hori_trans_factors");
        horiOffset012Location 				= GLES20.glGetUniformLocation(getProgram(), "hori_offset012");
        horiOffset345Location 				= GLES20.glGetUniformLocation(getProgram(), "hori_offset345");
        boundaryFactorsXLocation 			= GLES20.glGetUniformLocation(getProgram(), "boundary_factors_x");
        boundaryFactorsYLocation 			= GLES20.glGetUniformLocation(getProgram(), "boundary_factors_y");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Either id left at -1 keeps onPrepareDraw from binding either table.
     */
    public void setTableTextures(int dxTextureId, int dyTextureId) {
        this.dxTableTextureId = dxTextureId;
        this.dyTableTextureId = dyTextureId;
    }

    @Override
    public void onSizeChanged(final int width, final int height) {
        super.onSizeChanged(width, height);
    }

    @Override
    protected void onPrepareDraw() {
        // Holding the lock for the whole upload means metadata, frameReady and enabled all come
        // from one consistent state for this draw.
        synchronized (lock) {
            // rotateTextureCoordinates returns a new array, so this shared static array is never
            // modified.
            final float[] textureCoords	= DEFAULT_TEXTURE_COORDS;

            // clear() resets the position so the eight floats fit. position(0) then rewinds past
            // the put, because glVertexAttribPointer reads from the buffer's current position.
            textureCoordBuffer.clear();
            textureCoordBuffer.put(rotateTextureCoordinates(textureCoords, metadata.rotation));
            textureCoordBuffer.position(0);
            // Two floats per vertex, not normalized, and tightly packed (stride 0).
            GLES20.glVertexAttribPointer(viewTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
            GLES20.glEnableVertexAttribArray(viewTextureCoordLocation);

            applyUniforms();

            if (dxTableTextureId != -1 && dyTableTextureId != -1) {
                // The tables go on texture units 2 and 3, and each sampler uniform is set to the
                // matching unit number. If the number and the bound unit disagree, the shader
                // samples a different texture.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dxTableTextureId);
                GLES20.glUniform1i(dxTableTextureLocation, 2);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dyTableTextureId);
                GLES20.glUniform1i(dyTableTextureLocation, 3);
            }
        }
    }

    private boolean applyUniforms()
    {
        // All three conditions must hold. For example, valid metadata with frameReady still false
        // gives 0.
        int valid_flag = (metadata.is_valid && frameReady) ? 1 : 0;
        // Masks with enabled, so a valid, ready frame after setEnabled(false) still sends 0.
        valid_flag = valid_flag & (enabled ? 1 : 0);
        GLES20.glUniform1i(validFlagLocation, valid_flag);
        // With valid_flag 0 the shader zeroes the shift and samples the input unchanged. The
        // remaining uniforms are therefore skipped and keep whatever values the program last
        // received.
        if (valid_flag == 0)
            return false;

        // With the default offset of 90, metadata.rotation 0 gives -90, wraps to 270 and becomes
        // index 3; a rotation of 180 gives 90 and index 1. Only one 360 is added. Any result that
        // is still negative, is 360 or more, or is not exactly 90, 180 or 270 keeps index 0.
        int rotation = (metadata.rotation - rotationOffset);
        if (rotation < 0) rotation += 360;
        int rotation_index = 0;
        if (rotation == 90)
            rotation_index = 1;
        else if (rotation == 180)
            rotation_index = 2;
        else if (rotation == 270)
            rotation_index = 3;

        // For indices 0 to 3 the shader turns (dx, dy) into (dx, dy), (dy, -dx), (-dx, -dy) and
        // (-dy, dx) respectively, a quarter turn per step.
        GLES20.glUniform1i(rotationLocation, rotation_index);
        // Always 1 here, so the shader always negates the y component of the shift after rotating
        // it.
        GLES20.glUniform1i(verticalFlipLocation, 1);
        GLES20.glUniform1i(correctFloatLocation, (correctFloat) ? 1 : 0);
        // Multiplies each decoded table value once its 0.5 centre has been removed. A value of 0
        // makes every shift zero.
        GLES20.glUniform1f(warpValueFactorLocation, metadata.warp_value_factor);

        // Weights for the R, G, B and A channels of each table texel. Their dot product with the
        // texel is the encoded value.
        GLES20.glUniform4f(gpuFloatFactorsLocation,
                metadata.gpu_float_factors[0],
                metadata.gpu_float_factors[1],
                metadata.gpu_float_factors[2],
                metadata.gpu_float_factors[3]);

        // transform_factors holds five maps of six values each. Set k has its x factors at indices
        // 6k to 6k+2 and its y factors at 6k+3 to 6k+5. So set 1, at indices 6 to 11, starts in
        // the second uniform and fills the third.
        GLES20.glUniform4f(transFactorsX00Location,
                metadata.transform_factors[0],
                metadata.transform_factors[1],
                metadata.transform_factors[2],
                metadata.transform_factors[3]);

        GLES20.glUniform4f(transFactorsY01Location,
                metadata.transform_factors[4],
                metadata.transform_factors[5],
                metadata.transform_factors[6],
                metadata.transform_factors[7]);

        GLES20.glUniform4f(transFactorsX12Location,
                metadata.transform_factors[8],
                metadata.transform_factors[9],
                metadata.transform_factors[10],
                metadata.transform_factors[11]);

        GLES20.glUniform4f(transFactorsX20Location,
                metadata.transform_factors[12],
                metadata.transform_factors[13],
                metadata.transform_factors[14],
                metadata.transform_factors[15]);

        GLES20.glUniform4f(transFactorsY21Location,
                metadata.transform_factors[16],
                metadata.transform_factors[17],
                metadata.transform_factors[18],
                metadata.transform_factors[19]);

        GLES20.glUniform4f(transFactorsX32Location,
                metadata.transform_factors[20],
                metadata.transform_factors[21],
                metadata.transform_factors[22],
                metadata.transform_factors[23]);

        GLES20.glUniform4f(transFactorsX40Location,
                metadata.transform_factors[24],
                metadata.transform_factors[25],
                metadata.transform_factors[26],
                metadata.transform_factors[27]);

        // Indices 28 and 29 are the last two y factors of set 4, which is why this uniform is a
        // vec2.
        GLES20.glUniform2f(transFactorsY41Location,
                metadata.transform_factors[28],
                metadata.transform_factors[29]);

        // The vertex shader dots these with (u, v, 1) to get offset_h, the value that picks the
        // blend band.
        GLES20.glUniform3f(horiTransFactorsLocation,
                metadata.hori_trans_factors[0],
                metadata.hori_trans_factors[1],
                metadata.hori_trans_factors[2]);

        // Six breakpoints for offset_h, split across two vec3 uniforms. GetTransformFactor
        // compares against them in ascending order.
        GLES20.glUniform3f(horiOffset012Location,
                metadata.hori_offsets[0],
                metadata.hori_offsets[1],
                metadata.hori_offsets[2]);

        GLES20.glUniform3f(horiOffset345Location,
                metadata.hori_offsets[3],
                metadata.hori_offsets[4],
                metadata.hori_offsets[5]);

        // Each axis gets (scale, low edge, high edge). AdjustVectorAtBoundary damps a component
        // only when it points outward past an edge: below the low edge with a negative delta, or
        // above the high edge with a positive one. It then multiplies the component by max(1 -
        // r*r, 0), where r is the distance past the edge times the scale. With scale 10 and low
        // edge 0.1, a point at u = 0.05 gives r = 0.5 and keeps 75 percent of dx; at u = 0, r is 1
        // and dx becomes 0.
        GLES20.glUniform3f(boundaryFactorsXLocation,
                metadata.boundary_factors[0],
                metadata.boundary_factors[1],
                metadata.boundary_factors[2]);

        // Same layout for the v axis, taken from indices 3 to 5.
        GLES20.glUniform3f(boundaryFactorsYLocation,
                metadata.boundary_factors[3],
                metadata.boundary_factors[4],
                metadata.boundary_factors[5]);

        return true;
    }

    @Override
    protected void onDrawArrays() {
        super.onDrawArrays();
    }

    /**
     * Once this is called, valid metadata starts to warp the image. The flag stays set for the
     * life of the filter.
     */
    public void setFrameReady() {
        synchronized (lock) {
            frameReady = true;
        }
    }

    /**
     * applyUniforms checks this on every draw. Disabling keeps the metadata, so re-enabling
     * resumes with the last copy.
     */
    public void setEnabled(boolean enable) {
        synchronized (lock) {
            enabled = enable;
        }
    }

    /**
     * Copies under the lock, so the caller may reuse or change its object as soon as this returns.
     */
    public void setMetadata(LiveFaceDistortionMetadata metadata) {
        synchronized (lock) {
            this.metadata.Copy(metadata);
        }
    }

    /**
     * Moves the upright reference for both rotation checks. With an offset of 0, metadata.rotation
     * 90 selects shader index 1 and the corner order of the (offset + 90) branch.
     */
    public void setRotationOffset(int offset) {
        this.rotationOffset = offset;
    }

    /**
     * Returns a new eight-float array in which the corner pairs of textureCoords are reordered
     * according to the rotation relative to rotationOffset. A rotation that matches none of
     * offset+90, +180 or +270 (mod 360) keeps the original order. With the default corners and
     * rotation equal to offset+270, the result is (0,1), (0,0), (1,1), (1,0).
     */
    protected float[] rotateTextureCoordinates(final float[] textureCoords, int rotation) {
        float[] newTextureCoords = null;
        if (rotation == (rotationOffset + 270)%360)
            newTextureCoords = new float[] {
                    textureCoords[4], textureCoords[5],
                    textureCoords[0], textureCoords[1],
                    textureCoords[6], textureCoords[7],
                    textureCoords[2], textureCoords[3]
            };
        else if (rotation == (rotationOffset + 180)%360)
            newTextureCoords = new float[] {
                    textureCoords[6], textureCoords[7],
                    textureCoords[4], textureCoords[5],
                    textureCoords[2], textureCoords[3],
                    textureCoords[0], textureCoords[1]
            };
        else if (rotation == (rotationOffset + 90)%360)
            newTextureCoords = new float[] {
                    textureCoords[2], textureCoords[3],
                    textureCoords[6], textureCoords[7],
                    textureCoords[0], textureCoords[1],
                    textureCoords[4], textureCoords[5]
            };
        else
            newTextureCoords = new float[] {
                    textureCoords[0], textureCoords[1],
                    textureCoords[2], textureCoords[3],
                    textureCoords[4], textureCoords[5],
                    textureCoords[6], textureCoords[7]
            };

        return newTextureCoords;
    }

    /**
     * Multiplies its two arguments by 4; for example, 8 elements of 4 bytes give 128.
     */
    public static int bufferSize(int elemCount, int bytesPerElem) {
        return elemCount * bytesPerElem * 4;
    }

    /**
     * Plain holder for one frame's warp parameters. Its array sizes (4, 30, 3, 6, 6) are the
     * counts that applyUniforms reads and Copy copies.
     */
    public static class LiveFaceDistortionMetadata {
        /**
         * Defaults to false, so the filter's own instance causes no warp until valid metadata is
         * copied in.
         */
        public boolean is_valid = false;
        public int view_frame_width;
        public int view_frame_height;
        public int rotation;
        public boolean is_flip;
        public float warp_value_factor;
        public float[] gpu_float_factors = new float[4];
        public float[] transform_factors = new float[30];
        public float[] hori_trans_factors = new float[3];
        public float[] hori_offsets = new float[6];
        public float[] boundary_factors = new float[6];

        /**
         * Copies element values, not array references, so each instance keeps its own arrays.
         * other must be non-null, and each of its arrays must be at least as long as the count
         * used here, or an exception is thrown.
         */
        public void Copy(LiveFaceDistortionMetadata other)
        {
            this.is_valid = other.is_valid;
            // An invalid source copies only the flag, and all other fields keep their previous
            // values. onPrepareDraw still uses that kept rotation to order the view coordinates.
            if (!this.is_valid)
                return;

            this.view_frame_width  = other.view_frame_width;
            this.view_frame_height = other.view_frame_height;
            this.rotation 		   = other.rotation;
            this.is_flip   	  	   = other.is_flip;
            this.warp_value_factor = other.warp_value_factor;

            for (int i = 0; i < 4; ++i)
                this.gpu_float_factors[i] = other.gpu_float_factors[i];

            for (int i = 0; i < 30; ++i)
                this.transform_factors[i] = other.transform_factors[i];

            for (int i = 0; i < 3; ++i)
                this.hori_trans_factors[i] = other.hori_trans_factors[i];

            for (int i = 0; i < 6; ++i)
                this.hori_offsets[i] = other.hori_offsets[i];

            for (int i = 0; i < 6; ++i)
                this.boundary_factors[i] = other.boundary_factors[i];
        }
    }
}
