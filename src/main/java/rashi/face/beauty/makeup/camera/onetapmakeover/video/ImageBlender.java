/*
 * Draws a bitmap as a textured quad over the current GL frame using premultiplied-alpha blending.
 * The quad's vertices and texture coordinates are fixed when the blender is built. setImage hands
 * the bitmap to a GL holder, render asks the holder to refresh on the GL thread, and renderTo
 * passes the texture and buffers to a caller-supplied drawer. WatermarkBlender puts a logo near
 * the bottom right and only draws while enabled. LookTextBlender redraws the current look's name
 * into a reused bitmap whenever the look changes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.video;

import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.clgpuimage.Rotation;
import com.torletro.clgpuimage.util.TextureCoordinateData;
import com.pf.common.gl.BlendState;
import com.pf.common.gl.GlUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.glrender.GLBitmapHolder;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.BasePanelFragment;

/**
 * <p>
 * An image overlay blender
 * <p>
 */

class ImageBlender {

    /**
     * The drawer receives the texture id and both buffers and does the actual draw call.
     */
    public interface BlendDrawer {
        void draw2(int imageTex, FloatBuffer bVertex, FloatBuffer bTexCoord);
    }

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;
    private final GLBitmapHolder blendTexture = new GLBitmapHolder();

    public ImageBlender() {
        this(FilterRenderer.quadVertices);
    }

    public ImageBlender(float[] vertices) {
        this(vertices,
                TextureCoordinateData.rotationCoordinates(Rotation.NORMAL, false, true));
    }

    /**
     * Both arrays are copied into direct native-order float buffers, which GL vertex attribute
     * calls can read. Each buffer is rewound to position 0 so reads start at the first coordinate.
     */
    public ImageBlender(float[] vertices, @NonNull float[] textures) {
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices).position(0);

        textureBuffer = ByteBuffer.allocateDirect(textures.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(textures).position(0);
    }

    public void render() {
        GlUtils.checkGlError(TAG);
        blendTexture.refresh();
    }

    public void renderTo(@NonNull BlendDrawer drawer) {
        GlUtils.checkGlError(TAG);
        int tex = blendTexture.getTexture();
        // -1 means the holder has no texture, for example before any image is set, and then
        // nothing is drawn.
        if (tex != -1) {
            // GL_ONE with GL_ONE_MINUS_SRC_ALPHA treats the source colour as already multiplied by
            // its alpha. The previous blend state is restored after the draw so later passes are
            // unaffected.
            BlendState disabler = BlendState.enable(true, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            drawer.draw2(tex, vertexBuffer, textureBuffer);
            GlUtils.checkGlError(TAG);
            disabler.restore();
        }
    }

    public void release() {
        blendTexture.release();
    }

    public void setImage(Bitmap bitmap) {
        blendTexture.setBitmap(bitmap);
    }

    private static final String TAG = "GLImageBlender";
    public static final class WatermarkBlender extends ImageBlender {
        private boolean enabled;
        public WatermarkBlender() {
            super(logoVertices(), TextureCoordinateData.rotationCoordinates(Rotation.NORMAL, false, true));
            setImage(loadLogo());
        }

        /**
         * Vertices in normalized device coordinates, ordered top-left, top-right, bottom-left,
         * bottom-right: x from about 0.352 to 0.90 and y from about -0.803 down to -1, which is a
         * strip along the bottom right edge.
         */
        private static float[] logoVertices() {
            return new float[] {
                    0.35185185f, -0.80333334f,
                    0.90f, -0.80333334f,
                    0.35185185f, -1f,
                    0.90f, -1f,
            };
        }

        private static Bitmap loadLogo() {
            Resources r = Globals.getInstance().getResources();
            return BitmapFactory.decodeResource(r, R.drawable.watermark_live_video);
        }

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        /**
         * While disabled, nothing is drawn, but the logo texture is kept.
         */
        @Override
        public void renderTo(@NonNull BlendDrawer drawer) {
            if (enabled) {
                super.renderTo(drawer);
            }
        }
    }


    public static final class LookTextBlender extends ImageBlender implements BasePanelFragment.LookListener {

        /**
         * Static fields are initialized in source order, so typeface must be declared before
         * textPaint, which reads it.
         */
        private static final Typeface typeface = createTypeface();
        private static final TextPaint textPaint = createTextPaint();

        private Bitmap bitmap;
        private static final float[] vertices = createVertices();

        public LookTextBlender() {
            super(vertices);
        }

        @Override
        public void onLookChanged(YMKPrimitiveData.PrimitiveResult result) {
            // The 480×80 bitmap is created once and reused for every look change.
            if (bitmap == null) {
                bitmap = Bitmaps.create(480, 80, Bitmap.Config.ARGB_8888);
            }

            // Erasing first keeps the previous name from showing through. A null result or an
            // empty name leaves a fully transparent image set.
            bitmap.eraseColor(Color.TRANSPARENT);
            String text = result != null ? PanelDataCenter.getLookName(result) : "";
            if (!TextUtils.isEmpty(text)) {
                Canvas canvas = new Canvas(bitmap);
                // The layout width matches the 480-pixel bitmap, so text wraps within it. Lines
                // past the 80-pixel height fall outside the bitmap.
                final StaticLayout layout = new StaticLayout(text, textPaint, 480,
                        Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                layout.draw(canvas);
            }
            setImage(bitmap);
        }

        /**
         * Drops the bitmap and clears the holder's image. The next look change creates a new
         * bitmap.
         */
        public void releaseBitmap() {
            bitmap = null;
            setImage((Bitmap) null);
        }

        private static Typeface createTypeface() {
            try {
                // If creating the light sans-serif face throws, the error is logged and the
                // default sans-serif face is used.
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            } catch (Exception e) {
                Log.e(TAG, "createTypeFace", e);
            }
            return Typeface.SANS_SERIF;
        }

        private static TextPaint createTextPaint() {
            TextPaint p = new TextPaint();
            p.setAntiAlias(true);
            p.setStrokeJoin(Paint.Join.BEVEL);
            final float spSize = 26;
            p.setTextSize(spSize);
            p.setColor(Color.WHITE);
            p.setShadowLayer(2f, 1f, 1f, Color.BLACK);
            p.setTypeface(typeface);
            return p;
        }

        /**
         * The quad spans x -0.8 to 1.2 and y -0.8725 to -1.06, so it extends past the right and
         * bottom edges of normalized device space.
         */
        private static float[] createVertices() {
            return new float[]{
                    -0.8f, 1 - 1.8725f,
                    +1.2f, 1 - 1.8725f,
                    -0.8f, 1 - 2.06f,
                    +1.2f, 1 - 2.06f
            };
        }
    }
}
