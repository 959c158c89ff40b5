/*
 * A single process-wide broadcast receiver that forwards media-eject events for file-scheme data
 * to one replaceable listener. register attaches it once to the application context, and onReceive
 * passes the intent's data Uri to whichever listener is current. setListener and resetListener
 * swap that listener while holding the instance lock.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.pf.common.utility.StringUtils2;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public class StorageMonitor extends BroadcastReceiver {
    private static final StorageMonitor INSTANCE = new StorageMonitor();
    // No-op listener installed by resetListener
    private static final StorageMonitor.MediaEjectListener emptyListener = new StorageMonitor.MediaEjectListener() {
        @Override
        public void onMediaEject(Uri uri) {
        }
    };
    private StorageMonitor.MediaEjectListener listener;
    /**
     * Guards register so the receiver is added to the application context only once.
     */
    private boolean registered = false;

    private StorageMonitor() {
    }

    public static StorageMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void setListener(StorageMonitor.MediaEjectListener listener) {
        this.listener = listener;
    }

    public synchronized void resetListener(StorageMonitor.MediaEjectListener listener) {
        this.listener = emptyListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if(!StringUtils2.isEmpty(action)) {
                // compareTo returning 0 means an exact, case-sensitive match on the action string.
                if(action.compareTo("android.intent.action.MEDIA_EJECT") == 0) {
                    Log.w("StorageMonitor", "onReceive: " + action);
                    // An exception from the listener, or from a null intent, is caught below and
                    // dropped, so it never reaches the broadcast dispatcher.
                    this.listener.onMediaEject(intent.getData());
                }

            }
        } catch (Exception ignored) {
            ;
        }
    }

    public void register() {
        if(!this.registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.MEDIA_EJECT");
            // Once a data scheme is added, only eject intents whose data uses the file scheme
            // match this filter.
            filter.addDataScheme("file");
            Globals.getInstance().getApplicationContext().registerReceiver(this, filter);
            this.registered = true;
        }
    }

    public interface MediaEjectListener {
        void onMediaEject(Uri uri);
    }
}
