package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.app.Activity;

import io.reactivex.Observable;

/** An activity whose moments of being shown can be watched. */
public interface ActivityStream {
    /** Emits the activity each time it is both resumed and focused. */
    Observable<Activity> observeActivity();
}
