/*
 * Saves an image state, its engine bitmap and its fine-tune tab through EditSession.save on a
 * background thread, then reports to a LifecycleListener on the main thread. The boolean from save
 * chooses between onStart and onFinish, and cancellation calls onCancel. With a null listener,
 * every report does nothing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status;

import android.os.AsyncTask;

import rashi.face.beauty.makeup.camera.onetapmakeover.LifecycleListener;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.FineTuneToolBar;

@Deprecated
public class LegacyStateTask extends AsyncTask<Void, Void, Boolean> {
    private final EditSession editSession;
    private final ImageStateInfo imageStateInfo;
    private final BitmapInput bitmapInput;
    private final LifecycleListener callback;
    private final FineTuneToolBar.FineTuneTabType tabType;

    @Deprecated
    public LegacyStateTask(EditSession editSession, ImageStateInfo imageStateInfo,
                           BitmapInput bitmapInput, FineTuneToolBar.FineTuneTabType tabType, LifecycleListener callback){
        this.editSession =editSession;
        this.imageStateInfo=imageStateInfo;
        this.bitmapInput = bitmapInput;
        this.tabType = tabType;
        this.callback=callback;
    }

    /**
     * Runs on the worker thread. If the task is cancelled, AsyncTask passes this value to
     * onCancelled instead of onPostExecute.
     */
    protected Boolean doInBackground(Void... params) {
        return editSession.save(imageStateInfo, bitmapInput, tabType);
    }

    @Override
    public void onCancelled(Boolean aBoolean) {
        notifyCancelled(aBoolean);
    }

    public void notifyCancelled(Boolean aBoolean) {
        if (callback == null) return;
        callback.onCancel();
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        notifyFinished(aBoolean);
    }

    public void notifyFinished(Boolean aBoolean) {
        if (callback == null) return;
        if (aBoolean) callback.onStart();
        else callback.onFinish();
    }
}
