/*
 * Loads the edit session's image state on a background thread and reports on the main thread. The
 * loaded event is dispatched through StatusManager and then passed to the callback's onResult, or
 * to onError when loading returned null. Cancellation calls onCancel instead.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status;

import android.os.AsyncTask;

import rashi.face.beauty.makeup.camera.onetapmakeover.ResultCallback2;

public class ImageStateLoadTask extends AsyncTask<Void, Void, Boolean> {
    private final EditSession editSession;
    private final ResultCallback2<ImageStateChangedEvent, Void, Void> callback;
    private ImageStateChangedEvent result;

    public ImageStateLoadTask(EditSession editSession, ResultCallback2<ImageStateChangedEvent, Void, Void> callback){
        this.editSession = editSession;
        this.callback = callback;
    }

    protected Boolean doInBackground(Void... params) {
        result = editSession.loadImageState();
        return true;
    }

    @Override
    public void onCancelled(Boolean aBoolean) {
        notifyCancelled(aBoolean);
    }

    public void notifyCancelled(Boolean aBoolean) {
        if (callback == null) return;
        callback.onCancel(null);
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        notifyFinished(aBoolean);
    }

    /**
     * With a null callback it returns before dispatching, so no state change is broadcast either.
     */
    public void notifyFinished(Boolean aBoolean) {
        if (callback == null) return;
        StatusManager.getInstance().dispatchStateChange(result);
        if (result != null) callback.onResult(result);
        else callback.onError(null);
    }
}
