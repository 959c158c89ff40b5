/*
 * Static helpers for bitmaps and the signed-in profile. Face detection runs the platform detector
 * on an RGB_565 copy of the bitmap and returns one point, the averaged eye midpoints, scaled to
 * the 0 to 1 range. Scaling uses scaleRatio to fit the longer side within a limit. JPEG saving
 * writes only to a new file. The profile check reads the cached UserInfo and its JSON attribute
 * block field by field. The only shared state is the detector limit faceCount.
 */
package com.torletro.beautycircle.utility;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.torletro.beautycircle.model.UserAtrribute;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Toasts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils2 {
    /**
     * Sets both the detector's face limit and the length of the Face array, so findFaces reports
     * at most this many faces.
     */
    private static int faceCount = 10;   // Maximum face count to detect

    // Detect faces in a photo and take the middle point between eyes as face center
    public static PointF detectFaceCenter(Bitmap image) {
        final RectF faceUnion = new RectF();  // All detected faces union
        PointF faceCenter = new PointF(); // Default return value

        if (image == null) {
            return faceCenter;
        }

        int width = image.getWidth();
        int height = image.getHeight();

        // The detector is sized to the original width and height. The RGB_565 copy made below has
        // the same dimensions, and findFaces needs both that match and the RGB_565 config.
        FaceDetector detector = new FaceDetector(width, height, faceCount);
        FaceDetector.Face[] faces = new FaceDetector.Face[faceCount];

        try {
            Bitmap.Config config = Bitmap.Config.RGB_565;
            // FaceDetector accepts only RGB_565 bitmaps, so the method works on a copy. The
            // caller's bitmap is not changed, and only this copy is recycled afterwards. If copy
            // returns null, the default (0, 0) is returned.
            image = image.copy(config, false);
            if (image != null) {
                int foundFaceCount = detector.findFaces(image, faces);
                for (int i = 0; i < foundFaceCount; ++i) {
                    FaceDetector.Face face = faces[i];

                    float eyesDistance = face.eyesDistance();
                    PointF middlePoint = new PointF();
                    face.getMidPoint(middlePoint);

                    faceUnion.union(new RectF(
                            middlePoint.x - eyesDistance,
                            middlePoint.y - eyesDistance,
                            middlePoint.x + eyesDistance,
                            middlePoint.y + eyesDistance * 2));

                    if (i == 0) {  // First face
                        // The first face's midpoint object becomes the result and is then updated
                        // in place. Each later face is averaged with the running value, so earlier
                        // faces count for less: midpoints at x = 100, 200 and 300 give (100+200)/2
                        // = 150, then (150+300)/2 = 225.
                        faceCenter = middlePoint;
                    } else {
                        // Take middle point between each faces to represent a center
                        faceCenter.x = (faceCenter.x + middlePoint.x) / 2;
                        faceCenter.y = (faceCenter.y + middlePoint.y) / 2;
                    }
                }

                // Normalize the face center to 0~1
                faceCenter.x = faceCenter.x / image.getWidth();
                // Both coordinates are divided by the copy's size, which equals the original's.
                // For example, x = 225 on a 600-wide image gives 0.375. If no faces are found, the
                // point stays (0, 0).
                faceCenter.y = faceCenter.y / image.getHeight();

                image.recycle();
                Toasts.showDebug("[FaceDetect] Found " + foundFaceCount + " faces. Eye midpoint (" + faceCenter.x + ", " + faceCenter.y + ")");

            }
        } catch (IllegalArgumentException e) {

        }

        // An IllegalArgumentException from the detector is swallowed, and the method returns
        // whatever faceCenter holds at that moment. If it is thrown before the loop, that value is
        // (0, 0).
        return faceCenter;
    }

    public static Bitmap scaleBitmap(Bitmap image, int newSize, int maxSize) {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();

        // Only a bitmap with a side larger than maxSize is rescaled, into a new filtered bitmap.
        // Any other bitmap comes back as the same object.
        if ( width > maxSize || height > maxSize ) {
            Matrix matrix = new Matrix();
            // The scale fits the longer side to maxSize and keeps the aspect ratio. For example,
            // 4000x3000 with maxSize 1000 gives 0.25, so the result is 1000x750.
            float scale = scaleRatio(width, height, maxSize);
            matrix.postScale(scale, scale);
            image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
        }

        return image;
    }

    // return scale ratio
    private static float scaleRatio(int width, int height, int newSize) {
        // Divides by the longer side. For a square image the height branch is taken, which gives
        // the same value.
        return width > height ? ((float)newSize / width) : ((float)newSize / height);
    }

    /** Helper method to save Bitmap as Jpeg format. */
    public static boolean saveJpeg(Bitmap image, String filePath, int quality) {
        if (image == null) {
            return false;
        }
        File file = new File(filePath);
        // An existing file is never overwritten. The method returns false without writing
        // anything.
        if (file.exists()) {
            return false;
        }
        FileOutputStream fout = null;
        boolean success = false;
        try {
            fout = new FileOutputStream(file);
            // compress returns false if encoding fails. A FileNotFoundException when opening the
            // stream skips this line and leaves success false.
            success = image.compress(Bitmap.CompressFormat.JPEG, quality, fout);
        }
        catch (FileNotFoundException e) {
        } finally {
            // The stream is closed whether or not compress succeeded. A failure to close is only
            // printed and does not change the returned result.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    // Travers through all the properties of UserInfo to see if they are completed
    public static boolean isProfileComplete() {
        // With no UserInfo the profile counts as incomplete.
        UserInfo userInfo = AccountManager.getUserInfo();
        if (userInfo != null) {
            if (userInfo.birthDay == null || userInfo.birthDay.isEmpty()) {
                return false;
            }
            if (userInfo.gender == null || userInfo.gender.isEmpty()) {
                return false;
            }
            if (userInfo.name == null || userInfo.name.isEmpty()) {
                return false;
            }
            if (userInfo.phone == null || userInfo.phone.isEmpty()) {
                return false;
            }
            // Either email or receiveEmail is enough. The check fails only when both are null or
            // empty.
            if ((userInfo.email == null || userInfo.email.isEmpty()) &&
                    (userInfo.receiveEmail == null || userInfo.receiveEmail.isEmpty())
                    ) {
                return false;
            }
            if (userInfo.address == null || userInfo.address.isEmpty()) {
                return false;
            }
            // Sub properties
            UserAtrribute atrribute = Model.fromJson(UserAtrribute.class, userInfo.attribute);
            // The attribute JSON is parsed into UserAtrribute. A null parse result returns false.
            // isSensitive is checked only for null, unlike the string fields, which must also be
            // non-empty.
            if (atrribute != null) {
                if (atrribute.skinType == null || atrribute.skinType.isEmpty()) {
                    return false;
                }
                if (atrribute.skinColor == null || atrribute.skinColor.isEmpty()) {
                    return false;
                }
                if (atrribute.isSensitive == null) {   // Can be empty
                    return false;
                }
                if (atrribute.eyeColor == null || atrribute.eyeColor.isEmpty()) {
                    return false;
                }
                if (atrribute.lashLength == null || atrribute.lashLength.isEmpty()) {
                    return false;
                }
                if (atrribute.hairTexture == null || atrribute.hairTexture.isEmpty()) {
                    return false;
                }
                if (atrribute.hairColor == null || atrribute.hairColor.isEmpty()) {
                    return false;
                }
                if (atrribute.hairType == null || atrribute.hairType.isEmpty()) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        // All filled
        return true;
    }
}
