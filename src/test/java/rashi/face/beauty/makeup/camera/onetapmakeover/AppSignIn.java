package rashi.face.beauty.makeup.camera.onetapmakeover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Signs in as a user does, from the launcher's Me tab: its sign-up prompt opens the sign-up page,
 * whose "Sign up with e-mail" or "Log in here" opens the account screen, where the e-mail address
 * and password are typed. The account is one put on the BeautyCircle stand-in (addAccount) or,
 * signing up, a new one.
 */
public final class AppSignIn {
    private AppSignIn() {
    }

    /** Logs in with the account; true once signed in (the account screen answered). */
    public static boolean logIn(Activity launcher, String email, String password) throws InterruptedException {
        return finish(open(launcher, R.id.bc_have_an_account), email, password, R.id.account_sign_in);
    }

    /** Signs up a new account and is signed in with it; true once signed in. */
    public static boolean signUp(Activity launcher, String email, String password) throws InterruptedException {
        return finish(open(launcher, R.id.bc_email_login), email, password, R.id.account_sign_up);
    }

    /**
     * Opens the account screen from the Me tab's prompt, through the sign-up page's button (the
     * screens the app starts); finish types the e-mail address and password and taps the button.
     */
    public static Opened open(Activity launcher, int signUpPageButton) {
        launcher.findViewById(R.id.bottom_bar_tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.register_now_btn).performClick();
        Intent page = shadowOf(launcher).getNextStartedActivity();
        Activity signUpPage = Robolectric.buildActivity(activityClass(page), page).setup().get();
        signUpPage.findViewById(signUpPageButton).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(signUpPage).getNextStartedActivityForResult();
        Activity account = Robolectric.buildActivity(activityClass(forResult.intent), forResult.intent).setup().get();
        return new Opened(signUpPage, account, forResult.intent);
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the e-mail address and password, taps the button and waits for the answer. */
    public static boolean finish(Opened opened, String email, String password, int button) throws InterruptedException {
        ((EditText) opened.account.findViewById(R.id.account_email)).setText(email);
        ((EditText) opened.account.findViewById(R.id.account_password)).setText(password);
        Dialog before = ShadowDialog.getLatestDialog();
        opened.account.findViewById(button).performClick();
        for (int i = 0; i < 500 && !opened.account.isFinishing() && !refused(before); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        if (!opened.account.isFinishing()) {
            return false;
        }
        // The account screen's answer goes to the sign-up page, which closes on it.
        shadowOf(opened.signUpPage).receiveResult(opened.intent, shadowOf(opened.account).getResultCode(), shadowOf(opened.account).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // the screens started on the way were all opened here
        while (shadowOf(opened.signUpPage).getNextStartedActivity() != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** A new dialog other than the busy indicator is shown: the account screen refused. */
    private static boolean refused(Dialog before) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog != before && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    /** The text of the dialog shown last (the account screen's refusal), or null. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView()) : null;
    }

    private static String text(View view) {
        if (view instanceof TextView && !(view instanceof android.widget.Button) && view.isShown()
                && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** The sign-up page and the account screen it opened for its result (with the intent). */
    public static final class Opened {
        public final Activity signUpPage;
        public final Activity account;
        final Intent intent;

        Opened(Activity signUpPage, Activity account, Intent intent) {
            this.signUpPage = signUpPage;
            this.account = account;
            this.intent = intent;
        }
    }
}
