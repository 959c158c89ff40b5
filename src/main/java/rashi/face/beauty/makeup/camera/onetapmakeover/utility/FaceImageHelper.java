/*
 * Cuts a region around a face out of a bitmap and returns it as a new bitmap. getFaceImage picks a
 * target aspect, either portrait or square, and passes the face rectangle to fitRectToAspect. That
 * method can first enlarge the rectangle around the face, and then reshapes it to the target
 * aspect. The resulting source rectangle is copied pixel for pixel into a new bitmap of the same
 * size.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

/**
 * Provide functions to help crop face region out from an input image. The cropped
 * image could be specified as portrait or square image.
 */
public class FaceImageHelper {

    /**
     * The returned bitmap is sized by the fitted rectangle, not by the constants below, and it
     * uses the input's config. For example, a fitted region of 300x368 yields a 300x368 bitmap.
     */
    public static Bitmap getFaceImage(final Bitmap in,
                                      final Rect faceRect,
                                      final UIImageOrientation imageOrientation,
                                      final boolean bEnlargeFaceArea,
                                      final boolean bSquareImage) {

        Log.d("FaceImageHelper", " getFaceImage with faceRect " + faceRect + " source width "+in.getWidth() + " height " + in.getHeight() + " bEnlargeFaceArea " + bEnlargeFaceArea);

        // Only the ratio of each width/height pair reaches fitRectToAspect. The pair 172/211 gives
        // a portrait aspect of about 0.815, and 211/211 gives a square aspect of 1.
        final int SMALL_FACE_IMG_WIDTH = 172;
        final int SMALL_FACE_IMG_HEIGHT = 211;
        final int LARGE_FACE_IMG_WIDTH = 211;
        final int LARGE_FACE_IMG_HEIGHT = 211;

        final int width  = in.getWidth();
        final int height = in.getHeight();

        Rect srcRect = null;

        if (bSquareImage) {
            srcRect = fitRectToAspect(faceRect,
                    LARGE_FACE_IMG_WIDTH,
                    LARGE_FACE_IMG_HEIGHT,
                    width,
                    height,
                    bEnlargeFaceArea);
        }
        else {
            srcRect = fitRectToAspect(faceRect,
                    SMALL_FACE_IMG_WIDTH,
                    SMALL_FACE_IMG_HEIGHT,
                    width,
                    height,
                    bEnlargeFaceArea);
        }

        final int sectionWidth = srcRect.right - srcRect.left;
        final int sectionHeight = srcRect.bottom - srcRect.top;

        // outRect has the same size as the section, so drawBitmap copies srcRect one to one
        // without scaling.
        final RectF outRect = new RectF(0, 0, sectionWidth, sectionHeight);
        final Canvas canvas = new Canvas();
        final Paint paint = new Paint();
        final Bitmap dst = Bitmaps.create(sectionWidth, sectionHeight, in.getConfig());

        canvas.setBitmap(dst);
        canvas.drawBitmap(in, srcRect, outRect, paint);

        return dst;
    }

    // Return a rectangle that fits into target aspect while tries to be inside of maxWidth and maxHeight.
    private static Rect fitRectToAspect(Rect rect,
                                        int targetWidth,
                                        int targetHeight,
                                        int maxWidth,
                                        int maxHeight,
                                        boolean bEnlargeFaceArea) {

        // Works on a copy, so the caller's face rectangle is left unchanged.
        Rect adjustedRect = new Rect(rect);

        if (bEnlargeFaceArea) {

            // Enlarging widens each side by a quarter of the face width and raises the top by half
            // the face height, while the bottom stays put; the edges are then clamped to the
            // image. A 200x200 face at (100,150,300,350) in a 1000x1000 image becomes
            // (50,50,350,350). For a portrait target this square takes the width branch: the
            // height becomes int(300/0.8152) = 368, so the result is (50,50,350,418).
            final int enlargeXIndent = rect.width() / 4;
            final int enlargeYIndent = rect.height() / 2;

            int newLeft = rect.left - enlargeXIndent;
            int newRight = rect.right + enlargeXIndent;
            int newTop = rect.top - enlargeYIndent;
            int newBottom = rect.bottom;

            adjustedRect.left = newLeft <= 0 ? 0 : newLeft;
            adjustedRect.right = newRight >= maxWidth ? maxWidth : newRight;
            adjustedRect.top = newTop <=0 ? 0 : newTop;
            adjustedRect.bottom = newBottom >= maxHeight ? maxHeight : newBottom;
        }

        final int rectWidth = adjustedRect.right - adjustedRect.left;
        final int rectHeight = adjustedRect.bottom - adjustedRect.top;

        final float targetAspect = (float)targetWidth / (float)targetHeight;
        final float rectAspect = (float)rectWidth / (float)rectHeight;

        // Rectangles narrower than the target keep their height and get a width of height ×
        // aspect, centred on the old rectangle. A landscape rectangle (aspect above 1) with a
        // portrait target also takes this branch. For example, a square target with a 200x300
        // rectangle gives a width of 300, and left moves by (200−300)/2 = −50.
        if (rectAspect <= targetAspect || (rectAspect > targetAspect && rectAspect > 1 && targetAspect < 1)) { // scale with height
            int adjustedWidth = (int)(rectHeight * targetAspect);
            // If the new width would reach maxWidth, the width is kept instead, and the bottom is
            // moved so the height becomes width ÷ aspect.
            if (adjustedRect.left + adjustedWidth < maxWidth)
            {
                adjustedRect.left += (rectWidth - adjustedWidth) / 2;
                adjustedRect.right = adjustedRect.left + adjustedWidth;
            }
            else {
                int adjustedHeight = (int)(rectWidth / targetAspect);
                adjustedRect.bottom = adjustedRect.top + adjustedHeight;
            }
        }
        else if (rectAspect > targetAspect) { // scale with width
            // Rectangles wider than the target keep their width and extend the bottom to width ÷
            // aspect.
            int adjustedHeight = (int)(rectWidth / targetAspect);
            if (adjustedRect.top + adjustedHeight < maxHeight)
            {
                adjustedRect.bottom = adjustedRect.top + adjustedHeight;
            }
            else {
                int adjustedWidth = (int)(rectHeight * targetAspect);
                adjustedRect.left += (rectWidth - adjustedWidth) / 2;
                adjustedRect.right = adjustedRect.left + adjustedWidth;
            }
        }

        return adjustedRect;
    }

}
