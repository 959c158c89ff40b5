package rashi.face.beauty.makeup.camera.onetapmakeover;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/** The scheduler of the panels' work off the main thread (database reads, SKU loading). */
public final class AppSchedulers {

    private AppSchedulers() {
    }

    public static final Scheduler BACKGROUND = Schedulers.io();
    /** The same scheduler, under the names some panels use. */
    public static final Scheduler WORKER = BACKGROUND;
    public static final Scheduler background = BACKGROUND;
}
