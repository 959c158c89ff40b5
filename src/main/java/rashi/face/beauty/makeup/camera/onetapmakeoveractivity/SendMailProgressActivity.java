/*
 * Sends pending consultation emails and shows their progress. With no network it shows the
 * no-network message at once and sends nothing. Otherwise it starts the batch. An empty batch
 * hides the progress at once. A non-empty batch sets the bar's maximum to the count and moves the
 * bar with each emitted value on the main thread. When the batch ends, fails or is disposed, the
 * progress views are hidden; a failure also shows the network message. onDestroy disposes the
 * subscription.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pf.common.utility.NetworkErrorUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationShareImageUnit;

public class SendMailProgressActivity extends BaseFragmentActivity {
    private ProgressBar progressBar;
    private TextView messageView;
    private View sendingText;
    /**
     * Stays null when there was no network or nothing to send, hence the null check in onDestroy.
     */
    private Disposable sendDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);
        bindViews();
        startSendingOrCheck();
    }

    @Override
    protected void onDestroy() {
        if (sendDisposable != null) {
            sendDisposable.dispose();
        }
        super.onDestroy();
    }

    private void bindViews() {
        findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressBar = (ProgressBar) findViewById(com.facebook.R.id.progress_bar);
        messageView = (TextView) findViewById(R.id.send_mail_information);
        sendingText = findViewById(R.id.sending_mail_text);
    }

    private void startSendingOrCheck() {
        // If the network is not available, do not send an un-sent email.
        if (!NetworkErrorUtils.isNetworkAvailable(Globals.getInstance())) {
            showNetworkError();
        } else {
            sendUnsentEmails();
        }
    }

    private void sendUnsentEmails() {
        final ConsultationShareImageUnit.UnsentEmailUnit.SendJob batch = ConsultationShareImageUnit.sendUnsentEmails();

        // An empty batch never subscribes; the progress is hidden straight away.
        if (batch.total == 0) {
            hideProgress();
        } else {
            // Each emitted integer becomes the bar's position out of total; with total 3, values
            // 1, 2 and 3 fill it.
            progressBar.setMax(batch.total);
            // cache() keeps the sends going when the page goes: only its view updates are disposed.
            sendDisposable = batch.progress.cache().observeOn(AndroidSchedulers.mainThread())
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            hideProgress();
                        }
                    })
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            progressBar.setProgress(integer);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showNetworkError();
                        }
                    });
        }
    }

    private void showNetworkError() {
        // INVISIBLE keeps the views' layout space, so the message appears without the screen
        // shifting.
        sendingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(R.string.network_not_available);
    }

    private void hideProgress() {
        sendingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.VISIBLE);
    }
}
