/*
 * Splash variant that ends by returning RESULT_OK to its caller and finishing itself.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

public final class SplashActivityForResult extends SplashActivity {
    @Override
    protected void onSplashFinished() {
        setResult(RESULT_OK);
        finish();
    }
}
