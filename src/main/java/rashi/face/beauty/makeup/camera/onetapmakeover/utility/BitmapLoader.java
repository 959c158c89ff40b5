/*
 * Decodes a bitmap from a URL through BitmapUtils. A null URL returns null, and an out-of-memory
 * failure is logged and turned into an app restart with a low-memory message.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pf.common.restart.RestartService;
import com.pf.common.utility.Log;
import com.pf.makeupcam.utility.BitmapUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class BitmapLoader
{
    public static Bitmap decodeBitmap(final Context context, final String url) {
        // Uses the shared ARGB decode options.
        return decodeBitmapWithOptions(context, url, BitmapUtils.ARGB_OPTIONS);
    }

    public static Bitmap decodeBitmapWithOptions(Context context, String url, BitmapFactory.Options options) {
        if(url == null) {
            return null;
        }
        Bitmap bitmap = null;
        try
        {
            bitmap = BitmapUtils.decodeBitmapWithOptions(context, url, options);
        }
        catch (OutOfMemoryError e)
        {
            Log.e("BitmapUtilsWrapper", "", e);
            // After requesting the restart the method still returns null, so callers must handle a
            // null bitmap.
            RestartService.restartWithMessage(Globals.getAppContext(), R.string.memory_low_cannot_apply);
        }
        return bitmap;
    }
}
