/*
 * Summarises a finished multi-part download as a "YMK_download_timeout" event. The builder copies
 * per-part values from the download result into parallel lists once, at construction, and send()
 * passes the resulting event to sendLater. The event constructor decides success by whether the
 * result file exists. It adds the part count, timeout counts and settings for both outcomes, and
 * adds the remaining three lists only on success. Each list is joined into a comma-separated
 * string by joinList.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YMKDownloadTimeoutEvent extends BaseEvent {
    public enum Status {
        FAIL_DOWNLOAD("fail_download"),
        SUCCESS_DOWNLOAD("success_download"),;
        private final String name;

        private Status(String name) {
            this.name = name;
        }
    }

    public static final class DownloadTimeoutEventBuilder {
        private final int partCount;

        private final MultiPartTaskManager.DownloadResult task;

        /**
         * Every list except settings gets one entry per part, in part order. settings skips parts
         * whose message is empty, so its positions may not match part positions.
         */
        private final List<Integer> timeoutCounts = new ArrayList<>();
        private final List<String> settings = new ArrayList<>();
        private final List<Long> contentLengths = new ArrayList<>();
        private final List<Long> connectionTimes = new ArrayList<>();
        private final List<Long> elapsedTimes = new ArrayList<>();

        public DownloadTimeoutEventBuilder(MultiPartTaskManager.DownloadResult task) {
            this.task = task;
            // Counts the parts, giving 0 for an empty list.
            partCount = CollectionUtils.isEmpty(task.parts) ? 0 : task.parts.size();
            for (MultiPartTaskManager.PartResult part : task.parts) {
                timeoutCounts.add(part.attempts);
                if (!TextUtils.isEmpty(part.message)) {
                    settings.add(part.message);
                }
                contentLengths.add(part.elapsedMillis);
                connectionTimes.add(part.rangeEnd);
                elapsedTimes.add(part.downloadedBytes);
            }
        }

        public void send() {
            new YMKDownloadTimeoutEvent(this).sendLater();
        }
    }

    /**
     * Joins the non-null elements with commas by appending a comma after each one and then
     * deleting the last comma. For [3, null, 5] the buffer holds "3,5," and the method returns
     * "3,5". An empty or all-null list gives "", and any Throwable also yields "" so the event is
     * still built.
     */
    private <T> String joinList(List<T> list) {
        try {
            StringBuilder sb = new StringBuilder("");
            for (T i : list) {
                if (i == null) {
                    continue;
                }
                sb.append(i);
                sb.append(",");
            }
            if (sb.lastIndexOf(",") > 0) {
                sb.deleteCharAt(sb.lastIndexOf(","));
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private YMKDownloadTimeoutEvent(DownloadTimeoutEventBuilder builder) {
        super("YMK_download_timeout");
        Map<String, String> params = new HashMap<>();
        params.put("ver", "1");

        Status status = null;
        // A missing file object, or a file that is not on disk, counts as a failed download;
        // anything else counts as a success.
        if (builder.task.file == null || !builder.task.file.exists()) {
            status = Status.FAIL_DOWNLOAD;
        } else {
            status = Status.SUCCESS_DOWNLOAD;
        }
        params.put("status", status.name);
        final String url = builder.task.uri.toString();
        if (!TextUtils.isEmpty(url)) {
            params.put("url", url);
        }

        params.put("part_count", String.valueOf(builder.partCount));
        if (!CollectionUtils.isEmpty(builder.timeoutCounts)) {
            params.put("timeout_count", joinList(builder.timeoutCounts));
        }
        if (!CollectionUtils.isEmpty(builder.settings)) {
            params.put("setting", joinList(builder.settings));
        }

        // A failed download reports only status, url, part count, timeout counts and settings.
        if (status == Status.SUCCESS_DOWNLOAD) {
            if (!CollectionUtils.isEmpty(builder.contentLengths)) {
                params.put("content_length", joinList(builder.contentLengths));
            }
            if (!CollectionUtils.isEmpty(builder.connectionTimes)) {
                params.put("connection_time", joinList(builder.connectionTimes));
            }
            if (!CollectionUtils.isEmpty(builder.elapsedTimes)) {
                params.put("elapsed_time", joinList(builder.elapsedTimes));
            }
        }

        addCommonParams(params);
    }
}
