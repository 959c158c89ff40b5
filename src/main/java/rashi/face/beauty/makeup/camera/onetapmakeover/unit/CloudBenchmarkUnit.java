/*
 * Looks up this device's performance figures in benchmark tables bundled as assets. The first
 * caller of getOrStartTask starts a single background task on AsyncTask's thread pool, and every
 * later caller shares that same future. The task parses a newer JSON table and then an older one,
 * matching manufacturer and model exactly, and tags the result with the table it came from.
 * getResult waits briefly for the shared task and turns any failure into null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.os.AsyncTask;
import android.os.Build;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.GsonBuilder;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.Stopwatch;

public final class CloudBenchmarkUnit {

    /**
     * Created at most once under the lock and never reset, so a finished task, even one with a
     * null result, is reused for the life of the process.
     */
    protected static ListenableFutureTask<BenchmarkResult> benchmarkTask;
    private static final Object lock = new Object();

    public static BenchmarkResult getResult() {
        try {
            getOrStartTask();
            // Blocks the caller for up to one second; a timeout, an interrupt or a task failure is
            // logged and yields null.
            BenchmarkResult r = benchmarkTask.get(1, TimeUnit.SECONDS);
            Log.d("CloudBenchmarkUnit", "getResult(): result.comefrom = " + r.source);
            return r;
        } catch (Throwable t) {
            Log.e("CloudBenchmarkUnit", "", t);
        }
        return null;
    }

    public static ListenableFuture<BenchmarkResult> getOrStartTask() {
        synchronized (lock) {

            // The check and the start both sit inside the lock, so concurrent callers cannot start
            // two tasks.
            if (benchmarkTask == null) {
                Callable<BenchmarkResult> task = CloudBenchmarkUnit::runBenchmark;
                benchmarkTask = ListenableFutureTask.create(task);
                AsyncTask.THREAD_POOL_EXECUTOR.execute(benchmarkTask);
            }

            return benchmarkTask;
        }
    }

    // Looks up the current device in the bundled benchmark tables, newest data first.
    private static BenchmarkResult runBenchmark() throws Exception {
        Stopwatch.getInstance().mark(0);
        try {
            // When the forced-GPU test flag is set, no table lookup happens and the result is
            // null.
            if (TestConfigHelper.getInstance().isForceGpuBenchmark()) {
                return null;
            }

            ModelPerformance m = findModel("assets://AppConfig/cloud_benchmark/ManufacturerModelFps_new.json");
            if (m != null) {
                logModel("initData() find model in new data", m);
                return new BenchmarkResult(m, "from_real_test");
            }

            m = findModel("assets://AppConfig/cloud_benchmark/ManufacturerModelFps_old.json");
            if (m != null) {
                logModel("initData() find model in old data", m);
                return new BenchmarkResult(m, "from_benchmark");
            }

            Log.d("CloudBenchmarkUnit", "initData() model is not in builtin result. manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL);
        } catch (Throwable t) {
            // Parse and asset errors end here, so the task completes with null instead of failing.
            Log.wtf("CloudBenchmarkUnit", "initData() get an error", t);
        } finally {
            // Runs on every path and logs the time since the mark set at the start.
            Log.d("CloudBenchmarkUnit", "initData() spent: " + Stopwatch.getInstance().elapsed(0, TimeUnit.MILLISECONDS) + "ms");
        }
        return null;
    }

    private static void logModel(final String logString, final ModelPerformance m) {
        Log.d("CloudBenchmarkUnit", logString + ", model is: name=" + Build.MODEL
                + ", fps=" + m.fps
                + ", res_width=" + m.res_width
                + ", res_height=" + m.res_height
                + ", cpu_fps=" + m.cpu_fps);
    }

    private static BenchmarkData loadData(final String path) throws Throwable {

        // The reader, and the asset stream it wraps, close when parsing ends or throws.
        try (
                final Reader r = new InputStreamReader(AssetUtils.openStream(path));
        ) {
            return new GsonBuilder().create().fromJson(r, BenchmarkData.class);
        }
    }

    private static ModelPerformance findModel(final String path) throws Throwable {
        final BenchmarkData data = loadData(path);
        ModelPerformance model;
        // Matching is exact and case-sensitive against Build.MANUFACTURER and Build.MODEL; the
        // first matching model wins, and no match returns null.
        for (ManufacturerEntry entry : data.devices) {
            if (entry.manufacturer.equals(Build.MANUFACTURER)) {
                for (ModelPerformance performance : entry.models) {
                    if (performance.name.equals(Build.MODEL)) {
                        model = performance;
                        return model;
                    }
                }
            }
        }

        return null;
    }

    @TypeMarker
    public static class ModelPerformance {
        public final String name;

        public final float fps;
        public final int res_width;
        public final int res_height;
        public final float cpu_fps;

        /**
         * Gson builds entries through this constructor, so these defaults remain for any field the
         * JSON leaves out. For example, cpu_fps reads -1 when it is absent.
         */
        ModelPerformance() {
            name = "";
            fps = 0;
            res_width = 0;
            res_height = 0;
            cpu_fps = -1;
        }
    }

    @TypeMarker
    static class ManufacturerEntry {
        final String manufacturer;
        final List<ModelPerformance> models;

        public ManufacturerEntry() {
            this("");
        }

        ManufacturerEntry(String name) {
            this.manufacturer = name;
            this.models = new ArrayList<>();
        }
    }

    @TypeMarker
    static class BenchmarkData {
        final List<ManufacturerEntry> devices;

        public BenchmarkData() {
            this.devices = new ArrayList<>();
        }
    }

    /**
     * source is from_real_test for a hit in the new table and from_benchmark for a hit in the old
     * table.
     */
    public static class BenchmarkResult {
        public final ModelPerformance model;
        public final String source;


        BenchmarkResult(ModelPerformance m, String s) {
            model = m;
            source = s;
        }
    }
}
