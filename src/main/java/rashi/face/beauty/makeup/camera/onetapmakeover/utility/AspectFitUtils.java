/*
 * Computes the largest box with a given aspect ratio that fits inside a width and height, then
 * centres that box; computeCenteredRect builds on computeFittedSize.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.graphics.Point;
import android.graphics.RectF;

public class AspectFitUtils {
    // Largest size within width x height that has the aspect ratio of maxWidth x maxHeight.
    public static Point computeFittedSize(int width, int height, int maxWidth, int maxHeight) {
        float widthRatio = width / (float) maxWidth;
        float heightRatio = height / (float) maxHeight;

        float sx = 1;
        float sy = 1;

        // Only the axis with the larger ratio shrinks: fitting ratio 200x100 into 400x300 gives
        // ratios 2 and 3, so sy is 2/3 and the result is 400x200.
        if (widthRatio < heightRatio) {
            sy = widthRatio / heightRatio;
        } else if (widthRatio > heightRatio) {
            sx = heightRatio / widthRatio;
        }

        return new Point(Math.round(width * sx), Math.round(height * sy));
    }

    public static RectF computeCenteredRect(int width, int height, int maxWidth, int maxHeight) {
        Point size = computeFittedSize(width, height, maxWidth, maxHeight);

        // Each offset is half the leftover space, rounded; in that example top is 50 and left is
        // 0.
        float left = Math.round((width - size.x) / 2f);
        float top = Math.round((height - size.y) / 2f);
        return new RectF(
                left,
                top,
                size.x + left,
                size.y + top
        );
    }
}
