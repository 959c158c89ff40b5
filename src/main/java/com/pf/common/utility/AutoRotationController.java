/*
 * Turns accelerometer readings into one of four screen orientations and animates registered views
 * to match. start() registers a sensor listener. The listener handles at most one sample per 500
 * ms, reports the tilt angle, and stops there when too little gravity lies in the x-y plane.
 * Otherwise it picks 0, 90, 180 or 270 degrees, animates every target view along the shorter way
 * round, shrinks non-square views when they are sideways, and reports the new rotation. stop()
 * unregisters the listener and forgets the views.
 */
package com.pf.common.utility;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 가속도 센서에 따라 뷰들의 자동 회전(오토 로테이션)을 담당한다.
 * 
 */
public class AutoRotationController {

    /**
     * Callbacks on the sensor thread's dispatch: onTilt runs for every handled sample, and
     * onRotationChanged runs only when the orientation changes or on the first reading.
     */
    public static interface RotationListener {
        void onTilt(double angle);

        void onRotationChanged(int rotation);
    }

    private RotationListener listener;
    /**
     * Holds 0, 90, 180, 270 or 360; 360 appears after turning from 270 to 0 the short way.
     */
    private float currentRotation = 0f;
    private Set<View> targetViews = new LinkedHashSet<View>();
    /**
     * Makes the first handled sample apply its rotation with no animation, even when the angle is
     * unchanged.
     */
    private boolean firstRotation = true;

    private SensorEventListener sensorListener = new SensorEventListener() {
        private DateUtils2.ElapsedTimer elapsed = new DateUtils2.ElapsedTimer();

        @Override
        public void onSensorChanged(SensorEvent event) {

            // -- 처리가 너무 잦을 경우 삼가
            if (elapsed.elapsedMillis() < 500) {
                return;
            }
            elapsed.lap();

            // The angle is atan(y/x) converted to degrees, in the range −90 to 90. For example,
            // x=0.5 and y=9.8 give about 87°.
            double tilt = Math.atan(event.values[1] / event.values[0]);
            tilt = 180 * (tilt / Math.PI);
            
            if(listener != null){
                listener.onTilt(tilt);
            }
            
            double magnitude = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]);
            // With a magnitude below 5 m/s², gravity lies mostly off the screen plane, so the
            // orientation is kept but the tilt was still reported.
            if(magnitude < 5){
                return;
            }
            
            float newRotation;
            // |tilt| < 45 means the x axis dominates, giving landscape. For example, x=9.8 and
            // y=0.5 give a tilt of about 3°, and x ≥ 0 picks 90.
            if (Math.abs(tilt) < 45) {
                newRotation = (event.values[0] >= 0) ? 90f : 270f;
            } else {
                newRotation = (event.values[1] >= 0) ? 0f : 180f;
            }

            float oldRotation = currentRotation;
            // Brings a stored 360 back to 0 before the delta is measured.
            if (oldRotation >= 360) {
                oldRotation %= 360;
            }

            // Keeps turns within 180°. For example, from 0 to 270 the delta is 270, so old becomes
            // 360 and the animation goes 360→270 (−90°). From 270 to 0 the delta is −270, so new
            // becomes 360.
            float delta = newRotation - oldRotation;
            if (delta > 180) {
                oldRotation += 360;
            } else if (delta < -180) {
                newRotation += 360;
            }

            currentRotation = newRotation;
            if(!firstRotation && oldRotation == newRotation){
               return;
            }else{
                Log.d("AutoRotationCtrl", oldRotation + "->" + newRotation);
            }
            
            boolean animate = true;
            if(firstRotation){
                animate = false;
                firstRotation = false;
            }

            AnimatorSet animSet = new AnimatorSet();
            animSet.setDuration(animate ? 200 : 0);

            // -- Define animator set
            List<Animator> anims = new ArrayList<Animator>();
            for (View view : targetViews) {
                if (view == null) {
                    continue;
                }
                anims.add(ObjectAnimator.ofFloat(view, "rotation", oldRotation, newRotation));

                // -- 회전 후, 화면 안에 맞도록 스케일 값 처리
                int x = view.getWidth();
                int y = view.getHeight();
                float scale;
                if(x > y){
                    scale = (float)y / x;
                }else{
                    scale = (float)x / y;
                }
                // Square views (scale 1) get no scale animators; at 0 or 180 degrees others go
                // back to full size.
                if (scale < 1.0f) {
                    if (newRotation % 180 == 0) {
                        anims.add(ObjectAnimator.ofFloat(view, "scaleX", 1f));
                        anims.add(ObjectAnimator.ofFloat(view, "scaleY", 1f));
                    } else {
                        anims.add(ObjectAnimator.ofFloat(view, "scaleX", scale));
                        anims.add(ObjectAnimator.ofFloat(view, "scaleY", scale));
                    }
                }
            }
            animSet.playTogether(anims);
            animSet.start();
            
            if(listener != null){
                listener.onRotationChanged((int)newRotation);
            }
            

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d("AutoRotationCtrl", "[Accelerometer] " + accuracy);
        }
    };

    private SensorManager sensorManager;

    public AutoRotationController(Context context) {

        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    }
    
    /**
     * Views add to any already registered, since the set ignores duplicates. With no
     * accelerometer, nothing is registered and no rotation ever happens.
     */
    public void start(View... targetViews){
        // -- reset controls
        firstRotation = true;
        Collections.addAll(this.targetViews, targetViews);
        
        // -- get sensor object
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }        
    }
    
    /**
     * Unregisters the listener and drops all views; currentRotation is kept.
     */
    public void stop(){
        sensorManager.unregisterListener(sensorListener);
        targetViews.clear();
    }

    public int getRotation(){
        return (int)currentRotation;
        
    }
}
