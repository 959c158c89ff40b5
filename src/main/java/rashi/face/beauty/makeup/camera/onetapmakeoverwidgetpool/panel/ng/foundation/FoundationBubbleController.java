/*
 * Shows a cushion image with a bouncing play button for foundation SKUs whose display vendor
 * matches one fixed name, and toggles a bubble over that cushion. bind chooses between showing the
 * cushion and hiding everything. Clicking the play button or the cushion opens the bubble and
 * hides the play button, and onBubbleIdle closes the bubble and brings the play button back. A
 * one-time guide hint appears the first time the bubble opens. A task posted on the bubble view's
 * handler hides that hint, and release cancels the task and runs it at once.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.foundation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pf.common.utility.Log;
import com.pf.common.utility.ViewChain;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

final class FoundationBubbleController
{
    private final FoundationBubbleView bubbleView;
    private final ImageView cushionView;
    private final ViewChain hintHelper;
    private final Animation jumpAnimation;
    private final View cushionPlayView;
    private final FoundationPanel host;
    /**
     * One listener is shared by the play button and by the cushion image. The cushion holds it
     * only while the play button is showing, so either one opens the bubble.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            onBubbleClicked();
        }
    };
    /**
     * Task that hides the guide hint. It sets this field to null when it runs, so the field is
     * non-null only while a hide is still scheduled.
     */
    private Runnable hideBubbleTask;

    FoundationBubbleController(FoundationPanel host)
    {
        this.host = host;
        bubbleView = host.findView(R.id.foundation_bubble);
        // Gives the bubble view a back-reference to this controller.
        bubbleView.controller = this;
        cushionView = host.findView(R.id.foundation_cushion);
        jumpAnimation = AnimationUtils.loadAnimation(host.getActivity(), R.anim.foundation_jump_up);
        cushionPlayView = host.findView(R.id.foundation_cushion_play);
        cushionPlayView.setOnClickListener(clickListener);
        hintHelper = ViewChain.withFragment(host, new Integer[] { Integer.valueOf(R.id.foundation_bubble_hint_image), Integer.valueOf(R.id.foundation_bubble_hint_text) });
        // Starts with the bubble, cushion and play button all hidden until bind receives an SKU.
        hideAll();
    }

    void bind(SkuMetadata metadata)
    {
        // For a matching vendor, the cushion artwork is picked from the SKU id before the cushion
        // is shown. Any other SKU hides the whole unit.
        if (isLaneigeSku(metadata))
        {
            cushionView.setImageResource(getCushionResId(metadata.getSkuGuid()));
            showCushion();
            return;
        }
        hideAll();
    }

    static int getCushionResId(String skuId)
    {
        // A null skuId throws NullPointerException, because a Java switch on a String dereferences
        // it. Unknown ids are logged and fall back to the same drawable as the second case.
        switch (skuId)
        {
            case "LAN_20150611_FD_01":
                return R.drawable.bb_cushion_ad;
            case "LAN_20150611_FD_02":
                return R.drawable.bb_cushion_pc;
            default:
                Log.d("FoundationBubbleUnit", "Unknown SkuID: " + skuId);
                return R.drawable.bb_cushion_pc;
        }
    }

    static boolean isLaneigeSku(SkuMetadata metadata)
    {
        // The constant is the receiver, so a null vendor gives false instead of throwing. Letter
        // case is ignored.
        return "Laneige".equalsIgnoreCase(metadata.getDisplayVendor());
    }

    void release()
    {
        // Removing the delayed task and running it directly hides the hint now instead of after
        // the delay. Running it also nulls the field.
        if (hideBubbleTask != null)
        {
            bubbleView.handler.removeCallbacks(hideBubbleTask);
            hideBubbleTask.run();
        }
        host.createTemplate();
    }

    void onBubbleIdle()
    {
        // Idle calls are ignored unless the cushion is shown, so an SKU without a cushion never
        // gets the play button.
        if (!isCushionVisible())
        {
            return;
        }
        Log.v("FoundationBubbleUnit", "onBubbleIdle");
        hideBubble();
    }

    private boolean isCushionVisible()
    {
        return cushionView.getVisibility() == View.VISIBLE;
    }

    private void showCushion()
    {
        // The early return means a repeated bind of another matching SKU only swaps the image. It
        // does not restart the jump animation or close an open bubble.
        if (isCushionVisible())
        {
            return;
        }
        cushionView.setVisibility(View.VISIBLE);
        hideBubble();
    }

    void hideAll()
    {
        bubbleView.setVisibility(View.GONE);
        cushionView.setVisibility(View.GONE);
        updatePlayButton(false);
    }

    private void onBubbleClicked()
    {
        showGuideIfNeeded();
        bubbleView.setVisibility(View.VISIBLE);
        updatePlayButton(false);
    }

    private void hideBubble()
    {
        bubbleView.setVisibility(View.GONE);
        updatePlayButton(true);
    }

    private void updatePlayButton(boolean show)
    {
        // Showing the button also makes the cushion clickable. Hiding it removes that listener, so
        // the cushion does nothing while the bubble is open or the unit is hidden.
        if (show)
        {
            cushionPlayView.startAnimation(jumpAnimation);
            cushionPlayView.setVisibility(View.VISIBLE);
            cushionView.setOnClickListener(clickListener);
            return;
        }
        // clearAnimation stops the jump so the button is not left animating once it is gone.
        cushionPlayView.clearAnimation();
        cushionPlayView.setVisibility(View.GONE);
        cushionView.setOnClickListener(null);
    }

    private void showGuideIfNeeded()
    {
        // The flag persists through PreferenceHelper and is set right after the hide is scheduled,
        // so the hint appears on the first bubble opening only. Example: the first click shows the
        // hint and hides it 2000 ms later, and later clicks go straight to showing the bubble.
        boolean bool = Boolean.valueOf(PreferenceHelper.getBoolean("HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE", false)).booleanValue();
        if (bool)
        {
            return;
        }
        hintHelper.show();
        hideBubbleTask = new Runnable()
        {
            public void run()
            {
                hideBubbleTask = null;
                hintHelper.gone();
            }
        };
        bubbleView.handler.postDelayed(hideBubbleTask, 2000L);
        PreferenceHelper.setBoolean("HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE", true);
    }
}
