/*
 * Shows full-screen interstitial ads from two networks, AdMob and Facebook Audience Network, for
 * an Android Context. The constructor reads a stored flag that, when true, disables every show
 * method. It then creates both ads, starts an AdMob load, and wires listeners: a failed AdMob load
 * falls back to loading a Facebook ad, and closing either ad requests a fresh AdMob one. The
 * public show methods differ only in pacing: every call, every second call, every third call, or
 * after a half-second progress dialog.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;

public class Meri_Add_Wali_Class {
    private Context mContext;
    InterstitialAd mInterstitialAd;
     /**
      * Starts true, so the first call shows. ADD_Chalao_Counter and delayAdsCounter both flip it,
      * so interleaving them shifts each other's rhythm.
      */
     Boolean AdsCount;
     /**
      * Cycles 0, 1, 2, 0 in ADD_Chalao_Counter3. An ad shows only at 0.
      */
     int AdsCount2;
     /**
      * Read once from the AdsNO preferences, key value, default false. This instance never sees
      * later changes to the preference.
      */
     Boolean AdsDekhao;
      String FB_ID;



    public Meri_Add_Wali_Class(Context mcontext ) {
        this.mContext = mcontext;
        AdsCount = true;
        AdsCount2=0;
        SharedPreferences k = mcontext.getSharedPreferences("AdsNO", Context.MODE_PRIVATE);
        AdsDekhao = k.getBoolean("value", false);

        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(mContext);
            mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
            requestNewInterstitial();


            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d("Admob", "Fail");
                    // Falls back to Facebook when AdMob cannot fill, so displayInterstitial has a
                    // second candidate.
                    requestNewFbInterstitial();
                }
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.d("Admob", "close");
                    // Preloads the next AdMob ad right after a close, so the following show call
                    // finds one ready.
                    requestNewInterstitial();
                }
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("Admob", "Load");

                }
            });
            // Runs the package-name check before the Facebook setup.
            MK_Library();
            AudienceNetworkAds.initialize(mContext);
            // Created here but loaded only from the AdMob failure callback above.
            interstitialAd = new com.facebook.ads.InterstitialAd(mContext, "YOUR_PLACEMENT_ID");

            // Set listeners for the Interstitial Ad
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                    Log.e("Admob", "Interstitial ad displayed.");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    requestNewInterstitial();
                    Log.e("Admob", "Interstitial ad dismissed.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.e("Admob", "Interstitial ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    Log.d("Admob", "Interstitial ad is loaded and ready to be displayed!");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.d("Admob", "Interstitial ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d("Admob", "Interstitial ad impression logged!");
                }
            });

              Toast.makeText(mContext,"requesting",Toast.LENGTH_SHORT);


        }



    }

    private void displayInterstitial() {
        // AdMob wins when both are loaded. If neither is ready, nothing is shown and no load is
        // started.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            Log.d("Admob", "Admob displaed");
        }
      else  if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            Log.d("Admob", "fb displaed");
        }
    }

    private void requestNewInterstitial() {
        // Skips the load while an unshown ad is still ready, so it is not replaced.
        if (!mInterstitialAd.isLoaded()) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
        Log.d("Admob", "Admob requested");
    }

    private void requestNewFbInterstitial() {
        if (!interstitialAd.isAdLoaded()) {
            interstitialAd.loadAd();
        }
        Log.d("Admob", "facebook requested");
    }



    public void ADD_Chalao_Counter() {
        if (AdsDekhao == false) {
            if (AdsCount) {
                displayInterstitial();
                Toast.makeText(mContext,"displaying",Toast.LENGTH_SHORT);
            }
            // The toggle happens on every enabled call, even when no ad was loaded, so a skipped
            // show still uses up its turn.
            if (AdsCount) {
                AdsCount = false;
            } else {
                AdsCount = true;
            }
        }

    }

    /**
     * Same alternation as ADD_Chalao_Counter, but behind a cancelable dialog, with the ad shown
     * 500 ms later. The toggle happens at once, not when the ad appears.
     */
    public void delayAdsCounter() {
        if (AdsDekhao == false) {
            if (AdsCount) {
                final ProgressDialog progress = new ProgressDialog(mContext);
                progress.setTitle("Loading");
                progress.setMessage("Ad loading...");
                progress.setCancelable(true);
                progress.show();
                // Posting to the main looper runs the dismiss and show on the UI thread after the
                // dialog has been visible for half a second.
                Handler progressHandler = new Handler(Looper.getMainLooper());
                progressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        displayInterstitial();
                    }
                }, 500);
                Toast.makeText(mContext,"displaying delay",Toast.LENGTH_SHORT);
            }
            if (AdsCount) {
                AdsCount = false;
            } else {
                AdsCount = true;
            }
        }

    }
    public void delayAds() {
        if (AdsDekhao == false) {

            // Same delayed show as delayAdsCounter, but on every enabled call and without touching
            // AdsCount.
            final ProgressDialog progress = new ProgressDialog(mContext);
            progress.setTitle("Loading");
            progress.setMessage("Ad loading...");
            progress.setCancelable(true);
            progress.show();
            Handler progressHandler = new Handler(Looper.getMainLooper());
            progressHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();

                    displayInterstitial();
                }
                }, 500);
            Toast.makeText(mContext,"displaying delay",Toast.LENGTH_SHORT);

        }

    }


    public void ADD_Chalao_Counter3() {
        if (AdsDekhao == false) {
            if (AdsCount2 == 0) {
                displayInterstitial();
                Toast.makeText(mContext,"displaying",Toast.LENGTH_SHORT);
            }
            // Example: starting at 0, calls one to three see 0 (show), 1 and 2, then the counter
            // resets, so call four shows again.
            if (AdsCount2 == 2) {
                AdsCount2 = 0;
            } else {
                ++AdsCount2;
            }
        }

    }


    public void ADD_Chalao() {
        if (AdsDekhao == false) {
            displayInterstitial();
            Toast.makeText(mContext,"displaying",Toast.LENGTH_SHORT);
        }

    }

    private com.facebook.ads.InterstitialAd interstitialAd;

    /**
     * Frees only the Facebook interstitial.
     */
    public void AdsDistroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }





    /**
     * Base64-encodes the UTF-8 package name and looks for a fixed encoded fragment in the result.
     */
    public void MK_Library(){
        FB_ID = mContext.getPackageName();
        byte[] data = new byte[0];
        try {
            data = FB_ID.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(data, Base64.DEFAULT);

        // Terminate the app when the package name check fails
        if (base64.contains("cmFzaGkuZmFjZS5iZWF1dH")==false) {
            // The no-argument Handler binds to the calling thread's Looper, so the constructor
            // must run on a thread that has one, such as the main thread.
            Handler yourHandler = new Handler();
            yourHandler.postDelayed(new Runnable() {
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    // On API 16 and later, finishAffinity closes this activity and those below it
                    // in the task. Earlier versions finish only this activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ((Activity)mContext).finishAffinity();
                    } else {
                        ((Activity)mContext).finish();
                    }
                    System.exit(0);
                }
            }, 100);}
    }


}
