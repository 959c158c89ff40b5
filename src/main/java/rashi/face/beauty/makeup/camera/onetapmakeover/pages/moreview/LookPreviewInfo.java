/*
 * Carries what a look preview needs: the rectangle it starts from, the rectangle it moves to, a
 * title and a file path. All four are set once in the constructor; only the rectangles and path
 * have getters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

public class LookPreviewInfo
{
    private FloatRect originRect;

    private FloatRect targetRect;

    private String title;
    
    private String path;

    public LookPreviewInfo(FloatRect originRect, FloatRect targetRect, String title, String path)
    {
        this.originRect = originRect;
        this.targetRect = targetRect;
        this.title = title;
        this.path = path;
    }

    public FloatRect getOriginRect()
    {
        return originRect;
    }

    public FloatRect getTargetRect()
    {
        return targetRect;
    }
    
    public String getPath()
    {
        return path;
    }

    /**
     * Rectangle with float edges held in public fields.
     */
    public static class FloatRect
    {
        public float left;
        public float top;
        public float right;
        public float bottom;

        /**
         * Leaves all four edges at zero until the caller sets them.
         */
        public FloatRect()
        {

        }

        public FloatRect(float left, float top, float right, float bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
