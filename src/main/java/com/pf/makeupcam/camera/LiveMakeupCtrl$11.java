package com.pf.makeupcam.camera;

import com.torletro.clgpuimage.LiveFilter;

class LiveMakeupCtrl$11 extends LiveMakeupCtrl.FilterTask {
    final LiveMakeupCtrl outer;
    
    LiveMakeupCtrl$11(LiveMakeupCtrl ctrl, FlagSettings flags, LiveFilter.FilterSnapshot[] snapshots, LiveMakeupCtrl.TaskCallback callback, LiveMakeupCtrl.TaskListener listener)
    {
    	// The qualified super call binds this FilterTask to ctrl as its enclosing instance.
    	ctrl.super(flags, snapshots, callback, listener);
    	outer = ctrl;
    }

    @Override
    void onResult(LiveMakeupCtrl.TaskResult result)
    {
    	// Writes a static field, so the latest result from any controller overwrites it.
    	LiveMakeupCtrl.lastValue = result.value;
    }
}
