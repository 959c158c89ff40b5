package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.glrender;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.torletro.clgpuimage.TextureUploader;
import com.pf.common.gl.GlUtils;
import com.pf.common.utility.Bitmaps;

import java.util.concurrent.atomic.AtomicReference;

/**
 * setBitmap may come from any thread. The bitmap only takes effect on the GL thread, when a
 * pending update is applied.
 */
public final class GLBitmapHolder
{
    private int textureId = -1;
    private Bitmap bitmap;
    private boolean dirty;
    private final AtomicReference<Runnable> pendingUpdate = new AtomicReference<>();

    // ================================================================================
    // Support for GL
    // ================================================================================

    public int getTextureId()
    {
        return textureId;
    }

    public void setBitmap(final Bitmap bitmap)
    {
        // Only the latest update is kept. A second call before the GL thread runs replaces the
        // first.
        pendingUpdate.set(new Runnable()
        {
            @Override
            public void run()
            {
                GLBitmapHolder.this.bitmap = bitmap;
                GLBitmapHolder.this.dirty = false;
            }
        });
    }

    private void uploadPending()
    {
        // getAndSet(null) makes sure each pending update runs at most once.
        final Runnable runnable = pendingUpdate.getAndSet(null);
        if (runnable != null)
        {
            runnable.run();
        }
        if (!dirty && bitmap != null)
        {
            // The current id is passed in and the returned id replaces it. The id is -1 when there
            // is no texture yet.
            textureId = TextureUploader.loadTexture(bitmap, textureId, false);
            GlUtils.checkGlError("GLBitmapHolder.loadTexture");
        }
    }

    /**
     * Invalidate the existing state and reload the bitmap
     */
    public void refresh()
    {
        // The old texture is deleted and the id drops to -1 before the reload, so the upload starts without the old id.
        release();
        uploadPending();
    }

    /**
     * Lazy loading of texture, therefore exclusive for GL thread.
     *
     * @return -1 if no content.
     * @see #getTextureId()
     */
    public int getTexture()
    {
        uploadPending();
        return getTextureId();
    }

    public void release()
    {
        // -1 means no texture, so nothing is passed on.
        if (textureId != -1)
        {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        // The bitmap is kept, so a later getTexture() uploads it again.
        resetState();
    }

    private void resetState()
    {
        textureId = -1;
        dirty = false;
    }

    @Override
    public String toString()
    {
        return "GLBitmapHolder@" + Integer.toHexString(hashCode()) + " [bitmap=" + Bitmaps.describe(bitmap) + ", texture=" + textureId + "]";
    }
}
