/*
 * Builds a panel where the user picks a brand and then one of that brand's skin-care products
 * during a video consultation. initData reads the products grouped by brand id and keeps brands
 * whose first product has a name and an image URL. It orders them by name, then feeds the brand
 * list to BrandSelectorAdapter and the chosen brand's products to SkinCareProductsAdapter. The
 * selection lives in BeautyRegistry: the primary path holds the brand id and the secondary path
 * the product id, and both adapters read or write it. While this side is controlling, tapping a
 * product opens a preselected-info popup, and a barrier touch on that row confirms the choice,
 * sends a control message and logs a tryout event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Toasts;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMK1To1TryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.BaseMessage;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

import w.BarrierView;

public class SkinCarePanel extends LiveBaseFragment implements PanelCallback
{
	private static final String TAG = "SkinCarePanel";
	/**
	 * Products keyed by brand id, as returned by the consultation utility; assigned only in
	 * initData and read again when a brand is clicked in the selector.
	 */
	private Map<String, List<QueryProductByLookResponse>> productsByBrand;
	/**
	 * Brand id to display name; not final because initData replaces it with a copy ordered by
	 * name.
	 */
	private Map<String, String> brandNames = new HashMap<>();
	/**
	 * Brand id to logo URL, filled in the same loop as brandNames, so it holds entries for the
	 * same brands.
	 */
	private final Map<String, String> brandImageUrls = new HashMap<>();

	private ImageView brandView;
	private View brandViewArea;
	private View divider;
	private View moreButton;
	private BarrierView barrierView;

	private RecyclerView productRecyclerView;
	private RecyclerView vendorRecyclerView;
	private final BrandSelectorAdapter brandAdapter = new BrandSelectorAdapter();
	private final SkinCareProductsAdapter productAdapter = new SkinCareProductsAdapter();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.panel_skin_care, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		initPanel();
	}

	/**
	 * Order matters: views must be found before initData touches them, and updateMoreButton reads
	 * the brand adapter's item count, which initData fills.
	 */
	private void initPanel()
	{
		findViews();
		initData();
		updateMoreButton();
	}

	/**
	 * Returns without binding anything if the fragment has no view yet, which leaves every view
	 * field null.
	 */
	private void findViews()
	{
		final View v = getView();
		if (v == null)
			return;
		productRecyclerView = v.findViewById(R.id.skincareProductRecyclerView);
		vendorRecyclerView = v.findViewById(R.id.vendorMenu);
		brandViewArea = v.findViewById(R.id.brandViewArea);
		brandView = v.findViewById(R.id.brandView);
		divider = v.findViewById(R.id.divider);
		moreButton = v.findViewById(R.id.imgMore);
		barrierView = v.findViewById(R.id.barrierViewForVendorMenu);

		productRecyclerView.setAdapter(productAdapter);
		vendorRecyclerView.setAdapter(brandAdapter);

	}

	/**
	 * Returns a new insertion-ordered map with entries ascending by value; for example {b1=Zeta,
	 * b2=Alpha} becomes {b2=Alpha, b1=Zeta}. Collections.sort is stable, so entries with equal
	 * values keep the source map's iteration order, which for a HashMap is unspecified.
	 */
	private static <K, V extends Comparable> Map<K, V> sortByValue(Map<K, V> map)
	{
		VideoConsultationUtility.Logger2.logDebug(TAG, "A map want to sort by value: " + map);
		List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<K, V>>()
		{
			public int compare(final Map.Entry<K, V> o1, final Map.Entry<K, V> o2)
			{
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});

		// A LinkedHashMap keeps the sorted order; a plain HashMap would lose it.
		Map<K, V> result = new LinkedHashMap<>();
		for (Map.Entry<K, V> entry : list)
		{
			result.put(entry.getKey(), entry.getValue());
		}
		VideoConsultationUtility.Logger2.logDebug(TAG, "Result map from sorting by value: " + result);
		return result;
	}

	/**
	 * Rebuilds the brand selector and product list from the consultation data and the registry;
	 * returns at once when there is no meeting info.
	 */
	private void initData()
	{
		Log.d(TAG, "initData");
		if (!hasMeetingInfo)
			return;

		productsByBrand = VideoConsultationUtility.getCurrentInstance().getProductsByBrand();

		for (final Map.Entry<String, List<QueryProductByLookResponse>> entry : productsByBrand.entrySet())
		{
			// An empty list makes get(0) throw, and requireNonNull throws for a null list or a
			// null first product.
			final QueryProductByLookResponse skinCareProduct = Objects.requireNonNull(Objects.requireNonNull(entry.getValue()).get(0));   // Get first SKU from the list.
			// Brands whose first product lacks a name or a logo are left out of both maps, so they
			// never appear in the selector.
			if (StringUtils2.isEmpty(skinCareProduct.brandName))
				continue;
			if (StringUtils2.isEmpty(skinCareProduct.brandImageUrl))
				continue;
			brandNames.put(entry.getKey(), skinCareProduct.brandName);
			brandImageUrls.put(entry.getKey(), skinCareProduct.brandImageUrl);
		}

		// Brands are ordered by display name using String.compareTo, which is case-sensitive, so
		// the selector list follows the names rather than the ids.
		brandNames = sortByValue(brandNames);
		final List<String> brandIdList = new ArrayList<>(brandNames.keySet());
		Log.d(TAG, "brandIdList: " + brandIdList);
		// A brand already stored as the primary path wins; only when none is stored is one picked
		// at random. If the list is also empty, the method stops here and sets no image or
		// products.
		String brandId = BeautyRegistry.getCurrent().getPrimaryPath();
		if (TextUtils.isEmpty(brandId))
		{
			if (brandIdList.isEmpty())
				return;
			brandId = brandIdList.get(new Random().nextInt(brandIdList.size()));
		}
		brandView.setImageURI(Uri.parse(brandImageUrls.get(brandId)));
		// With only one brand there is nothing to choose, so the brand area and divider are hidden
		// and the brand adapter keeps whatever list it had before.
		if (brandIdList.size() > 1)
		{
			brandViewArea.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			brandAdapter.updateData(brandIdList);
			brandAdapter.selectBrand(brandId);
		}
		else
		{
			brandViewArea.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		// updateData also reloads the selected product id from the registry's secondary path, so
		// the stored product is highlighted.
		productAdapter.updateData(productsByBrand.get(brandId));
	}

	/**
	 * The brand area opens the vendor menu only when there are at least two brands. Otherwise its
	 * click listener is removed and the more icon becomes INVISIBLE, so it still takes layout
	 * space.
	 */
	private void updateMoreButton()
	{
		if (brandAdapter.getItemCount() > 1)
		{
			moreButton.setVisibility(View.VISIBLE);
			SkinCarePanel panel = this;
			brandViewArea.setOnClickListener(v -> panel.onVendorMenuClick(v));
		}
		else
		{
			moreButton.setVisibility(View.INVISIBLE);
			brandViewArea.setOnClickListener(null);
		}
	}

	/**
	 * Shows the brand list with a barrier view whose inside view is that list, and routes the next
	 * barrier touch to onBarrierTouch.
	 */
	private void onVendorMenuClick(final View v)
	{
		vendorRecyclerView.setVisibility(View.VISIBLE);
		barrierView.setVisibility(View.VISIBLE);
		barrierView.setInsideView(vendorRecyclerView);
		SkinCarePanel panel = this;
		barrierView.setOnBarrierTouchListener((v1, ev, isInside) -> panel.onBarrierTouch(v1, ev, isInside));
	}

	/**
	 * Any touch dismisses the barrier. A touch inside the list returns false and leaves the list
	 * visible so a brand can be picked; a touch outside hides the list and returns true.
	 */
	private boolean onBarrierTouch(final View v, final MotionEvent ev, final boolean isInside)
	{
		barrierView.reset();
		barrierView.setVisibility(View.GONE);
		Log.d(TAG, "isInside: " + isInside);
		if (isInside)
			return false;
		vendorRecyclerView.setVisibility(View.INVISIBLE);
		return true;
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
	}

	@Override
	protected VideoConsultationPanelButtonUnit.Type getButtonType()
	{
		return hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.NO_BUTTON : VideoConsultationPanelButtonUnit.Type.NONE;
	}

	@Override
	public void resetToDefault()
	{
		// Clearing both paths makes initData fall back to a random brand and leaves no product
		// selected.
		BeautyRegistry.getCurrent().setPaths("", "");
		initData();
	}

	@Override
	public void onPanelHidden()
	{
		// With no stored brand, only the product highlight is cleared; otherwise the whole panel
		// is rebuilt from the stored brand and product.
		String brandId = BeautyRegistry.getCurrent().getPrimaryPath();
		if (TextUtils.isEmpty(brandId))
		{
			productAdapter.clearSelection();
		}
		else
		{
			initData();
		}
	}

	/**
	 * Builds a one-to-one tryout analytics event for the skin-care feature, tagged with the
	 * product id, and sends it.
	 */
	private void sendTryoutEvent(YMK1To1TryoutEvent.Operation operation, String skuId)
	{
		YMKTryoutEvent event = new YMK1To1TryoutEvent(YMKFeatures.EventFeature.SkinCare, buttonController, operation);
		event.setProductId(skuId);
		event.prepare().send();
	}

	/**
	 * Sends the chosen product to the remote side only while this side is controlling. It returns
	 * false without sending otherwise, and true once the message is handed to doServerMsg.
	 */
	private boolean sendControlMessage(String skinCareProductId)
	{
		if (!buttonController.isControlling())
			return false;

		BaseMessage msg = MessageHelper.newTrySkinCareMessage(MessageHelper.Action.CONTROL, skinCareProductId);
		doServerMsg.send(msg);
		return true;
	}

	/**
	 * Lists one brand's products. The product whose id equals selectedProductId is drawn activated
	 * and bound to the panel unit and the button controller.
	 */
	class SkinCareProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private final List<QueryProductByLookResponse> productList = new ArrayList<>();
		/**
		 * Set from the registry's secondary path in updateData, from a tapped product in
		 * saveSelectedProduct, and to an empty string by clearSelection.
		 */
		private String selectedProductId;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skincare_product, parent, false));
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			Log.d(TAG, "SkinCareProductsAdapter#onBindViewHolder");
			final ProductViewHolder h = (ProductViewHolder) holder;
			final QueryProductByLookResponse skinCareProduct = productList.get(position);
			h.productImage.setImageURI(Uri.parse(skinCareProduct.imageUrl));

			Log.d(TAG, "skinCareProductIdSavedInLiveSetting: " + selectedProductId);
			Log.d(TAG, "position: " + position);
			// Objects.equals tolerates a null product id or selection. The selected row gets no
			// click listener, so tapping it again does nothing, and each rebind of that row pushes
			// its details to the panel unit and its id to the button controller.
			if (Objects.equals(skinCareProduct.productId, selectedProductId))
			{
				Log.d(TAG, "Activated item");
				h.itemView.setOnClickListener(null);
				h.itemView.setActivated(true);
				Log.d(TAG, "productInfoList.get(position): " + skinCareProduct);

				panelUnit.bindResponse(skinCareProduct);
				panelUnit.refresh();
				buttonController.setSkuItemGuid(skinCareProduct.productId);
			}
			else
			{
				Log.d(TAG, "Non-activated item");
				SkinCareProductsAdapter adapter = this;
				// Listeners are set again on every bind, so a recycled holder always refers to the
				// product now at its position.
				h.itemView.setOnClickListener(v -> adapter.onItemClick(skinCareProduct, h, v));
				h.itemView.setActivated(false);

			}

		}

		/**
		 * While controlling, the product is only saved after it is confirmed through the popup;
		 * otherwise a tap saves it at once.
		 */
		private void onItemClick(final QueryProductByLookResponse info, final ProductViewHolder h, final View v)
		{
			if (buttonController.isControlling())
				showPreselectedInfo(info, h);
			else
				saveSelectedProduct(info);
		}

		@Override
		public int getItemCount()
		{
			return productList.size();
		}

		/**
		 * Replaces the whole list; list must be non-null because addAll throws on null.
		 */
		void updateData(final Collection<QueryProductByLookResponse> list)
		{
			Log.d(TAG, "SkinCareProductsAdapter#updateData");
			productList.clear();
			productList.addAll(list);
			selectedProductId = BeautyRegistry.getCurrent().getSecondaryPath();
			notifyDataSetChanged();
		}

		/**
		 * Writes the brand and product ids to the registry, then redraws every row so the
		 * activation moves to the new product.
		 */
		private void saveSelectedProduct(QueryProductByLookResponse info)
		{
			Log.d(TAG, "SkinCareProductsAdapter#saveSelectedProductToLiveSetting");
			BeautyRegistry.getCurrent().setPaths(info.brandId, info.productId);
			selectedProductId = info.productId;
			notifyDataSetChanged();
		}

		class ProductViewHolder extends RecyclerView.ViewHolder
		{
			ImageView productImage;
			View previewButton;

			ProductViewHolder(final View itemView)
			{
				super(itemView);
				productImage = itemView.findViewById(R.id.imgSkinCareProduct);
				previewButton = itemView.findViewById(R.id.itemPreselectedButton);
			}
		}

		/**
		 * An empty id matches no product whose id is non-empty, so after the redraw no row is
		 * activated.
		 */
		public void clearSelection()
		{
			selectedProductId = "";
			notifyDataSetChanged();
		}

		/**
		 * Fills a popup hosted in the activity layout with the product's price and name, then arms
		 * a barrier whose inside view is the tapped row. Returns quietly if the fragment has no
		 * activity or the activity has no such popup.
		 */
		private void showPreselectedInfo(final QueryProductByLookResponse info, final ProductViewHolder h)
		{
			final Activity activity = getActivity();
			if (activity == null)
				return;
			final View root = activity.findViewById(R.id.preselectedInfoNoDescription);
			if (root == null)
				return;

			final View preselectedInfoArea = root.findViewById(R.id.preselectedInfoArea);
			final TextView price = root.findViewById(R.id.price);
			final TextView productName = root.findViewById(R.id.productName);
			final View reservedClickArea = root.findViewById(R.id.reservedClickArea);

			final View closeButton = root.findViewById(R.id.btnClose);
			final BarrierView barrierView = root.findViewById(R.id.barrierViewForPreselectedInfo);

			// A null or empty price hides the price line instead of showing blank text.
			if (!TextUtils.isEmpty(info.formattedSellingPrice))
			{
				price.setText(info.formattedSellingPrice);
				price.setVisibility(View.VISIBLE);
			}
			else
			{
				price.setVisibility(View.GONE);
			}

			productName.setText(info.productName);
			Runnable hidePreselectedInfo = () -> hidePreselectedInfo(barrierView, root, h);
			closeButton.setOnClickListener(v -> onCloseClick(hidePreselectedInfo, v));
			reservedClickArea.setOnClickListener(v -> onReservedClick(hidePreselectedInfo, v));
			preselectedInfoArea.setOnClickListener(null);

			barrierView.setInsideView(h.itemView);
			SkinCareProductsAdapter adapter = this;
			// The next barrier touch decides: on the row it confirms the product, and anywhere
			// else it closes the popup (see onTryTouch).
			barrierView.setOnBarrierTouchListener((v, event, isInside) -> adapter.onTryTouch(h, info, hidePreselectedInfo, v, event, isInside));

			root.setVisibility(View.VISIBLE);
			if (h.previewButton != null)
				h.previewButton.setVisibility(View.VISIBLE);

		}
		/**
		 * Resets the barrier, hides the popup, and hides the row's preview button if the row
		 * layout has one.
		 */
		private void hidePreselectedInfo(final BarrierView barrierView, final View root, final ProductViewHolder h)
		{
			barrierView.reset();
			root.setVisibility(View.GONE);
			if (h.previewButton != null)
				h.previewButton.setVisibility(View.GONE);
		}

		private void onCloseClick(final Runnable hidePreselectedInfo, final View v)
		{
			hidePreselectedInfo.run();
		}


		private void onReservedClick(final Runnable hidePreselectedInfo, final View v)
		{
			hidePreselectedInfo.run();
		}

		/**
		 * A touch on the row confirms the product unless an earlier message is still pending; in
		 * that case a toast is shown and the popup stays open. Confirming saves the product
		 * locally, sends the control message, logs a TRYOUT event and closes the popup. A touch
		 * elsewhere only closes it, and false is returned in every case.
		 */
		private boolean onTryTouch(final ProductViewHolder h, final QueryProductByLookResponse info, final Runnable hidePreselectedInfo, final View v, final MotionEvent ev, final boolean isInside)
		{
			if (isInside)
			{
				if (doServerMsg.hasPendingMessage())
				{
					Toasts.showResource(R.string.last_item_has_not_been_sent_yet);
				}
				else
				{
					Log.d(TAG, "Send skincare product, holder.getAdapterPosition() when saveSelectedProductToLiveSetting: " + h.getAdapterPosition());
					saveSelectedProduct(info);
					boolean isHandled = sendControlMessage(info.productId);
					sendTryoutEvent(YMK1To1TryoutEvent.Operation.TRYOUT, info.productId);
					hidePreselectedInfo.run();

					Log.d(TAG, "The try skin care message has been handled: " + isHandled);
				}
			}
			else
			{
				hidePreselectedInfo.run();
			}
			return false;
		}


	}

	/**
	 * Lists brand ids and shows their names. selectedIndex is the position of the chosen brand, or
	 * -1 when that brand is not in the list, which leaves every row not activated.
	 */
	class BrandSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private final List<String> brandIds = new ArrayList<>();
		private int selectedIndex = -1;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			return new BrandViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_sku_vendor, parent, false));
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			Log.d(TAG, "BrandSelectorAdapter#onBindViewHolder, position: " + position);
			final String brandId = brandIds.get(position);
			BrandViewHolder h = (BrandViewHolder) holder;
			h.nameView.setText(brandNames.get(brandId));
			BrandSelectorAdapter adapter = this;

			h.itemView.setOnClickListener(v -> adapter.onBrandClick(h, brandId, v));
			h.itemView.setActivated(position == selectedIndex);
		}

		/**
		 * Switching brand updates the header logo, the highlight and the product list, then hides
		 * the brand list. The registry is not written here, so the product adapter's selection
		 * still comes from the stored secondary path.
		 */
		private void onBrandClick(final BrandViewHolder h, final String brandId, final View v)
		{
			Log.d(TAG, "BrandSelectorAdapter#itemView onclick, brandName: " + h.nameView.getText());
			brandView.setImageURI(Uri.parse(brandImageUrls.get(brandId)));
			selectBrand(brandId);
			productAdapter.updateData(productsByBrand.get(brandId));
			vendorRecyclerView.setVisibility(View.INVISIBLE);
		}

		@Override
		public int getItemCount()
		{
			return brandIds.size();
		}

		public void updateData(final Collection<String> list)
		{
			brandIds.clear();
			brandIds.addAll(list);
			notifyDataSetChanged();
		}

		public void selectBrand(final String brandId)
		{
			// indexOfBrand gives -1 for an unknown id, so no row is activated.
			selectedIndex = indexOfBrand(brandId);
			notifyDataSetChanged();
		}

		/**
		 * A linear scan that returns the first matching position.
		 */
		int indexOfBrand(final String brandId)
		{
			for (int i = 0; i < getItemCount(); ++i)
			{
				if (brandIds.get(i).equals(brandId))
					return i;
			}
			return -1;
		}

		class BrandViewHolder extends RecyclerView.ViewHolder
		{
			final TextView nameView;
			final View bottomDivider;

			BrandViewHolder(final View itemView)
			{
				super(itemView);
				nameView = itemView.findViewById(R.id.skuItemVendorName);
				bottomDivider = itemView.findViewById(R.id.skuVendorItemBottomDivider);
			}
		}
	}
}
