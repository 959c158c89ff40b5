/*
 * Draws each frame twice: first to whatever target the caller has bound, then into one of two
 * offscreen framebuffers with texture coordinates rotated and flipped, which keeps a turned copy
 * of the frame on the GPU. Alongside this, it holds its own copies of per-frame data passed in
 * through the setters: points, dynamic range, a point pair, shape data and state, and hair dye.
 * captureSnapshot reads the offscreen copy back as ARGB ints and bundles it with copies of that
 * data. onSizeChanged has to run before renderFrame so the framebuffers exist. renderFrame has to
 * run before captureSnapshot, which reads the framebuffer and size that renderFrame last picked.
 */
package com.torletro.clgpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.torletro.clgpuimage.util.TextureCoordinateData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class PingPongFilter extends BaseGLFilter
{
    /**
     * Set by the latest renderFrame and read by captureSnapshot; all three are 0 before the first
     * render.
     */
    private int currentFramebuffer;
    private int outputWidth;
    private int outputHeight;
    /**
     * Both default to 90, which sum to 180 and so select the framebuffer with the frame's own
     * width and height.
     */
    private int rotationDegrees = 90;
    private int orientationDegrees = 90;
    /**
     * Index 0 holds a frameWidth x frameHeight target and index 1 a frameHeight x frameWidth one.
     */
    private int[] framebuffers;
    private int[] textures;
    /**
     * Direct, native-order buffers so GL can read them as client-side vertex arrays; the rotated
     * buffer is refilled on every frame.
     */
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;
    private final FloatBuffer rotatedTextureBuffer;
    /**
     * Kept only to be copied into snapshots; each setter copies into these objects instead of
     * keeping the caller's.
     */
    private ArrayList<PointF> points;
    private CLMakeupLiveFilter.LiveDynamicRangeMetadata dynamicRangeMetadata = new CLMakeupLiveFilter.LiveDynamicRangeMetadata();
    private PointPairState pointState = new PointPairState();
    private ShapeData shapeData = new ShapeData();
    private ShapeState shapeState = new ShapeState();
    private CLMakeupLiveHairDyeFilter.HairDyeData hairDyeData = new CLMakeupLiveHairDyeFilter.HairDyeData();
    
    /**
     * copyFrom copies coordinates into this object's own PointF instances, so two states never
     * share points.
     */
    public static class PointPairState {
        public boolean visible;
        public PointF startPoint = new PointF();
        public PointF endPoint = new PointF();
        public float scale;

        public void copyFrom(PointPairState src) {
            this.visible = src.visible;
            this.startPoint.x = src.startPoint.x;
            this.startPoint.y = src.startPoint.y;
            this.endPoint.x = src.endPoint.x;
            this.endPoint.y = src.endPoint.y;
            this.scale = src.scale;
        }
    }

    /**
     * Matrices have a fixed size of 12, 16 and 9 floats; the three point arrays hold 9, 9 and 6
     * floats per point and are sized by allocate.
     */
    public static class ShapeData {
        public int pointCount;
        public float[] extrinsicMatrix;
        public float[] projectionMatrix;
        public float[] intrinsicMatrix;
        public float[] firstPoints;
        public float[] secondPoints;
        public float[] thirdPoints;
        public boolean needsRefresh;
        public boolean isValid;

        public ShapeData() {
            this.extrinsicMatrix = new float[12];
            this.projectionMatrix = new float[16];
            this.intrinsicMatrix = new float[9];
            this.needsRefresh = false;
            this.isValid = false;
        }

        public void copyFrom(ShapeData src) {
            copyFrom(src, false);
        }

        /**
         * The matrices are always copied, but the point arrays only when the source has points.
         * When it has none, this object keeps its old arrays and needsRefresh, while isValid still
         * follows the source. force makes needsRefresh true, which also copies thirdPoints;
         * without it, thirdPoints is copied only when the source flags needsRefresh.
         */
        public void copyFrom(ShapeData src, boolean force) {
            System.arraycopy(src.extrinsicMatrix, 0, this.extrinsicMatrix, 0, 12);
            System.arraycopy(src.projectionMatrix, 0, this.projectionMatrix, 0, 16);
            System.arraycopy(src.intrinsicMatrix, 0, this.intrinsicMatrix, 0, 9);

            if (src.pointCount > 0) {
                allocate(src.pointCount);
                // allocate has just sized these arrays to the source's count, so copying
                // this.firstPoints.length elements matches a source whose arrays follow the same
                // per-point sizes.
                System.arraycopy(src.firstPoints, 0, this.firstPoints, 0, this.firstPoints.length);
                System.arraycopy(src.secondPoints, 0, this.secondPoints, 0, this.secondPoints.length);
                this.needsRefresh = src.needsRefresh || force;
                if (this.needsRefresh) {
                    System.arraycopy(src.thirdPoints, 0, this.thirdPoints, 0, this.thirdPoints.length);
                }
            }
            this.isValid = src.isValid;
        }

        /**
         * Reallocates only when the count changes, so an unchanged count keeps both the arrays and
         * their content; 100 points gives 900, 900 and 600 floats. A size of 0 or less clears the
         * count and drops all three arrays.
         */
        public void allocate(int size) {
            if (size > 0) {
                if (this.pointCount != size) {
                    this.pointCount = size;
                    this.firstPoints = new float[this.pointCount * 9];
                    this.secondPoints = new float[this.pointCount * 9];
                    this.thirdPoints = new float[this.pointCount * 6];
                }
            } else {
                this.pointCount = 0;
                this.firstPoints = null;
                this.secondPoints = null;
                this.thirdPoints = null;
            }
        }
    }

    /**
     * Same layout, allocation and copy rules as ShapeData, as a separate type.
     */
    public static class ShapeState {
        public int pointCount;
        public float[] extrinsicMatrix;
        public float[] projectionMatrix;
        public float[] intrinsicMatrix;
        public float[] firstPoints;
        public float[] secondPoints;
        public float[] thirdPoints;
        public boolean needsRefresh;
        public boolean isValid;

        public ShapeState() {
            this.needsRefresh = false;
            this.isValid = false;
            this.extrinsicMatrix = new float[12];
            this.projectionMatrix = new float[16];
            this.intrinsicMatrix = new float[9];
        }

        public void copyFrom(ShapeState src) {
            copyFrom(src, false);
        }

        /**
         * Matches ShapeData.copyFrom, including leaving the point arrays and needsRefresh
         * untouched when the source has no points.
         */
        public void copyFrom(ShapeState src, boolean force) {
            System.arraycopy(src.extrinsicMatrix, 0, this.extrinsicMatrix, 0, 12);
            System.arraycopy(src.projectionMatrix, 0, this.projectionMatrix, 0, 16);
            System.arraycopy(src.intrinsicMatrix, 0, this.intrinsicMatrix, 0, 9);

            if (src.pointCount > 0) {
                allocate(src.pointCount);
                System.arraycopy(src.firstPoints, 0, this.firstPoints, 0, this.firstPoints.length);
                System.arraycopy(src.secondPoints, 0, this.secondPoints, 0, this.secondPoints.length);
                this.needsRefresh = src.needsRefresh || force;
                if (this.needsRefresh) {
                    System.arraycopy(src.thirdPoints, 0, this.thirdPoints, 0, this.thirdPoints.length);
                }
            }
            this.isValid = src.isValid;
        }

        public void allocate(int size) {
            if (size > 0) {
                if (this.pointCount != size) {
                    this.pointCount = size;
                    this.firstPoints = new float[this.pointCount * 9];
                    this.secondPoints = new float[this.pointCount * 9];
                    this.thirdPoints = new float[this.pointCount * 6];
                }
            } else {
                this.pointCount = 0;
                this.firstPoints = null;
                this.secondPoints = null;
                this.thirdPoints = null;
            }
        }
    }

    /**
     * Result of captureSnapshot: the read-back pixels, their size, and separate copies of the
     * filter's per-frame data.
     */
    public static class FilterSnapshot {
        public int width;
        public int height;
        public ArrayList<PointF> points;
        public CLMakeupLiveFilter.LiveDynamicRangeMetadata dynamicRangeMetadata;
        /**
         * ARGB ints in glReadPixels row order, so index 0 is the lower-left pixel; the length is
         * width * height.
         */
        public int[] pixels;
        public PointPairState pointState;
        public ShapeData shapeData;
        public ShapeState shapeState;
        public CLMakeupLiveHairDyeFilter.HairDyeData hairDyeData;

        public FilterSnapshot() {
            this.points = new ArrayList<PointF>();
            this.dynamicRangeMetadata = new CLMakeupLiveFilter.LiveDynamicRangeMetadata();
            this.pointState = new PointPairState();
            this.shapeData = new ShapeData();
            this.shapeState = new ShapeState();
            this.hairDyeData = new CLMakeupLiveHairDyeFilter.HairDyeData();
        }
    }

    /**
     * The two zeroed name slots let destroyFramebuffers run before any createFramebuffers, since
     * GL ignores name 0 on delete.
     */
    public PingPongFilter() {
        this.framebuffers = new int[2];
        this.textures = new int[2];
        // Four bytes per float.
        this.vertexBuffer = ByteBuffer.allocateDirect(FilterRenderer.quadVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.vertexBuffer.put(FilterRenderer.quadVertices).position(0);
        this.textureBuffer = ByteBuffer.allocateDirect(TextureCoordinateData.textureCoordinates.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.textureBuffer.put(TextureCoordinateData.textureCoordinates).position(0);
        this.rotatedTextureBuffer = ByteBuffer.allocateDirect(TextureCoordinateData.textureCoordinates.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Starts with the unrotated coordinates, but renderFrame overwrites it before every use.
        this.rotatedTextureBuffer.put(TextureCoordinateData.textureCoordinates).position(0);
        this.points = new ArrayList<PointF>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.destroyFramebuffers();
    }
    
    @Override
    public void onSizeChanged(final int width, final int height) {
        // Both GL targets are sized from the frame, so they are deleted and rebuilt on every size
        // change.
        super.onSizeChanged(width, height);
        this.destroyFramebuffers();
        this.createFramebuffers();
    }
    
    @Override
    public void renderFrame(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer texCoordBuffer) {
        // The program is made current and onPostDraw runs before the initialization check; an
        // uninitialized filter draws nothing.
        GLES20.glUseProgram(this.glProgramId);
        this.onPostDraw();
        if (!this.isInitialized()) {
            return;
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(this.glAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(this.glAttribPosition);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(this.glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.glAttribTextureCoordinate);
        // With -1 no texture is bound here, so both draws sample whatever the input sampler's unit
        // already holds.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(this.glUniformTexture, 0);
        }
        // Empty in this class, so nothing is set up between the binding and the first draw.
        this.onPrepareDraw();
        // First pass: the caller's geometry, drawn to the caller's bound target and viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.glAttribPosition);
        GLES20.glDisableVertexAttribArray(this.glAttribTextureCoordinate);
        // Pick the offscreen target whose size matches the combined rotation
        if ((this.rotationDegrees + this.orientationDegrees) % 180 == 0) {
            // For example, rotation 90 and orientation 90 sum to 180 and pick this target.
            // Rotation 0 with orientation 90 sums to 90, so a 1080x1920 frame goes to the
            // 1920x1080 target below.
            this.outputWidth = this.frameWidth;
            this.outputHeight = this.frameHeight;
            this.currentFramebuffer = this.framebuffers[0];
        }
        else {
            this.outputWidth = this.frameHeight;
            this.outputHeight = this.frameWidth;
            this.currentFramebuffer = this.framebuffers[1];
        }
        cubeBuffer.position(0);
        // The second pass uses this filter's own full quad rather than cubeBuffer, so the
        // offscreen copy always fills its target.
        GLES20.glVertexAttribPointer(this.glAttribPosition, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.glAttribPosition);
        this.rotatedTextureBuffer.clear();
        // Rotation is applied to the base coordinates first, then the flip; rebuilding from the
        // base each frame keeps rotations from piling up.
        this.rotatedTextureBuffer.put(this.flipTextureCoords(this.rotateTextureCoords(TextureCoordinateData.textureCoordinates, this.rotationDegrees)));
        this.rotatedTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(this.glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, this.rotatedTextureBuffer);
        GLES20.glEnableVertexAttribArray(this.glAttribTextureCoordinate);
        // The caller's framebuffer and viewport are saved so they are back in place when this
        // method returns.
        final IntBuffer savedFramebuffer = IntBuffer.allocate(1);
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer);
        final IntBuffer savedViewport = IntBuffer.allocate(4);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.currentFramebuffer);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Viewport matches the chosen target, whose sides are swapped in the transposed case.
        GLES20.glViewport(0, 0, this.outputWidth, this.outputHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.glAttribPosition);
        GLES20.glDisableVertexAttribArray(this.glAttribTextureCoordinate);
        // Restore the previously bound framebuffer and viewport
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer.get(0));
        GLES20.glViewport(savedViewport.get(0), savedViewport.get(1), savedViewport.get(2), savedViewport.get(3));
        // Unbinds the texture on whichever unit is active at this point.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
    
    /**
     * Reorders the four (x, y) corners of coords, which needs at least 8 floats, by how far
     * degrees lies past orientationDegrees. In the strip's outline order 0, 1, 3, 2, the corners
     * move one, two or three places for 90, 180 and 270. A value matching none of these, including
     * degrees equal to orientationDegrees, keeps the order. With orientation 90, degrees 0 equals
     * (90 + 270) % 360 and takes the third case; the defaults of 90 and 90 take the last.
     */
    protected float[] rotateTextureCoords(final float[] coords, final int degrees) {
        float[] rotated;
        if (degrees == (this.orientationDegrees + 90) % 360) {
            rotated = new float[] { coords[4], coords[5], coords[0], coords[1], coords[6], coords[7], coords[2], coords[3] };
        }
        else if (degrees == (this.orientationDegrees + 180) % 360) {
            rotated = new float[] { coords[6], coords[7], coords[4], coords[5], coords[2], coords[3], coords[0], coords[1] };
        }
        else if (degrees == (this.orientationDegrees + 270) % 360) {
            rotated = new float[] { coords[2], coords[3], coords[6], coords[7], coords[0], coords[1], coords[4], coords[5] };
        }
        else {
            rotated = new float[] { coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], coords[6], coords[7] };
        }
        return rotated;
    }
    
    /**
     * Swaps the first corner pair with the second (0 with 2, 1 with 3), mirroring the quad across
     * the line between those pairs.
     */
    protected float[] flipTextureCoords(final float[] coords) {
        return new float[] { coords[4], coords[5], coords[6], coords[7], coords[0], coords[1], coords[2], coords[3] };
    }
    
    /**
     * Uses the framebuffer and size from the last renderFrame; before any render both sizes are 0
     * and the pixel array is empty. The points list is new, but its PointF elements are shared
     * with this filter's list. The shape objects are copied without force, but after setShapeData
     * or setShapeState with points their needsRefresh is already true, so thirdPoints is copied as
     * well.
     */
    public FilterSnapshot captureSnapshot() {
        final FilterSnapshot filterSnapshot = new FilterSnapshot();
        filterSnapshot.width = this.outputWidth;
        filterSnapshot.height = this.outputHeight;
        filterSnapshot.points = new ArrayList<PointF>(this.points);
        filterSnapshot.dynamicRangeMetadata.Copy(dynamicRangeMetadata);
        filterSnapshot.pointState.copyFrom(pointState);
        filterSnapshot.shapeData.copyFrom(shapeData);
        filterSnapshot.shapeState.copyFrom(shapeState);
        filterSnapshot.hairDyeData.Copy(hairDyeData);
        filterSnapshot.pixels = new int[this.outputWidth * this.outputHeight];
        final ByteBuffer directByteBuffer = ByteBuffer.allocateDirect(this.outputWidth * this.outputHeight * 4);
        directByteBuffer.order(ByteOrder.nativeOrder());
        directByteBuffer.position(0);
        // Binding the chosen framebuffer makes glReadPixels read the offscreen copy, and it is
        // still bound when this method returns.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.currentFramebuffer);
        GLES20.glReadPixels(0, 0, this.outputWidth, this.outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, directByteBuffer);
        // Four RGBA bytes per pixel are read as one int each, in native byte order.
        directByteBuffer.asIntBuffer().get(filterSnapshot.pixels);
        // Swap the red and blue channels of each pixel
        for (int i = 0; i < this.outputWidth * this.outputHeight; ++i) {
            // In little-endian order the bytes R, G, B, A form 0xAABBGGRR, and exchanging the
            // lowest and third bytes gives 0xAARRGGBB, the Android color int layout. Opaque red
            // 0xFF0000FF becomes 0xFFFF0000.
            filterSnapshot.pixels[i] = ((filterSnapshot.pixels[i] & 0xFF) << 16 | (0xFF0000 & filterSnapshot.pixels[i]) >> 16 | (0xFF00FF00 & filterSnapshot.pixels[i]));
        }
        return filterSnapshot;
    }
    
    /**
     * Needs a current GL context. Texture 0 is frameWidth x frameHeight and texture 1 its
     * transpose, matching renderFrame's two cases. Both use linear filtering and edge clamping,
     * get no initial data, and the method ends with texture and framebuffer bindings reset to 0.
     */
    private void createFramebuffers() {
        this.framebuffers = new int[2];
        this.textures = new int[2];
        GLES20.glGenFramebuffers(2, this.framebuffers, 0);
        GLES20.glGenTextures(2, this.textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.frameWidth, this.frameHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textures[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[1]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.frameHeight, this.frameWidth, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[1]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textures[1], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
    
    /**
     * The arrays are nulled after deletion, so a second call does nothing.
     */
    private void destroyFramebuffers() {
        if (this.textures != null) {
            GLES20.glDeleteTextures(this.textures.length, this.textures, 0);
            this.textures = null;
        }
        if (this.framebuffers != null) {
            GLES20.glDeleteFramebuffers(this.framebuffers.length, this.framebuffers, 0);
            this.framebuffers = null;
        }
    }
    
    public void setPoints(final ArrayList<PointF> list) {
        // Copies the list so later edits to the caller's list don't reach snapshots; the PointF
        // objects themselves are shared.
        this.points = new ArrayList<PointF>(list);
    }

    /**
     * Used by rotateTextureCoords and the framebuffer choice; it takes effect at the next
     * renderFrame.
     */
    public void setRotation(final int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public void setOrientation(final int orientationDegrees) {
        this.orientationDegrees = orientationDegrees;
    }

    public void setDynamicRange(final CLMakeupLiveFilter.LiveDynamicRangeMetadata dynamicRangeMetadata) {
        this.dynamicRangeMetadata.Copy(dynamicRangeMetadata);
    }

    public void setPointState(final PointPairState pointState) {
        this.pointState.copyFrom(pointState);
    }

    /**
     * force makes needsRefresh true whenever shapeData has points, so thirdPoints is always taken
     * here.
     */
    public void setShapeData(final ShapeData shapeData) {
        this.shapeData.copyFrom(shapeData, true);
    }

    /**
     * Same forced copy as setShapeData.
     */
    public void setShapeState(final ShapeState shapeState) {
        this.shapeState.copyFrom(shapeState, true);
    }

    public void setHairDyeData(final CLMakeupLiveHairDyeFilter.HairDyeData hairDyeData) {
        this.hairDyeData.Copy(hairDyeData);
    }

    /**
     * Overridden to do nothing, so renderFrame's call between binding and drawing adds no setup.
     */
    @Override
    public void onPrepareDraw() {
    }
}
