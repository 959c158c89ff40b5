/*
 * Checks at construction whether the Base64 form of the app's package name contains a fixed
 * fragment. If it does not, after 100 ms it kills its own process and finishes the activity. The
 * context must be an Activity, or the cast in the delayed task fails.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ndx {

    String app;
    private Context mContext;


    public ndx(Context mcontext){
        mContext = mcontext;

        // lib runs inside the constructor, so creating an instance is what performs the check.
        lib();
    }


    public void lib(){
        app = mContext.getPackageName();

        byte[] data = new byte[0];
        try {
            data = app.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String MK_Lib = Base64.encodeToString(data, Base64.DEFAULT);
        String paraEn = "cmFzaGkuZmFjZS5iZWF1dH";

        // The match is made on the Base64 text, not on the raw package name.
        if (!MK_Lib.contains(paraEn)) {
            Log.d("REGG_IN", MK_Lib);
            // new Handler() binds to the calling thread's Looper, so the constructor must run on a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ((Activity) mContext).finishAffinity();
                    } else {
                        ((Activity) mContext).finish();
                    }
                    System.exit(0);
                }
            }, 100);
        } else {
            Log.d("REGG_OUT", MK_Lib);
        }

    }


}
