/*
 * Holds a public, mutable list of 2D points that starts empty in the constructor.
 */
package com.pf.ymk.engine;

import android.graphics.PointF;

import jni.annotation.NativeListHolder;

import java.util.ArrayList;

@NativeListHolder
public class FacePointList {
    public ArrayList<PointF> point_list;

    public FacePointList() {
        point_list = new ArrayList<>();
    }
}
