/*
 * Adapts CameraCtrl for a shop camera: zoom is always allowed, screen mode is applied with false
 * as its first argument, and content padding is cleared. When the camera is ready, the GPU image
 * gets the FIT_XY_CAMERA_YUV_BUFFER scale type and the top and bottom panels, media buttons and
 * reset icon are hidden. If the shop debug panel is enabled, it shows the SKU GUID from the intent
 * extras, or else the look GUID.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.BcLib;
import com.torletro.clgpuimage.GPUImage;
import com.google.common.collect.Range;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.GPUImageCameraView;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class ShopCameraCtrl
  extends CameraCtrl
{
  public ShopCameraCtrl(FragmentActivity activity, ActivityLifecycleHost host, BaseFragmentActivity.PaymentHelper paymentHelper, View rootView, GPUImageCameraView cameraGLSurfaceView, CameraCtrl.GoBackListener goBackListener)
  {
    super(activity, host, paymentHelper, rootView, cameraGLSurfaceView, goBackListener);
  }
  
  @Override
  protected boolean canZoom(Range<Float> zoomRatio, int pinchFactor, int percentOfRange)
  {
    return true;
  }
  
  @Override
  public void refreshScreenMode(boolean animate)
  {
    applyScreenMode(false, animate);
  }
  
  @Override
  protected void applyContentPadding(View content, Rect insets)
  {
    content.setPadding(0, 0, 0, 0);
  }
  
  @Override
  public void onCameraReady()
  {
    // Base setup runs first, so the scale type and hidden views set below are applied after it.
    super.onCameraReady();
    this.cameraGLSurfaceView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
    ViewChain.withView(this.rootView, this.topPanel, this.bottomPanel, R.id.cameraMediaButtons, R.id.cameraResetEffectIcon).gone();
    // Both default to empty, so missing extras or keys still give a usable string for the debug
    // label.
    String skuGuid = "";
    String lookGuid = "";
    Bundle extras = this.activity.getIntent().getExtras();
    if (extras != null)
    {
      skuGuid = extras.getString("SkuGuid", "");
      lookGuid = extras.getString("Guid", "");
    }
    if (BcLib.isShopDebugPanelEnabled())
    {
      View debugContainer = findView(R.id.shopDebugInfoContainer);
      TextView skuTextView = (TextView)findView(R.id.cameraSkuTextView);
      // The label is set only when both debug views exist in this layout.
      if ((debugContainer != null) && (skuTextView != null))
      {
        // A non-empty SkuGuid wins; with SkuGuid empty and Guid "abc", the label reads "Look GUID
        // : abc".
        skuTextView.setText(!skuGuid.isEmpty() ? "Sku GUID : " + skuGuid : "Look GUID : " + lookGuid);
        debugContainer.setVisibility(View.VISIBLE);
      }
    }
  }
}
