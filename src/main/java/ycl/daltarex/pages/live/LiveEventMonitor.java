/*
 * Joins a live session over the network and, once the join succeeds, connects the shared message
 * dispatcher for that session. It then turns system messages into live-ended and quiz-ended
 * callbacks. Before the join request is sent, the constructor resets the singleton dispatcher,
 * binds it to the activity and registers this object as its host listener. release() resets the
 * shared dispatcher again.
 */
package ycl.daltarex.pages.live;

import android.app.Activity;

import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import daltarex.DaltaRex;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import app.socket.msg.HostMessage;
import app.socket.msg.SystemMessage;

public class LiveEventMonitor implements MessageDispatcher.HostMessageListener {
    private LiveEventMonitor.Listener listener;

    public LiveEventMonitor(LiveEventMonitor.Listener listener, Activity activity, String liveId) {
        MessageDispatcher messageDispatcher = MessageDispatcher.getInstance();
        messageDispatcher.release();
        messageDispatcher.bindActivity(activity);
        messageDispatcher.setHostListener(this);
        // liveId must be a decimal number, or Long.parseLong throws NumberFormatException before
        // the join request is sent, after the dispatcher has already been rebound.
        NetworkLive.joinLive(DaltaRex.getAccount().getToken(), Long.parseLong(liveId)).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                handleResponse((Live.JoinLiveResponse) result);
            }

            protected void handleResponse(Live.JoinLiveResponse response) {
                // A null response means the join gave no result, so no connection is opened.
                if(response != null) {
                    messageDispatcher.connect(liveId, response);
                }

            }
        });
        this.listener = listener;
    }

    @Override
    public void onSystemMessage(SystemMessage message) {
        MessageDispatcher.SystemMessageAction action = MessageDispatcher.SystemMessageAction.fromAction(message.action);
        switch(action) {
            case STOP:
                Log.d("LiveEventMonitor", this.getClass().getName() + " onShowStop");
                if(this.listener != null) {
                    this.listener.onLiveEnd();
                }
                break;
            case CHANGE_QUIZ_STATE:
                // Only a change to the "Ended" status is reported; other quiz states are ignored.
                if("Ended".equals(message.newStatus)) {
                    Log.d("LiveEventMonitor", this.getClass().getName() + " onQuizEnd");
                    if(this.listener != null) {
                        this.listener.onQuizEnd();
                    }
                }
                break;
            default:
                break;
        }

    }

    public void release() {
        MessageDispatcher.getInstance().release();
    }

    @Override
    public void onHostMessage(HostMessage message) {
    }

    public interface Listener {
        void onLiveEnd();

        void onQuizEnd();
    }
}
