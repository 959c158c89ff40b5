// The main looper's queue between two tests (test class path only, registered with Robolectric in
// robolectric.properties). A device ends an app with its process, threads and all; Robolectric ends
// a test's app but not the threads of its pools, and work a finished test left running (a request
// failing once its stand-ins stopped, a picture loaded) still posts to the main looper: an error
// Toast, a list's layout. Posted while the next test's setup has no application yet, it ran there
// and failed that test (ShadowToast's NPE). The main looper refuses such posts from other threads,
// as a dead process's would; once the next application exists, posts go through as before.
package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@Implements(value = MessageQueue.class, isInAndroidSdk = false)
public class ShadowEndedAppQueue extends ShadowPausedMessageQueue {
    @RealObject
    private MessageQueue queue;

    @Implementation
    @Override
    @SuppressWarnings("deprecation")
    protected boolean enqueueMessage(Message message, long when) {
        Looper main = Looper.getMainLooper();
        if (RuntimeEnvironment.application == null && main != null && queue == main.getQueue()
                && Thread.currentThread() != main.getThread()) {
            return false;
        }
        return super.enqueueMessage(message, when);
    }
}
