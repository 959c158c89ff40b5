/*
 * Shows a full-screen call panel in one of four modes: an outgoing call, everyone busy, call back
 * later, or an incoming call. While it is up, it plays a looping ringtone, a beacon sound or a
 * vibration. The Builder gathers the activity, layout, mode and click listeners, and build creates
 * a PanelController that holds all state and a PanelWindow that displays it: a PanelFragment for
 * incoming calls on API 26 and later, otherwise a PanelDialog. The window inflates the layout and
 * calls bind, and callers then drive the panel through the DialogCallback methods. Sound starts
 * from the ringer-mode receiver that the controller registers when it is built; release, called
 * when the window is dismissed or stopped, stops the sound and unregisters that receiver.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.dialogs;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.clrtc.rtc.RTCAudioManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.base.Preconditions2;
import com.pf.common.glide.transformation.BlurTransformation;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;

import java.lang.ref.WeakReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseDialogFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility.Logger2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility.POCBrand;
import ui.dialogs.BaseDialog;
import utility.WindowUtil;

/**
 * Forwards each DialogCallback method either to the window or to the controller; both window kinds
 * share the same controller instance.
 */
public class PhoneCallPanelDialog implements DialogCallback {

    /**
     * Created before the window so that the window can bind its views to it; it also holds every
     * sound, vibration and receiver resource that release later frees.
     */
    private final PanelController panelController;
    /**
     * Assigned exactly once in the constructor, by one of its two branches.
     */
    private final PanelWindow window;

    private static final String TAG = "PhoneCallPanelDialog";

    /**
     * Status-text suffixes, each padded with spaces to three characters and picked in turn by
     * updateDots.
     */
    private static final String[] DOTS = new String[]{".  ", ".. ", "..."};

    /**
     * Creating the controller registers the ringer-mode receiver immediately, before any view
     * exists. Only RECEIVE_PANEL on API 26 or later gets the fragment; its layout id goes into the
     * arguments bundle because the fragment inflates later, in onCreateView. Every other case
     * passes the layout directly to a PanelDialog.
     */
    private PhoneCallPanelDialog(@NonNull PhoneCallPanelDialog.Builder builder) {
        panelController = new PanelController(builder);
        if (builder.type == DialogType.RECEIVE_PANEL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PanelFragment panel = new PanelFragment(panelController);
            Bundle args = new Bundle();
            args.putInt(PanelFragment.PARAM_LAYOUT_ID, builder.layoutId);
            panel.setArguments(args);
            window = panel;
        } else {
            window = new PanelDialog(builder.activity, builder.layoutId);
        }
    }

    /**
     * Called by Builder.show right after build; showing the window is what leads to inflation and
     * bind.
     */
    @Override
    public void onReady() {
        if (window != null) {
            window.show();
        }
    }

    @Override
    public void onDismiss() {
        if (window != null) {
            window.dismiss();
        }
    }

    /**
     * Outside developer mode failures are dropped silently. Otherwise the message is appended on
     * the UI thread, because it writes to a TextView and runOnUiThread lets this callback be
     * invoked from any thread.
     */
    @Override
    public void onFailure(String message) {
        if (!DeveloperUtils.isDeveloperMode()) {
            return;
        }
        panelController.activity.runOnUiThread(() -> {
            PhoneCallPanelDialog.this.showDebugMessage(message);
        });
    }

    private void showDebugMessage(String message) {
        panelController.appendDebugMessage(message);
    }

    /**
     * Static helper used by the onRetry lambda.
     */
    private static void showConnecting(PanelController panelController) {
        panelController.showConnecting();
    }

    /**
     * Switches the status back to the animated connecting text; on a receive panel this also hides
     * the accept controls (see showConnecting).
     */
    @Override
    public void onRetry() {
        panelController.activity.runOnUiThread(() -> {
            PhoneCallPanelDialog.showConnecting(PhoneCallPanelDialog.this.panelController);
        });
    }

    /**
     * Stops the sound and vibration but leaves the ringer receiver registered, so a later
     * ringer-mode change can start sound again until release runs.
     */
    @Override
    public void stopRinging() {
        panelController.stopRingtoneAndVibrate();
    }

    /**
     * The four panel modes. CALL_PANEL and ALL_BA_BUSY_PANEL share one bind path, CALL_BACK_LATER
     * reuses the same layout with different views, and RECEIVE_PANEL has its own layout. The
     * string form appears only in lifecycle log lines.
     */
    private enum DialogType {
        CALL_PANEL("CALL_PANEL"), RECEIVE_PANEL("RECEIVE_PANEL"), CALL_BACK_LATER("CALL_BACK_LATER"), ALL_BA_BUSY_PANEL("ALL_BA_BUSY_PANEL");

        public String getPanelType() {
            return panelType;
        }

        DialogType(String panelType) {
            this.panelType = panelType;
        }

        private final String panelType;
    }

    /**
     * Holds the builder values, view references and sound state for one panel. The view fields
     * stay null until bind runs, so the methods that touch views assume the window has already
     * been created.
     */
    private class PanelController {
        private final BaseFragmentActivity activity;
        private final View.OnClickListener cancelListener;
        private final View.OnClickListener acceptListener;
        private final RTCAudioManager audioManager;
        @Nullable
        private final View.OnClickListener remindListener;
        @Nullable
        private final View.OnClickListener callOtherListener;
        @Nullable
        private final View.OnClickListener liveChatListener;
        private final VideoConsultationUtility.POCBrand poc;
        /**
         * Non-null only while the status dots are animating; showAnimatedText always ends the
         * previous animator before starting a new one.
         */
        private ValueAnimator dotsAnimator;

        private final DialogType type;
        private final String othersName;
        private final String avatarUri;
        private final boolean specificBa;
        private final boolean allBaBusy;
        /**
         * Non-null only while a sound is playing; stopRingtoneAndVibrate stops it, releases it and
         * clears it.
         */
        private MediaPlayer ringtonePlayer;
        @Nullable
        private Vibrator vibrator;

        private ImageView blackGlassView;
        private ImageView backgroundView;
        private ImageView avatarView;
        private TextView statusTextView;
        private TextView remindButton;
        private TextView callOtherButton;
        private TextView liveChatButton;
        private TextView debugMessageView;
        private TextView othersNameView;
        private View cancelButton;
        private View receiveButton;
        private View promptView;
        private View receiveBackground;
        private View disclaimerView;

        /**
         * Set only by forCallBackLater; it decides whether the call-other button is shown.
         */
        private final boolean canCallOtherBa;
        private RingerModeReceiver ringerReceiver;

        //true mean beacon sound or ringtone mode
        private void playRingtoneOrVibrate(boolean isBeacon) {
            // Clears any earlier player and vibration first, so repeated calls from the ringer
            // receiver never leave two players or two vibration loops running.
            stopRingtoneAndVibrate();

            // In ringtone mode, sound plays only when the ringer mode is NORMAL. Vibrate mode,
            // silent mode or a missing audio manager all fall back to vibration and return without
            // opening the sound resources.
            boolean isAudioModeCommunication = false;
            if (!isBeacon) {
                isAudioModeCommunication = (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
                if (!isAudioModeCommunication) {
                    vibrate();
                    return;
                }
            }

            // Both raw resources are opened on every call, whichever one is used, and both are
            // closed below once the player has read its data source.
            AssetFileDescriptor connectingSound = activity.getResources().openRawResourceFd(R.raw.beacon);
            AssetFileDescriptor callSound = activity.getResources().openRawResourceFd(R.raw.call);

            // Reduces to this rule: a beacon needs connectingSound, and a ringtone needs
            // callSound. If the needed descriptor is null, nothing plays.
            if ((!isBeacon || null != connectingSound) && (isBeacon || null != callSound)) {
                try {
                    ringtonePlayer = new MediaPlayer();

                    if (isBeacon) {
                        ringtonePlayer.setDataSource(
                                connectingSound.getFileDescriptor(),
                                connectingSound.getStartOffset(),
                                connectingSound.getLength());
                        // The beacon plays on the voice-call stream with the manager switched to
                        // voice-call mode; the ringtone uses the ring stream, so the ring volume
                        // governs it.
                        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setVoiceCallMode();
                    } else {
                        ringtonePlayer.setDataSource(
                                callSound.getFileDescriptor(),
                                callSound.getStartOffset(),
                                callSound.getLength());
                        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    }
                    // Looping keeps the sound going until stopRingtoneAndVibrate. prepare is
                    // synchronous, so start can follow it directly.
                    ringtonePlayer.setLooping(true);
                    ringtonePlayer.prepare();
                    ringtonePlayer.start();
                    Logger2.logDebug(TAG, "[LIFECYCLE]ringtoneMediaPlayer.start()");
                } catch (Exception e) {
                    Log.e(TAG, "playRingtoneOrVibrate error:" + e);
                }
                // setDataSource with a FileDescriptor lets the caller close the descriptor once it
                // returns, so closing here does not cut off playback.
                try {
                    connectingSound.close();
                } catch (Exception e) {
                    Log.e(TAG, "connectingSound.close() error:" + e);
                }
                try {
                    callSound.close();
                } catch (Exception e) {
                    Log.e(TAG, "callSound.close() error:" + e);
                }
            }

            // Once a ringtone has started, the system vibrate-when-ringing setting can add
            // vibration on top of it.
            if (!isBeacon && PhoneCallPanelDialog.isVibrateWhenRinging(activity.getContentResolver())) {
                vibrate();
            }
        }

        /**
         * Pattern semantics: a 0 ms delay, 1000 ms of vibration, then a 2000 ms pause. The repeat
         * index 0 loops from the start until cancel is called.
         */
        private void vibrate() {
            cancelVibration();
            if (vibrator == null) {
                vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            }
            Preconditions2.checkNotNull(vibrator).vibrate(new long[]{0, 1000, 2000}, 0);
        }

        private void cancelVibration() {
            if (vibrator != null) {
                vibrator.cancel();
            }
        }

        /**
         * With no player and no vibrator this only logs, so it can run any number of times, for
         * example from both stopRinging and release.
         */
        private void stopRingtoneAndVibrate() {
            Logger2.logDebug(TAG, "[LIFECYCLE]stopPlayRingtoneAndVibrate");
            if (null != ringtonePlayer) {
                ringtonePlayer.stop();
                ringtonePlayer.release();
                ringtonePlayer = null;
            }
            cancelVibration();
        }

        private void registerRingerReceiver() {
            Logger2.logDebug(TAG, "[LIFECYCLE]startPlayRingerOrVibrate:");
            // Drops any earlier receiver first, so this controller never holds two registrations.
            unregisterRingerReceiver();

            // Listen for the change of Ringer Mode.
            ringerReceiver = new PhoneCallPanelDialog.PanelController.RingerModeReceiver();
            // RINGER_MODE_CHANGED_ACTION is a sticky broadcast, so registering delivers the
            // current ringer mode to onReceive at once; that first delivery is what starts the
            // initial sound.
            IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
            activity.registerReceiver(ringerReceiver, intentFilter);
        }

        private void unregisterRingerReceiver() {
            if (ringerReceiver != null) {
                activity.unregisterReceiver(ringerReceiver);
                ringerReceiver = null;
            }
        }

        /**
         * For receive panels, NORMAL restarts the ringtone, VIBRATE stops the sound and vibrates,
         * and SILENT stops both. Call and busy panels restart the beacon on every broadcast,
         * whatever the mode. Call-back-later panels ignore ringer changes.
         */
        private class RingerModeReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (audioManager == null) {
                    return;
                }
                if (type == DialogType.RECEIVE_PANEL) {
                    cancelVibration();
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        Logger2.logDebug(TAG, "[LIFECYCLE]RINGER_MODE_NORMAL:");
                        cancelVibration();
                        playRingtoneOrVibrate(false);
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        Logger2.logDebug(TAG, "[LIFECYCLE]RINGER_MODE_VIBRATE:");
                        stopRingtoneAndVibrate();
                        vibrate();
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        Logger2.logDebug(TAG, "[LIFECYCLE]RINGER_MODE_SILENT:");
                        stopRingtoneAndVibrate();
                    }
                } else if (type == DialogType.CALL_PANEL || type == DialogType.ALL_BA_BUSY_PANEL) {
                    playRingtoneOrVibrate(true);
                }
            }
        }

        /**
         * Copies every builder value, then registers the receiver. That registration is the only
         * path in this class that reaches playRingtoneOrVibrate, through the sticky broadcast.
         */
        private PanelController(PhoneCallPanelDialog.Builder builder) {
            this.activity = builder.activity;
            this.cancelListener = builder.cancelListener;
            this.acceptListener = builder.acceptListener;
            this.type = builder.type;
            this.avatarUri = builder.avatarUri;
            this.othersName = builder.othersName;
            this.specificBa = builder.specificBa;
            this.allBaBusy = builder.allBaBusy;
            this.audioManager = builder.audioManager;
            this.remindListener = builder.remindListener;
            this.callOtherListener = builder.callOtherListener;
            this.liveChatListener = builder.liveChatListener;
            this.canCallOtherBa = builder.canCallOtherBa;
            this.poc = builder.poc;

            registerRingerReceiver();
        }

        /**
         * Called by both window kinds right after inflation. The debug view may be missing from
         * the layout (appendDebugMessage checks for that), while each mode's own views are checked
         * by requireViews.
         */
        void bind(View view) {
            debugMessageView = view.findViewById(R.id.debug_message);
            switch (type) {
                case CALL_PANEL:
                case ALL_BA_BUSY_PANEL:
                    bindCallViews(view);
                    break;
                case RECEIVE_PANEL:
                    bindReceiveViews(view);
                    break;
                case CALL_BACK_LATER:
                    bindCallBackLaterViews(view);
            }
        }

        /**
         * Outgoing or all-busy panel. The avatar and name come from the builder only when the
         * brand is not DEFAULT or a specific BA was requested. For example, DEFAULT with
         * specificBa false hides the avatar and shows the generic calling text instead.
         */
        private void bindCallViews(View view) {
            avatarView = view.findViewById(R.id.othersAvatar);
            othersNameView = view.findViewById(R.id.othersName);
            backgroundView = view.findViewById(R.id.background);
            statusTextView = view.findViewById(R.id.statusText);
            remindButton = view.findViewById(R.id.remindMeToCallLater);
            cancelButton = view.findViewById(R.id.btnCancel);
            disclaimerView = view.findViewById(R.id.disclaimer);
            requireViews(type, avatarView, othersNameView, backgroundView, statusTextView, remindButton, cancelButton, disclaimerView);

            // setImageAlpha takes values from 0 to 255, so 179 leaves the background partly
            // see-through.
            backgroundView.setImageAlpha(179);
            try {
                // Throwing here sends the generic case into the same catch branch that handles a
                // failing Uri.parse or setImageURI, such as a null avatarUri.
                if (poc == VideoConsultationUtility.POCBrand.DEFAULT && !specificBa) {
                    throw new IllegalArgumentException("This is not POC brand or specific BA");
                }
                avatarView.setImageURI(Uri.parse(avatarUri));
                othersNameView.setText(othersName);
            } catch (Throwable e) {
                if (specificBa) {
                    avatarView.setImageResource(R.drawable.bc_avatar_mugshot);
                    othersNameView.setText(othersName);
                } else {
                    avatarView.setVisibility(View.INVISIBLE);
                    othersNameView.setText(PfCommon.getContext().getString(R.string.calling_a_ba));
                }
            }

            // The busy state replaces the ringing animation with a fixed message. With a specific
            // BA, the name is formatted into the message and shown in white; otherwise a generic
            // title is shown in pink.
            if (allBaBusy) {
                disclaimerView.setVisibility(View.GONE);
                avatarView.setVisibility(View.INVISIBLE);
                statusTextView.setText(specificBa ? String.format(PfCommon.getContext().getString(R.string.a_specific_ba_in_another_call), othersName) : PfCommon.getContext().getString(R.string.ba_is_all_busy_now));
                othersNameView.setText(specificBa ? othersName : PfCommon.getContext().getString(R.string.ba_all_busy));
                othersNameView.setTextColor(activity.getResources().getColor(specificBa ? R.color.white : R.color.call_panel_title_color_pink));
            } else {
                showAnimatedText(statusTextView, R.string.ringing);
            }

            // Only the busy-with-a-specific-BA case swaps the cancel button for a call-back-later
            // button, and that button still fires cancelListener through bindCancel.
            if (allBaBusy && specificBa) {
                cancelButton.setVisibility(View.GONE);
                remindButton.setVisibility(View.VISIBLE);
                remindButton.setText(R.string.call_back_later);
                bindCancel(remindButton);
            } else {
                remindButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                bindCancel(cancelButton);
            }
        }

        /**
         * Call-back-later panel: the cancel button and disclaimer are hidden, and the remind
         * button is always shown. Call-other and live-chat appear only when canCallOtherBa is set
         * or the brand is EL.
         */
        private void bindCallBackLaterViews(View view) {
            remindButton = view.findViewById(R.id.remindMeToCallLater);
            avatarView = view.findViewById(R.id.othersAvatar);
            cancelButton = view.findViewById(R.id.btnCancel);
            othersNameView = view.findViewById(R.id.othersName);
            statusTextView = view.findViewById(R.id.statusText);
            backgroundView = view.findViewById(R.id.background);
            disclaimerView = view.findViewById(R.id.disclaimer);
            callOtherButton = view.findViewById(R.id.callOtherBA);
            liveChatButton = view.findViewById(R.id.liveChatWithBA);
            requireViews(type, remindButton, avatarView, cancelButton, othersNameView, statusTextView, backgroundView, callOtherButton, liveChatButton);

            cancelButton.setVisibility(View.GONE);
            disclaimerView.setVisibility(View.GONE);
            remindButton.setVisibility(View.VISIBLE);
            callOtherButton.setVisibility(canCallOtherBa ? View.VISIBLE : View.GONE);
            liveChatButton.setVisibility(POCBrand.EL == poc ? View.VISIBLE : View.GONE);

            // Unlike bindCallViews, a DEFAULT brand hides the avatar here even when a specific BA
            // was requested.
            try {
                if (poc == VideoConsultationUtility.POCBrand.DEFAULT) {
                    throw new IllegalArgumentException("This is not POC brand");
                }
                avatarView.setImageURI(Uri.parse(avatarUri));
                avatarView.setVisibility(View.VISIBLE);
            } catch (Throwable e) {
                avatarView.setVisibility(View.INVISIBLE);
            }

            backgroundView.setImageAlpha(179);
            othersNameView.setText(specificBa ? othersName : PfCommon.getContext().getString(R.string.ba_all_busy));
            // A specific BA gets a timeout message; otherwise the brand supplies its own no-BA
            // text.
            statusTextView.setText(specificBa ? DisplayUtils.getString(R.string.a_specific_ba_call_timeout) : poc.getNoBaText());
            remindButton.setText(R.string.remind_me_to_call_later);
            othersNameView.setTextColor(activity.getResources().getColor(R.color.call_panel_title_color_pink));
            // These three listeners may be null, which leaves the matching button with no click
            // action.
            remindButton.setOnClickListener(remindListener);
            callOtherButton.setOnClickListener(callOtherListener);
            liveChatButton.setOnClickListener(liveChatListener);
        }

        /**
         * Incoming-call panel: the animated status text, cancel, an accept button that switches to
         * connecting, and a blurred background taken from the signed-in account avatar.
         */
        private void bindReceiveViews(View view) {
            avatarView = view.findViewById(R.id.othersAvatar);
            othersNameView = view.findViewById(R.id.othersName);
            statusTextView = view.findViewById(R.id.statusText);
            cancelButton = view.findViewById(R.id.btnCancel);
            receiveButton = view.findViewById(R.id.btnReceive);
            promptView = view.findViewById(R.id.prompt);
            backgroundView = view.findViewById(R.id.background);
            blackGlassView = view.findViewById(R.id.blackGlass);
            receiveBackground = view.findViewById(R.id.receivePanelBackground);
            disclaimerView = view.findViewById(R.id.disclaimer);
            requireViews(type, avatarView, othersNameView, statusTextView, cancelButton, receiveButton, promptView, backgroundView, blackGlassView, receiveBackground, disclaimerView);

            showAnimatedText(statusTextView, R.string.from_youcam_makeup);
            bindCancel(cancelButton);
            receiveButton.setOnClickListener(this::onAcceptClicked);
            loadAvatarBackground(activity);

            // An empty or null caller name falls back to the generic customer-is-calling text.
            othersNameView.setText(TextUtils.isEmpty(othersName) ? activity.getString(R.string.customer_is_calling) : othersName);

            // If the avatar URI cannot be parsed or loaded, the avatar is removed from the layout
            // rather than left blank.
            try {
                avatarView.setImageURI(Uri.parse(avatarUri));
            } catch (Throwable e) {
                avatarView.setVisibility(View.GONE);
            }
        }

        /**
         * The UI switches to connecting before acceptListener runs, so the accept button is
         * already gone if the listener takes time.
         */
        private void onAcceptClicked(View view) {
            Logger2.logDebug(TAG, "[LIFECYCLE]initReceivePanel accept clicked");
            showConnecting();
            acceptListener.onClick(view);
        }

        /**
         * Called on PanelDialog.onStop and on PanelFragment.dismiss. It ends the animation and the
         * sound, then unregisters the receiver so no later broadcast can start playback again.
         */
        private void release() {
            stopDotsAnimation();
            stopRingtoneAndVibrate();
            unregisterRingerReceiver();
            Logger2.logDebug(TAG, "[LIFECYCLE]" + type.getPanelType() + " dismiss.");
        }

        /**
         * Every cancel-style button goes through onCancelClicked, so all of them invoke the same
         * cancelListener.
         */
        private void bindCancel(View view) {
            view.setOnClickListener(this::onCancelClicked);
        }

        private void onCancelClicked(View view) {
            cancelListener.onClick(view);
            Logger2.logDebug(TAG, "[LIFECYCLE]" + type + " cancel clicked");
        }

        /**
         * Removing the listeners before end matters because end jumps to the final value and would
         * otherwise call updateDots one more time.
         */
        private void stopDotsAnimation() {
            if (null != dotsAnimator) {
                dotsAnimator.removeAllUpdateListeners();
                dotsAnimator.end();
                dotsAnimator = null;
            }
        }

        /**
         * Cycles through the integers 0 to 3 every 1000 ms without stopping, so each second the
         * status reads with one, two and three dots, then briefly with one again.
         */
        private void startDotsAnimation(TextView statusTextView, @StringRes int statusId) {
            dotsAnimator = ValueAnimator.ofInt(0, 3).setDuration(1000);
            dotsAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            dotsAnimator.addUpdateListener(animation -> {
                PhoneCallPanelDialog.PanelController.this.updateDots(statusId, statusTextView, animation);
            });
            dotsAnimator.start();
        }

        /**
         * Example: an animated value of 2 picks "..." and a value of 3 wraps to 3 % 3 = 0, which
         * picks ".  ". The string resource is fetched again on every frame.
         */
        private void updateDots(@StringRes int statusId, TextView statusTextView, ValueAnimator animation) {
            int count = (Integer) animation.getAnimatedValue();
            statusTextView.setText(PfCommon.getContext().getString(statusId) + DOTS[count % DOTS.length]);
        }

        /**
         * Layouts without a status view skip the animation entirely.
         */
        private void showAnimatedText(TextView statusTextView, @StringRes int statusId) {
            if (null == statusTextView) {
                return;
            }

            stopDotsAnimation();
            startDotsAnimation(statusTextView, statusId);
        }

        /**
         * For non-receive panels only the status text changes. For a receive panel, everything
         * except the status text and cancel is hidden and the panel background becomes
         * transparent; this relies on bindReceiveViews having set those fields.
         */
        private void showConnecting() {
            showAnimatedText(statusTextView, R.string.building_connection);
            if (type == DialogType.RECEIVE_PANEL) {
                receiveButton.setVisibility(View.GONE);
                avatarView.setVisibility(View.GONE);
                othersNameView.setVisibility(View.GONE);
                promptView.setVisibility(View.GONE);
                backgroundView.setVisibility(View.GONE);
                blackGlassView.setVisibility(View.GONE);
                disclaimerView.setVisibility(View.GONE);
                receiveBackground.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * No signed-in user or no avatar URL means the background view keeps its layout default.
         * The Glide load fills it asynchronously, after the blur transformation has been applied.
         */
        private void loadAvatarBackground(Activity activity) {
            UserInfo u = AccountManager.getUserInfo();
            Uri avatar = u != null ? u.avatarUrl : null;

            blackGlassView.setImageAlpha(102);
            if (avatar != null)
                Glide.with(activity)
                        .load(avatar)
                        .apply(new RequestOptions()
                                .transform(new BlurTransformation(activity, 0.1f, 32)))
                        .into(backgroundView);
        }

        /**
         * Appends to the existing text, so messages pile up with the newest last and each one ends
         * with a newline.
         */
        private void appendDebugMessage(String message) {
            if (!DeveloperUtils.isDeveloperMode()) {
                return;
            }
            if (debugMessageView != null) {
                message = debugMessageView.getText() + "[DEV] " + message + '\n';
                debugMessageView.setText(message);
            }
        }

    }

    /**
     * Reads the global system setting; a missing value defaults to 0, which counts as off.
     */
    private static boolean isVibrateWhenRinging(ContentResolver cr) {
        return Settings.System.getInt(cr, "vibrate_when_ringing", 0) == 1;
    }


    /**
     * The two window kinds both implement this, so the outer class can show or dismiss either one
     * the same way.
     */
    private interface PanelWindow {
        void show();

        void dismiss();
    }

    /**
     * Fails fast if any listed view is missing from the inflated layout, and names the panel mode
     * in the error.
     */
    private static void requireViews(DialogType type, View... views) {
        for (View view : views) {
            if (view == null) {
                throw Exceptions.propagate(new Throwable("These views in " + type + " should not be null"));
            }
        }
    }

    /**
     * Dialog window used for every mode except incoming calls on API 26 and later. It binds the
     * controller in onCreate, releases it in onStop, and cannot be cancelled with back.
     */
    private class PanelDialog extends BaseDialog implements PanelWindow {

        protected void onStop() {
            super.onStop();
            panelController.release();
        }

        /**
         * Adds lock-screen window flags once the dialog window is attached.
         */
        public void onAttachedToWindow() {
            WindowUtil.addLockScreenFlags(getWindow());
        }

        public PanelDialog(final Activity activity, final int layoutRes) {
            super(activity, layoutRes);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            panelController.bind(getContentView());
            setCancelable(false);
        }
    }

    /**
     * Lint's ValidFragment check is suppressed because the controller arrives through a
     * constructor argument rather than the arguments bundle.
     */
    @SuppressLint("ValidFragment")
    public static class PanelFragment extends BaseDialogFragment implements PanelWindow {

        private static final String PARAM_LAYOUT_ID = "PARAM_LAYOUT_ID";
        /**
         * Held weakly so that the fragment does not keep the controller or its activity reachable;
         * every use checks for null first.
         */
        private final WeakReference<PanelController> controllerRef;

        private View rootView;

        PanelFragment(PanelController panelController) {
            this.controllerRef = new WeakReference<>(panelController);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout id comes from the arguments that the outer constructor filled in. If the
            // controller has already been collected, the layout is still inflated but left
            // unbound.
            int layoutRes = Preconditions2.checkNotNull(getArguments()).getInt(PARAM_LAYOUT_ID);
            PanelController panelController = controllerRef.get();
            rootView = inflater.inflate(layoutRes, container, false);
            if (panelController != null) {
                panelController.bind(rootView);
            }
            setCancelable(false);
            return rootView;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Lets this fragment's activity appear over the lock screen once it has been created.
            WindowUtil.showOverLockScreen(Preconditions2.checkNotNull(getActivity()));
        }

        /**
         * Committing a fragment transaction after state has been saved throws, so in that case the
         * show is posted through postIfActive instead of running now.
         */
        @Override
        public void show() {
            PanelController panelController = controllerRef.get();
            if (panelController != null && HangupFilters.forActivity(panelController.activity).pass()) {
                if (panelController.activity.getSupportFragmentManager().isStateSaved()) {
                    panelController.activity.postIfActive(showRunnable);
                } else {
                    showRunnable.run();
                }
            }
        }

        /**
         * Removes any fragment already shown under the RingPanelFragment tag, adds the new one to
         * the back stack and shows it under that same tag.
         */
        private final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                PanelController panelController = controllerRef.get();
                if (panelController == null) {
                    return;
                }
                FragmentTransaction transaction = panelController.activity.getSupportFragmentManager().beginTransaction();
                Fragment prev = panelController.activity.getSupportFragmentManager().findFragmentByTag("RingPanelFragment");
                if (prev != null) {
                    transaction.remove(prev);
                }
                transaction.addToBackStack(null);
                PanelFragment.this.show(transaction, "RingPanelFragment");
            }
        };

        /**
         * release runs even when the hang-up filter blocks the actual dismissal, so sound and the
         * receiver are stopped either way.
         */
        @Override
        public void dismiss() {
            PanelController panelController = controllerRef.get();
            if (panelController != null && HangupFilters.forActivity(panelController.activity).pass()) {
                super.dismiss();
            }

            if (panelController != null) {
                panelController.release();
            }
        }
    }

    /**
     * Collects the panel settings. One of forCall, forReceive or forCallBackLater must be called
     * before build or show, since type stays null otherwise and both bind and show dereference it.
     * The avatar URI and name default to empty strings.
     */
    public static class Builder {

        private final BaseFragmentActivity activity;
        private int layoutId;
        private DialogType type;

        private String avatarUri = "";
        private String othersName = "";
        private View.OnClickListener cancelListener;
        private View.OnClickListener acceptListener;
        private boolean specificBa;
        private boolean allBaBusy;
        private boolean canCallOtherBa;
        private RTCAudioManager audioManager;
        private View.OnClickListener remindListener;
        private View.OnClickListener callOtherListener;
        private View.OnClickListener liveChatListener;
        private POCBrand poc;

        public Builder(BaseFragmentActivity activity) {
            this.activity = activity;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /**
         * allBaBusy picks between the busy and the normal outgoing mode; both use the outgoing
         * layout.
         */
        public Builder forCall(boolean allBaBusy, boolean specificBa, POCBrand poc) {
            setLayoutId(R.layout.user_start_call_panel);
            this.type = allBaBusy ? DialogType.ALL_BA_BUSY_PANEL : DialogType.CALL_PANEL;
            this.specificBa = specificBa;
            this.allBaBusy = allBaBusy;
            this.poc = poc;
            return this;
        }

        /**
         * Only sets the mode and layout; the BA flags and brand keep their defaults.
         */
        public Builder forReceive() {
            setLayoutId(R.layout.ba_receive_call_panel);
            this.type = DialogType.RECEIVE_PANEL;
            return this;
        }

        /**
         * Uses the outgoing layout too; allBaBusy keeps its default of false in this mode.
         */
        public Builder forCallBackLater(boolean specificBa, boolean canCallOtherBa, POCBrand poc) {
            setLayoutId(R.layout.user_start_call_panel);
            this.type = DialogType.CALL_BACK_LATER;
            this.specificBa = specificBa;
            this.canCallOtherBa = canCallOtherBa;
            this.poc = poc;

            return this;
        }

        public Builder setAvatarUri(String avatarUri) {
            this.avatarUri = avatarUri;
            return this;
        }

        public Builder setOthersName(String othersName) {
            this.othersName = othersName;
            return this;
        }

        public Builder setRemindListener(View.OnClickListener remindListener) {
            this.remindListener = remindListener;
            return this;
        }

        public Builder setCallOtherListener(View.OnClickListener callOtherListener) {
            this.callOtherListener = callOtherListener;
            return this;
        }

        public Builder setLiveChatListener(View.OnClickListener liveChatListener) {
            this.liveChatListener = liveChatListener;
            return this;
        }

        public Builder setAcceptListener(View.OnClickListener acceptListener) {
            this.acceptListener = acceptListener;
            return this;
        }

        public Builder setCancelListener(View.OnClickListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setAudioManager(RTCAudioManager audioManager) {
            this.audioManager = audioManager;
            return this;
        }

        /**
         * Builds the panel without showing it; the caller must later call onReady.
         */
        public DialogCallback build() {
            return new PhoneCallPanelDialog(this);
        }

        /**
         * Builds the panel, shows it at once and logs the mode.
         */
        public DialogCallback show() {
            DialogCallback panelDialog = build();
            panelDialog.onReady();
            Logger2.logDebug(TAG, "[LIFECYCLE]" + type.getPanelType() + " show.");
            return panelDialog;
        }
    }

    /**
     * No-op callback that callers can hold in place of a real panel so that they need no null
     * checks.
     */
    public static final DialogCallback EMPTY = new DialogCallback() {
        @Override
        public void onReady() {
        }

        @Override
        public void onFailure(String message) {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onRetry() {

        }

        @Override
        public void stopRinging() {
        }
    };
}
