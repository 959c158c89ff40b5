/*
 * Shows a leave-confirmation dialog that carries an interstitial ad. The constructor creates the
 * ad controller and requests the ad. After the content's first layout, a main-looper handler gets
 * SHOW_AD, which renders the ad into the container, and INITIAL_LOG, which sends the show event
 * and starts timing. Between onStart and onStop, a lifecycle watcher updates the popup timing and
 * the window animations as the activity moves between foreground and background. Leave sends an
 * end event, dismisses and finishes the activity; cancel only closes the dialog. onStop releases
 * the controller and quits the handler thread.
 */
package ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pf.common.android.LifecycleWatcher;
import com.pfAD.PFADInitParam;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAdPopupEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdController;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdParams;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdListener2;

public class LeaveAdPresentDialog  extends BaseDialog implements View.OnClickListener, AdListener2
{

	private final HandlerThread   handlerThread ;
	private       Handler          messageHandler;
	private       AdController     adController;
	private       ViewGroup        adContainer;
	private       View             adPanel ;
	private       LifecycleWatcher lifecycleWatcher ;
	private       boolean          adShown ;
	private final View.OnClickListener clickListener = view -> onLeaveClicked(view);

	
	public LeaveAdPresentDialog(Activity context) 
	{
		super(context, R.layout.dialog_leave_ad_present);
		handlerThread = new HandlerThread("LeaveAdPresentDialogThread");
		handlerThread.start();
		// loadAd runs in the constructor, before onCreate, using the activity already stored by
		// BaseDialog.
		loadAd(AdParams.getInterstitialParams());
		setAnimation(AdController.AnimationType.NONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Resets the popup event state for this showing before any event is sent.
		YMKAdPopupEvent.setWithAd(false);
		YMKAdPopupEvent.resetTimes();
		// The handler must exist before initViews registers the layout listener that posts
		// messages to it.
		createHandler();
		setupViews();
		initViews();
		setCancelable(true);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		startWatcher();
	}
	
	@Override
	protected void onStop()
	{
		// The watcher is unregistered before stopping. Queued SHOW_AD and INITIAL_LOG messages
		// are then removed so no ad renders after release.
		stopWatcher();
		super.onStop();
		release();
		messageHandler.removeMessages(MessageCode.SHOW_AD);
		messageHandler.removeMessages(MessageCode.INITIAL_LOG);
		messageHandler.removeCallbacks(getActivity().getMainLooper().getThread()) ;
	}
	
	/**
	 * Empty override, so the back key never closes this dialog.
	 */
	@Override
	public void onBackPressed()
	{
	}

	/**
	 * Runs on every stop; the handler thread cannot be restarted once it has quit.
	 */
	public void release()
	{
		adController.release(getActivity());
		adController.pause() ;
		handlerThread.quit();
	}
	
	private void setAnimation(AdController.AnimationType animationType) 
	{
		// Ignored until loadAd has created the controller.
		if(adController != null )
			adController.playAnimation(animationType);
	}

	@Override
	public void onClick(View view) 
	{
		onCancelClicked();
	}

	private void startWatcher()
	{
		lifecycleWatcher = new LifecycleWatcher(getActivity()) {
			
			@Override
			protected void onForeground() {
				// Coming to the foreground restarts timing and calls hideAd; going to the
				// background adds the elapsed time.
				LeaveAdPresentDialog.this.onAdDisplayed() ;
			}
			
			@Override
			protected void onBackground() {
				LeaveAdPresentDialog.this.onAdHidden();
			}
		}; 
		
	}
	
	private void stopWatcher()
	{
		lifecycleWatcher.unregisterCallbacks();
	}
	
	private void onAdDisplayed() 
	{
		if(!isShowing())
			return ;
		
		YMKAdPopupEvent.markStartTime();
		hideAd();
		if(getWindow() != null )
			getWindow().setWindowAnimations(R.style.WindowFadeOutAnimationFast) ;
		
	}

	private void onAdHidden() 
	{
		YMKAdPopupEvent.addElapsedTime();
		if(!isShowing())
			return ;
		
		if(getWindow() != null )
			getWindow().setWindowAnimations(R.style.WindowNoAnimation) ;
		
	}
	
	/**
	 * Each code is sent as its own message in argument order, so SHOW_AD is handled before
	 * INITIAL_LOG.
	 */
	private void sendMessages(int ... codes) {
		for (int code : codes) {
			Message message = messageHandler.obtainMessage();
			message.what = code;
			messageHandler.sendMessage(message);
		}
	}
	
	private void setupViews() {
		// Leave is handled by the lambda, cancel by this dialog's onClick.
		findViewById(R.id.ad_container_leave_activity).setOnClickListener(clickListener);
		findViewById(R.id.ad_container_cancel_leave_activity).setOnClickListener(this);
		
		if(adContainer != null )
			adContainer.setBackgroundResource(R.drawable.bg_ad_egg_dialog_with_bottom_panel);
			
			
		if(adPanel != null )
			adPanel.setVisibility(View.VISIBLE);
		
		if(adContainer != null )
			adContainer.setVisibility(View.VISIBLE);
	}

	private void onLeaveClicked(View view) {
		YMKAdPopupEvent.addElapsedTime();
		// The elapsed time is added before the END event is built and sent.
		new YMKAdPopupEvent(YMKAdPopupEvent.Operation.END).send();
		dismiss();
		getActivity().finish();
	}

	private void initViews() {  
		YMKAdPopupEvent.setIsI2w(false);
		adContainer = (ViewGroup) findViewById(R.id.ad_container);
		adPanel     = findViewById(R.id.ad_container_panel);
	
		final ViewTreeObserver vto = getContentView().getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new  ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so the two messages are sent only
				// once, after the content has been laid out.
				getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				sendMessages(MessageCode.SHOW_AD,MessageCode.INITIAL_LOG);
			}
		});
	}
	
	private void createHandler() {
		messageHandler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);  
				switch (msg.what) {
				case MessageCode.SHOW_AD:
					adController.renderInto(adContainer, adPanel, R.id.ad_container_panel);
					adController.show(LeaveAdPresentDialog.this);
					break;
				case MessageCode.INITIAL_LOG:
					new YMKAdPopupEvent(YMKAdPopupEvent.Operation.SHOW).send();
					YMKAdPopupEvent.markStartTime();
					// hideAd calls preload only while the dialog is showing.
					hideAd() ;
					break;
				}
			}
		};
	}
	
	private void loadAd(PFADInitParam initParams) {
        adController = new AdController();
        adController.initialize(getActivity(), this, initParams,false);
        adController.requestAd(this);
        setAnimation(AdController.AnimationType.FADE_IN);
    }
	
	private void hideAd()
	{
		if(!isShowing())
			return ;
		
		adController.preload();
		
	 
	}
	
	
	private void onCancelClicked() {
		// The dialog is cancelled before the elapsed time is recorded. The CANCEL event is sent
		// only while adShown is false.
		cancel();
		YMKAdPopupEvent.addElapsedTime();
		if(!adShown)
			new YMKAdPopupEvent(YMKAdPopupEvent.Operation.CANCEL).send();

	}

	/**
	 * what values that the message handler dispatches on.
	 */
	private static class MessageCode {
		static final int SHOW_AD          = 300;
		static final int INITIAL_LOG      = 301 ;
	}

}
