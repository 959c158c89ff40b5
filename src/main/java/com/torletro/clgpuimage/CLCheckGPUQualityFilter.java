/*
 * Renders an image through a fragment shader that takes each output row's source row from a 16-bit
 * lookup texture, to test whether the GPU keeps enough float precision to address single rows.
 * createMappingBitmap builds a 1×1280 grey ramp of five 0–255 cycles. The table is filled once at
 * construction, its texture is created in onInit and uploaded on unit 2 before each draw, and
 * checkMappingBitmap inspects two adjacent rendered rows. The lock keeps onDestroy's deletion
 * apart from that upload.
 */
package com.torletro.clgpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CLCheckGPUQualityFilter extends BaseGLFilter {

    public enum CheckQualityType{
        BYTE_TO_FLOAT_MAPPING
    }

    private CheckQualityType qualityType;
    ByteBuffer mappingBuffer;
    private Object lock = new Object();
    private int mappingLocation;
    /**
     * -1 means no texture exists; onPrepareDraw skips the mapping while it holds, and
     * deleteMappingTexture restores it so a repeated delete does nothing.
     */
    private int mappingTextureId = -1;

    public CLCheckGPUQualityFilter(CheckQualityType qualityType) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
        this.qualityType = qualityType;
        // The mapping shader joins each texel's luminance byte (high) and alpha byte (low) as
        // (r*256+a)/257, which, with both normalised by 255, equals the stored short divided by
        // 65535, and samples the input at that y.
        super.setShaders("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                qualityType == CheckQualityType.BYTE_TO_FLOAT_MAPPING
                ? "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nvarying vec2 textureCoordinate;uniform sampler2D inputImageTexture;uniform sampler2D mapping_table_texture;void main(){    vec2 sample_coordinate = vec2(textureCoordinate.y, 0.5);    vec2 adjusted_y = texture2D(mapping_table_texture, sample_coordinate).ra;    float adjusted_y_position = (adjusted_y.x * 256.0 + adjusted_y.y) / 257.0;    vec2 adjusted_texture_coordinate = vec2(textureCoordinate.x, adjusted_y_position);    gl_FragColor = texture2D(inputImageTexture, adjusted_texture_coordinate);}"
                : "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
        initMappingTable();
    }

    public static Bitmap createMappingBitmap(CheckQualityType qualityType) {
        Bitmap bitmap = null;
        if(qualityType == CheckQualityType.BYTE_TO_FLOAT_MAPPING) {
            int[] tableARGB = new int[256 * 5];
            for (int idx = 0; idx < tableARGB.length; ++idx) {
                int colorValue = idx % 256;
                // Row idx gets grey level idx % 256, so rows 639 and 640 hold 127 and 128.
                tableARGB[idx] = 255 << 24 | (colorValue << 16) | (colorValue << 8) | colorValue;
            }
            bitmap = Bitmap.createBitmap(tableARGB, 1, 256 * 5, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    // True when two neighbouring rows of the rendered ramp do not differ by exactly one step.
    public static boolean checkMappingBitmap(Bitmap bitmap){
        // getPixel needs a bitmap at least 641 rows tall.
        return Color.red(bitmap.getPixel(0, 512 + 128)) - Color.red(bitmap.getPixel(0, 512 + 127)) != 1;
    }


    private void initMappingTable(){
        if(qualityType == CheckQualityType.BYTE_TO_FLOAT_MAPPING){
            final int kValues = 256 * 5;
            // Two bytes per entry, matching the two-channel 1280×1 texture uploaded in
            // onPrepareDraw.
            mappingBuffer = ByteBuffer.allocate(kValues * 2);
            ((Buffer) mappingBuffer).position(0);
            for (int idx = 0; idx < kValues; ++idx) {
                // Each entry is the centre of row idx in a 1280-row image scaled to 16 bits: idx
                // 640 gives round(640.5/1280*65535) = 32793, which the shader turns into
                // 32793/65535*1280 ≈ 640.498, inside row 640. The short cast keeps the low 16
                // bits, so values above 32767 still store the right bytes.
                short value = (short)Math.round(( (idx + 0.5f) / kValues * 65535.0f ));
                // putShort writes the high byte first by default, which the LUMINANCE_ALPHA upload
                // reads as luminance, then alpha.
                mappingBuffer.putShort(value);
            }
            ((Buffer) mappingBuffer).position(0);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        if(qualityType == CheckQualityType.BYTE_TO_FLOAT_MAPPING)
        {
            mappingLocation = GLES20.glGetUniformLocation(getProgram(), "mapping_table_texture");
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            mappingTextureId = tex[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mappingTextureId);
            // Nearest filtering stops neighbouring texels from blending, which would mix bytes of
            // different entries and spoil the reconstructed position.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            deleteMappingTexture();
        }
    }

    private void deleteMappingTexture() {
        if (mappingTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{
                    mappingTextureId
            }, 0);
            mappingTextureId = -1;
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
    }

    @Override
    protected void onPrepareDraw() {
        // Holding the lock shared with onDestroy stops the texture from being deleted between the
        // id check and the upload.
        synchronized (lock) {
            if (qualityType == CheckQualityType.BYTE_TO_FLOAT_MAPPING && mappingTextureId != -1) {
                GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mappingTextureId);
                // The sampler uniform names unit 2, the unit just made active.
                GLES20.glUniform1i( mappingLocation, 2 );
                // Re-uploaded on every draw; 1280 texels of 2 bytes each use the whole 2560-byte
                // buffer.
                GLES20.glTexImage2D(
                        GLES20.GL_TEXTURE_2D,
                        0,
                        GLES20.GL_LUMINANCE_ALPHA,
                        256 * 5 /* width */,
                        1       /* height */,
                        0,
                        GLES20.GL_LUMINANCE_ALPHA,
                        GLES20.GL_UNSIGNED_BYTE,
                        mappingBuffer);
            }
        }
    }

    @Override
    protected void onDrawArrays() {
        super.onDrawArrays();
    }

}
