/*
 * Web viewer that differs from its base only in reporting the single-top activity type and its own
 * activity name.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public class SingleTopWebViewerExActivity extends WebViewerExActivity {

	protected Globals.ActivityType getActivityType() {
		return Globals.ActivityType.SINGLE_TOP_WEB_VIEWER;
	}

	protected String getActivityName() {
		return "singleTopWebViewerActivity";
	}
}
