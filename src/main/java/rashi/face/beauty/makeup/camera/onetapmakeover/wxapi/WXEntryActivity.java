/*
 * Subclasses the inherited WXEntryActivity under this package without adding any behaviour.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.wxapi;

public class WXEntryActivity extends com.renvivel.beautycircle.wxapi.WXEntryActivity {
}
