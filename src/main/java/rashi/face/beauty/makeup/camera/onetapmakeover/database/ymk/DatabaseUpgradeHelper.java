package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;

/**
 * The schema changes between database versions, in version order. The schema of the current
 * version is created whole (Contract's tables); no earlier version has a step.
 */
final class DatabaseUpgradeHelper {

    interface UpgradeStep {
        /** The version that this step brings the database to. */
        int getVersion();

        void upgrade(SQLiteDatabase db);
    }

    private DatabaseUpgradeHelper() {
    }

    static List<UpgradeStep> getUpgradeSteps() {
        return Collections.emptyList();
    }
}
