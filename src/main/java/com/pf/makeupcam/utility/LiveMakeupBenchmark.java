/*
 * Measures GPU throughput by running a BenchmarkRenderer on a GLSurfaceView for a fixed time, and
 * picks camera sizes with matching video bit rates from a fixed table of encoding profiles.
 * startBenchmark runs the measurement on the AsyncTask thread pool: the view is shown first, the
 * score goes to the callback from the worker thread, and the view is hidden afterwards. The static
 * choose methods try EncodingProfile entries in declaration order, from 1920x1080 to 640x480. They
 * take the first profile whose exact size is supported and whose score reaches the threshold, and
 * otherwise fall back to the supported size nearest in area to 640x480.
 */
package com.pf.makeupcam.utility;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.Log;
import com.pf.pfcamera.CameraSize;

import java.util.ArrayList;
import java.util.List;

public class LiveMakeupBenchmark
{
    private static final String TAG = "LiveMakeupBenchmark";
    /**
     * Profiles in declaration order; DEFAULT_PROFILE is the last one, PREVIEW_640_480.
     */
    private static final List<EncodingProfile> PROFILES =
            ImmutableList.<EncodingProfile>builder().add(EncodingProfile.values()).build();
    private static final EncodingProfile DEFAULT_PROFILE = PROFILES.get(PROFILES.size()-1);

    private final BenchmarkCallback listener;
    private final GLSurfaceView glView;
    private final BenchmarkRenderer renderer;
    /**
     * volatile because the worker thread writes it and isFinished may read it from any other
     * thread.
     */
    private volatile boolean finished;

    /**
     * setEGLContextClientVersion must come before setRenderer, because GLSurfaceView rejects the
     * version call once a renderer is set.
     */
    public LiveMakeupBenchmark(GLSurfaceView glView, BenchmarkCallback listener, BenchmarkRenderer.Callback callback)
    {
        this.glView = glView;
        this.listener = listener;

        this.glView.setEGLContextClientVersion(2);
        this.renderer = new BenchmarkRenderer(callback);
        this.glView.setRenderer(renderer);
        this.renderer.setSurfaceView(this.glView);
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void startBenchmark()
    {
        finished = false;
        // Returns at once; the score arrives later through the listener on a pool thread.
        new BenchmarkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Renders at 1280x720 for 2.5 seconds on the calling worker thread, then turns the frame count
     * into frames per second times 0.35, e.g. 150 frames gives 150 / 2.5 * 0.35 = 21. An interrupt
     * cuts the wait short and is only logged, so fewer frames are counted.
     */
    private float runBenchmark()
    {
        // !!!Use 720 HD resolution to calculate performance!!!
        renderer.setSize(1280, 720);
        renderer.start();

        try
        {
            Thread.sleep(2500);
        }
        catch(InterruptedException e)
        {
            Log.e(TAG, "CheckGPUPerformance", e);
        }

        return renderer.getFrameCount() / 2.5f * 0.35f;
    }

    /**
     * Result of a size choice: the camera size, the score it reached and the video bit rate to
     * record with.
     */
    public static final class ProfileSelection
    {
        public final CameraSize size;
        public final float score;
        public final int videoBitRate;

        private ProfileSelection(Builder builder)
        {
            size = builder.size;
            score = builder.score;
            videoBitRate = builder.videoBitRate;
        }

        static final class Builder
        {
            private CameraSize size;
            /**
             * Choices made without scoring keep -1; the bit rate stays 3000000 unless a profile
             * sets one.
             */
            private float score = -1;
            private int videoBitRate = 3000000;

            public Builder(){};

            /**
             * Copies a selection so one field can be changed, as chooseProfile does for the bit
             * rate.
             */
            public Builder(ProfileSelection selection)
            {
                size = selection.size;
                score = selection.score;
                videoBitRate = selection.videoBitRate;
            };

            public Builder setSize(CameraSize size)
            {
                this.size = size;
                return this;
            }

            public Builder setScore(float score)
            {
                this.score = score;
                return this;
            }

            public Builder setVideoBitRate(int videoBitRate)
            {
                this.videoBitRate = videoBitRate;
                return this;
            }

            public ProfileSelection build()
            {
                return new ProfileSelection(this);
            }
        }
    }

    /**
     * Returns the first supported size exactly equal to the target dimensions, provided the score
     * reaches threshold. The score depends only on the target, e.g. sample 30 and width 3000000
     * for 1280x720 gives 30 * 3000000 / 921600 ≈ 97.7, so duplicate matching sizes all score the
     * same. The bit rate is left at the Builder default for the caller to replace.
     */
    private static ProfileSelection findMatchingProfile(List<CameraSize> supportedSizes, int targetProfileWidth,
                                                        int targetProfileHeight, float sample, float width, float threshold)
    {
        int count = supportedSizes.size();

        for (int i = 0; i < count; i++)
        {
            CameraSize size = supportedSizes.get(i);

            if (size.width == targetProfileWidth && size.height == targetProfileHeight)
            {
                final float score = sample * width / (targetProfileWidth * targetProfileHeight);

                if (score >= threshold)
                    return new ProfileSelection.Builder().setSize(size).setScore(score).build();
            }
        }

        return null;
    }

    public static ProfileSelection chooseSizeForRatio(AspectRatio ratio, List<Camera.Size> supportedSizes, float sample,
                                                      float width, float threshold)
    {
        // Converts Camera.Size entries to CameraSize before the ratio-based choice.
        return chooseSizeByRatio(ratio, toSizeInfos(supportedSizes), sample, width, threshold);
    }

    /**
     * Tries the sizes that filterByRatio keeps first, then the remaining ones; the copy keeps
     * removeAll from changing the caller's list. Because chooseProfile falls back to the nearest
     * size whenever its list is non-empty, the second pass runs only when the filter keeps no
     * size.
     */
    public static ProfileSelection chooseSizeByRatio(
            AspectRatio ratio, List<CameraSize> supportedSizes, float sample, float width, float threshold)
    {
        List<CameraSize> sizes = new ArrayList<>(supportedSizes);
        List<CameraSize> selectedSizes = CameraSizeUtils.filterByRatio(sizes, ratio.getRatio());
        ProfileSelection selection = chooseProfile(selectedSizes, sample, width, threshold);

        if (selection == null)
        {
            sizes.removeAll(selectedSizes);
            selection = chooseProfile(sizes, sample, width, threshold);
        }

        return selection;
    }

    public static ProfileSelection chooseSize(List<Camera.Size> supportedSizes, float sample, float width, float targetScore)
    {
        return chooseProfile(toSizeInfos(supportedSizes), sample, width, targetScore);
    }

    private static List<CameraSize> toSizeInfos(List<Camera.Size> supportedSizes)
    {
        List<CameraSize> sizes = new ArrayList<>();

        for (Camera.Size size: supportedSizes)
            sizes.add(new CameraSize(size.width, size.height));

        return sizes;
    }

    /**
     * First pass: the first profile with an exact supported size meeting threshold wins, with that
     * profile's bit rate. Second pass: the size whose area is nearest 640x480 (307200 pixels),
     * with bit rate 1200000 and score -1; on a tie the earlier size is kept. An empty list returns
     * null.
     */
    public static ProfileSelection chooseProfile(List<CameraSize> supportedSizes, float sample, float width, float threshold)
    {
        for (EncodingProfile profile : PROFILES)
        {
            ProfileSelection selection = findMatchingProfile(
                    supportedSizes, profile.width, profile.height, sample, width, threshold);

            if (selection != null)
                return new ProfileSelection.Builder(selection).setVideoBitRate(profile.videoBitRate).build();
        }

        ProfileSelection fallback = null;
        int bestOf = Integer.MAX_VALUE;
        int count = supportedSizes.size();

        // fallback: find the closest one to default profile
        for (int i = 0; i < count; i++)
        {
            CameraSize size = supportedSizes.get(i);
            // e.g. 800x600 (480000) is 172800 away and 720x480 (345600) is 38400 away, so 720x480
            // is chosen.
            int diff = Math.abs((size.width * size.height) -
                               (DEFAULT_PROFILE.width * DEFAULT_PROFILE.height));

            if (diff < bestOf)
            {
                bestOf = diff;
                fallback = new ProfileSelection.Builder().setSize(size).setVideoBitRate(DEFAULT_PROFILE.videoBitRate).build();
            }
        }

        return fallback;
    }

    /**
     * Like chooseSizeByRatio but with no scoring, choosing by area nearest to fromWidth x
     * fromHeight. The filter reads the caller's list while removeAll works on the copy;
     * findClosestProfile returns null only for an empty list, so the second pass runs only when
     * the filter keeps no size.
     */
    public static ProfileSelection chooseSizeByRatioExact(AspectRatio ratio, List<CameraSize> supportedSizes, int fromWidth, int fromHeight)
    {
        List<CameraSize> sizes = new ArrayList<>(supportedSizes);
        List<CameraSize> selectedSizes = CameraSizeUtils.filterByRatio(supportedSizes, ratio.getRatio());
        ProfileSelection selection = findClosestProfile(selectedSizes, fromWidth, fromHeight);

        if (selection == null)
        {
            sizes.removeAll(selectedSizes);
            selection = findClosestProfile(sizes, fromWidth, fromHeight);
        }

        return selection;
    }

    /**
     * Two steps: the supported size whose area is nearest the target (first wins on ties), then
     * the profile whose area is nearest that size, which supplies the bit rate. E.g. target
     * 1000x700 (700000) against 1280x720 and 960x720 picks 960x720 (8800 away versus 221600), and
     * PREVIEW_960_720 gives 2400000. The size need not equal any profile's size, and score stays
     * -1.
     */
    public static ProfileSelection findClosestProfile(List<CameraSize> supportedSizes, int targetProfileWidth, int targetProfileHeight)
    {
        int diff = Integer.MAX_VALUE;
        final int targetSize = targetProfileHeight * targetProfileWidth;
        CameraSize size = null;

        // find the specific size closest to target size
        for (CameraSize s : supportedSizes)
        {
            final int sz = s.height * s.width;
            int dif = Math.abs(targetSize - sz);

            if (dif < diff)
            {
                size = s;
                diff = dif;
            }
        }

        if (size != null)
        {
            ProfileSelection profile = null;
            int bestOf = Integer.MAX_VALUE;

            // find the suitable setting closest to specific size
            for (EncodingProfile p : PROFILES)
            {
                // Strict < keeps the earlier profile on a tie.
                int d = Math.abs((size.width * size.height) - (p.width * p.height));

                if (d < bestOf)
                {
                    bestOf = d;
                    profile = new ProfileSelection.Builder().setSize(size).setVideoBitRate(p.videoBitRate).build();
                }
            }

            return profile;
        }

        return null;
    }

    public interface BenchmarkCallback
    {
        void onScore(float score);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a pool thread,
     * so the view stays visible for the whole measurement.
     */
    private class BenchmarkTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            glView.setVisibility(View.VISIBLE);
            finished = false;
        }

        @Override
        protected Void doInBackground(Void... args)
        {
            float score = runBenchmark();

            // Set before the listener is called, so isFinished already returns true inside
            // onScore.
            finished = true;

            if (listener != null)
                listener.onScore(score);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            glView.setVisibility(View.GONE);
        }
    }

    /**
     * Preview sizes, each with the video bit rate used when that size is chosen; declaration order
     * is the order chooseProfile tries them, and the last entry is the fallback default.
     */
    public enum EncodingProfile
    {
        PREVIEW_1920_1080(1920, 1080, 4000000),
        PREVIEW_1440_1080(1440, 1080, 4000000),
        PREVIEW_1280_960(1280, 960, 4000000),
        PREVIEW_1280_720(1280, 720, 3200000),
        PREVIEW_1024_768(1024, 768, 2800000),
        PREVIEW_1024_576(1024, 576, 2800000),
        PREVIEW_960_720(960, 720, 2400000),
        PREVIEW_800_600(800, 600, 2000000),
        PREVIEW_800_450(800, 450, 2000000),
        PREVIEW_640_480(640, 480, 1200000);

        public final int width;
        public final int height;
        public final int videoBitRate;

        EncodingProfile(int width, int height, int videoBitRate)
        {
            this.width = width;
            this.height = height;
            this.videoBitRate = videoBitRate;
        }
    }
}
