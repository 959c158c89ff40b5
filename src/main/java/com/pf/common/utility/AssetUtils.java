package com.pf.common.utility;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pf.common.PfCommon;
import com.pf.common.io.IO;
import com.pf.common.io.Marker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public enum AssetUtils{
    ;

    public static final Marker defaultIo = new Marker(){};

    public static InputStream openStream(final String url) throws IOException{
        return openStream(PfCommon.getContext().getAssets(), url);
    }

    public static InputStream openStream(final AssetManager am, final String url) throws IOException{
        if(url.startsWith("assets://")){
            return am.open(url.substring(9));
        }else if(url.startsWith("file:///android_asset/")){
            return am.open(url.substring(22));
        }else{
            return new FileInputStream(url);
        }
    }

    public static Bitmap decodeAsset(final String assetUrl){
        return decodeAsset(PfCommon.getContext().getAssets(), assetUrl);
    }

    public static Bitmap decodeAsset(final AssetManager am, final String assetUrl){
        return decodeAsset(am, assetUrl, null);
    }

    public static Bitmap decodeAsset(final AssetManager am, final String assetUrl, final BitmapFactory.Options opts){
        InputStream is = null;
        try{
            is = openStream(am, assetUrl);
            return BitmapFactory.decodeStream(is, null, opts);
        }catch(Throwable t){
            // Any failure, including a null URL or a missing asset, is logged and becomes a null
            // result, and the finally block closes the stream in every case.
            Log.e("AssetUtils", "loadImage", t);
            return null;
        }finally{
            IO.closeQuietly(is);
        }
    }
    
    public static boolean isAssetUrl(final String input){
        return !TextUtils.isEmpty(input) && input.startsWith("assets://");
    }

    public static String toAndroidAssetUri(final String assetWebUri) {
        return assetWebUri.replace("assets://", "file:///android_asset/");
    }
}
