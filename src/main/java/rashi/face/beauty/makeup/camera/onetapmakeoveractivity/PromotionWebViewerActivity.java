package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

/**
 * The promotion page viewer: a web viewer (RedirectUrl, Title) that the camera screens leave to
 * when their permissions are denied.
 */
public class PromotionWebViewerActivity extends WebViewerExActivity {
}
