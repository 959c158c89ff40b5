/*
 * Shows a tip bubble placed from a point that the caller gives in window coordinates. The bubble
 * is moved up by its own height so its bottom sits at bubbleY, and the indicator is moved so its
 * center lies at indicatorX. Tapping the background dismisses it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pf.common.utility.DisplayUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import ui.dialogs.BaseDialog;

public class AcneGeaTipBubbleDialog extends BaseDialog {
    private View tipBubble;
    private View tipBubbleIndicator;
    private View tipBubbleBackground;
    private final int bubbleHeight;
    private final int indicatorHalfWidth;
    private final int indicatorX;
    private final int bubbleY;

    public AcneGeaTipBubbleDialog(Activity activity, int indicatorX, int bubbleY) {
        super(activity, R.layout.dialog_acne_gea_tip_bubble);
        // Both sizes are read in pixels once, in the constructor.
        this.bubbleHeight = DisplayUtils.getDimensionPixelSize(R.dimen.t128dp);
        this.indicatorHalfWidth = DisplayUtils.getDimensionPixelSize(R.dimen.t39dp);
        this.indicatorX = indicatorX;
        this.bubbleY = bubbleY;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.tipBubble = this.findViewById(R.id.tipBubble);
        // For example, bubbleY 900 and bubbleHeight 300 px give translationY 600, so the bubble
        // ends at the icon's top edge.
        this.tipBubble.setTranslationY((float)(this.bubbleY - this.bubbleHeight));
        this.tipBubbleIndicator = this.findViewById(R.id.tipBubbleIndicator);
        // Subtracting half the indicator width centers it on indicatorX; for example, 430 - 100 =
        // 330.
        this.tipBubbleIndicator.setTranslationX((float)(this.indicatorX - this.indicatorHalfWidth));
        this.tipBubbleBackground = this.findViewById(R.id.tipBubbleBackground);
        this.tipBubbleBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AcneGeaTipBubbleDialog.this.dismiss();
            }
        });
    }
}
