// Stand-in for the GPU filter library's base filter (the renderer is not rebuilt): it keeps the
// shaders, the frame size and the queued draw tasks, compiles no program and draws nothing, so a
// frame passes through it unchanged. The project's filters override its hooks.
package com.torletro.clgpuimage;

import java.nio.FloatBuffer;
import java.util.LinkedList;

public class BaseGLFilter {
    private final LinkedList<Runnable> pendingDrawTasks = new LinkedList<>();
    protected String vertexShader;
    protected String fragmentShader;
    protected int glProgramId;
    protected int glAttribPosition;
    protected int glAttribTextureCoordinate;
    protected int glUniformTexture;
    protected int frameWidth;
    protected int frameHeight;
    private boolean initialized;

    public BaseGLFilter() {
        this(null, null);
    }

    public BaseGLFilter(String vertexShader, String fragmentShader) {
        setShaders(vertexShader, fragmentShader);
    }

    public void setShaders(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public final void init() {
        onInit();
        initialized = true;
        onInitialized();
    }

    public void onInit() {
    }

    public void onInitialized() {
    }

    public final void destroy() {
        initialized = false;
        onDestroy();
    }

    public void onDestroy() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getProgram() {
        return glProgramId;
    }

    public void onSizeChanged(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /** Runs the queued tasks and the draw hooks; the frame itself is left as it came. */
    public void renderFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        onPostDraw();
        if (!isInitialized()) {
            return;
        }
        onPrepareDraw();
        onDrawArrays();
    }

    /** Runs the tasks queued with runOnDraw, in order. */
    protected void onPostDraw() {
        while (true) {
            Runnable task;
            synchronized (pendingDrawTasks) {
                task = pendingDrawTasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    protected void onPrepareDraw() {
    }

    protected void onDrawArrays() {
    }

    public void runOnDraw(Runnable task) {
        synchronized (pendingDrawTasks) {
            pendingDrawTasks.add(task);
        }
    }

    /** Uniforms are not uploaded: the stand-in links no program. */
    protected void setFloat(int location, float value) {
    }

    protected void setFloatVec2(int location, float[] value) {
    }
}
