/*
 * Shows the details of the skin-care product stored as the registry's secondary path and offers an
 * add-to-cart button during a meeting. updateUI runs after the activity is created, and again on
 * each new intent once the view exists. It looks the product up through the consultation utility,
 * fills the views, writes the product back to the registry and sends an acknowledgement through
 * doServerMsg. The add-to-cart listener works on the product cached by loadProduct.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.renvivel.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Toasts;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMK1To1TryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

public class SkinCarePreviewPanel extends LiveBaseFragment
{
	private static final String TAG = "SkinCarePreviewPanel";
	private ImageView productImage;
	private TextView brandNameView;
	private TextView productNameView;
	private TextView sellingPriceView;
	private TextView originalPriceView;
	/**
	 * Assigned only when a lookup succeeds; read by AddToCartClickListener.
	 */
	private QueryProductBySkuResponse selectedProduct;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.panel_skin_care_preview, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		updateUI();
	}

	/**
	 * In the fragment lifecycle this runs before onActivityCreated, so the views are bound before
	 * updateUI uses them.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		Log.d(TAG, "onViewCreated");
		productImage = view.findViewById(R.id.imgSkinCareProduct);
		brandNameView = view.findViewById(R.id.productBrandName);
		productNameView = view.findViewById(R.id.productItemName);
		sellingPriceView = view.findViewById(R.id.productSellingPrice);
		originalPriceView = view.findViewById(R.id.productOriginalPrice);
		// ORs the strike-through flag into the existing paint flags, so the other flags are kept.
		if (originalPriceView != null)
			originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}

	private void updateUI()
	{
		Log.d(TAG, "updateUI");

		String skinCareProductId = BeautyRegistry.getCurrent().getSecondaryPath();

		// Having no selected product is still acknowledged with Error.NONE rather than reported as
		// a failure.
		if (TextUtils.isEmpty(skinCareProductId))
		{
			Log.d(TAG, "skinCareProductId is empty");
			reportError(MessageHelper.Error.NONE);
		}
		else
		{
			Log.d(TAG, "skinCareProductId: " + skinCareProductId);
			loadProduct(skinCareProductId);
		}
	}

	private void loadProduct(final String skinCareProductId)
	{
		// The look response is stored in a QueryProductBySkuResponse field, so that type must be
		// assignable from it.
		final QueryProductByLookResponse skinCareInfo = VideoConsultationUtility.getCurrentInstance().getSkinCareProduct(skinCareProductId);
		if (skinCareInfo != null)
		{
			Log.d(TAG, "skinCareInfo: " + skinCareInfo);
			selectedProduct = skinCareInfo;

			if (TextUtils.isEmpty(skinCareInfo.imageUrl))
				productImage.setVisibility(View.INVISIBLE);
			else
			{
				productImage.setImageURI(Uri.parse(skinCareInfo.imageUrl));
				productImage.setVisibility(View.VISIBLE);
			}
			brandNameView.setText(skinCareInfo.brandName);
			productNameView.setText(skinCareInfo.productName);
			sellingPriceView.setText(skinCareInfo.formattedSellingPrice);

			originalPriceView.setText(skinCareInfo.formattedOriginalPrice);
			// The original price is shown only for discounted products; INVISIBLE keeps its layout
			// space.
			originalPriceView.setVisibility(skinCareInfo.isDiscounted() ? View.VISIBLE : View.INVISIBLE);

			// Writes the found product's brand and id back as the primary and secondary paths.
			BeautyRegistry.getCurrent().setPaths(skinCareInfo.brandId, skinCareInfo.productId);

			buttonController.setSkuItemGuid(skinCareInfo.productId);

			reportError(MessageHelper.Error.NONE);

		}
		else
		{
			Log.e(TAG, "skinCareInfo is null");
			reportError(MessageHelper.Error.QUERY_SKIN_CARE_PRODUCT_FAIL);
		}
	}

	/**
	 * Sends the acknowledgement to the consultation server only while connected; otherwise nothing
	 * is sent.
	 */
	private void reportError(final MessageHelper.Error error)
	{
		if (!doServerMsg.isConnected())
			return;
		doServerMsg.sendAck(error);
	}

	@Override
	public BeautyMode getBeautyMode()
	{
		return BeautyMode.SKIN_CARE;
	}

	@Override
	public boolean isFlingEnabled()
	{
		return false;
	}

	@Override
	public View getRootView()
	{
		return null;
	}

	@Override
	public String getLiveTag()
	{
		return "skin_care";
	}

	@Override
	public void onFling(final FlingGestureListener.Direction direction)
	{
	}

	@Override
	public void onNewIntent()
	{
		Log.d(TAG, "onNewIntent");
		if (getView() != null)
			updateUI();
	}

	@Override
	protected VideoConsultationPanelButtonUnit.Type getButtonType()
	{
		return hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.ADD_TO_CART : VideoConsultationPanelButtonUnit.Type.NONE;
	}

	private void sendTryoutEvent(YMK1To1TryoutEvent.Operation operation, String skuId)
	{
		YMKTryoutEvent event = new YMK1To1TryoutEvent(YMKFeatures.EventFeature.SkinCare, buttonController, operation);
		event.setProductId(skuId);
		event.prepare().send();
	}

	/**
	 * Attaches the add-to-cart behaviour to the shared button controller.
	 */
	@Override
	protected void bindButtons()
	{
		buttonController.bind(new AddToCartClickListener());
	}

	private class AddToCartClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			// Both the cart widget and a cached product with a non-empty id are required; if
			// either is missing, the listener logs and does nothing.
			final ShoppingCartWidget shoppingCartWidget = camera.getCartWidget();
			final QueryProductBySkuResponse info = selectedProduct;
			if (shoppingCartWidget == null)
			{
				Log.e(TAG, "OnVideoConsultationPanelButtonClick shoppingCartWidget is null");
				return;
			}
			if (info == null || StringUtils2.isEmpty(info.productId))
			{
				Log.e(TAG, "OnVideoConsultationPanelButtonClick QueryProductBySkuResponse=" + info);
				return;
			}

			// A sold-out product only shows a toast. Otherwise the tryout event is logged first,
			// then the product is added to the cart and marked as selected.
			if (info.isSoldOut)
				Toasts.showCustomView(getActivity(), R.layout.sold_out);
			else
			{
				sendTryoutEvent(YMK1To1TryoutEvent.Operation.ADD_CART, info.productId);
				shoppingCartWidget.addProduct(info.productId);
				shoppingCartWidget.addSelectedProduct(info.productId);
			}
		}
	}
}
