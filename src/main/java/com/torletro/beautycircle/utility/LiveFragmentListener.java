/*
 * Merges the store API and the live-stream fragment callbacks (product clicks, the product list
 * icon, interactive view actions, shop now and try it) into one interface, so a single host object
 * can implement all of them.
 */
package com.torletro.beautycircle.utility;

import ycl.daltarex.store.StoreApi;
import daltarex.pages.live.fragment.AudienceFragment;
import daltarex.pages.live.fragment.BaseLiveFragment;
import daltarex.pages.live.fragment.LiveInteractiveFragment;
import daltarex.pages.live.fragment.ProductPromotionBottomBarFragment;

public interface LiveFragmentListener extends StoreApi, AudienceFragment.ProductClickListener, BaseLiveFragment.OnProductListIconClickListener,
        LiveInteractiveFragment.ViewActionListener, ProductPromotionBottomBarFragment.ShopNowListener, ProductPromotionBottomBarFragment.TryItListener {

}
