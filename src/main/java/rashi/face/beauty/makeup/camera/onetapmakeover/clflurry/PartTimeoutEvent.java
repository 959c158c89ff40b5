/*
 * Reports per-part download timing values. PartTimeoutBuilder walks every part of a finished
 * multi-part download and immediately sends one YMK_download_part_timeout event for each part that
 * has any values, with keys numbered from 1.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PartTimeoutEvent extends BaseEvent {
    private PartTimeoutEvent(@NonNull MultiPartTaskManager.PartResult result) {
        super("YMK_download_part_timeout");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");

        // Values from rangeStarts become connection_timeout_N and values from rangeEnds become
        // read_timeout_N. Example: rangeStarts [3, 7] gives connection_timeout_1="3" and
        // connection_timeout_2="7".
        for (int i = 0; i < result.rangeStarts.size(); i++) {
            params.put("connection_timeout_" + (i + 1), Integer.toString(result.rangeStarts.get(i)));
        }

        for (int i = 0; i < result.rangeEnds.size(); i++) {
            params.put("read_timeout_" + (i + 1), Integer.toString(result.rangeEnds.get(i)));
        }
        addCommonParams(params);
    }

    public static final class PartTimeoutBuilder {
        @NonNull private final MultiPartTaskManager.DownloadResult task;
        public PartTimeoutBuilder(@NonNull MultiPartTaskManager.DownloadResult task) {
            this.task = task;
        }

        public void sendTimeouts() {
            for(MultiPartTaskManager.PartResult result : task.parts) {
                // A part is skipped only when both lists are empty; one non-empty list is enough
                // to send an event for it.
                if (CollectionUtils.isEmpty((Collection) result.rangeStarts) && CollectionUtils.isEmpty((Collection) result.rangeEnds)) {
                    continue;
                }
                new PartTimeoutEvent(result).sendImmediately();
            }
        }
    }
}
