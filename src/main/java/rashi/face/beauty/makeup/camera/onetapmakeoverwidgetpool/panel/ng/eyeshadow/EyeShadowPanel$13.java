package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

	/**
	 * Dual SKU panel for eye shadow, whose primary SKU unit is the one held by the owning
	 * EyeShadowPanel.
	 */
	class EyeShadowPanel$13
		extends EditingSessionPanel.DualSkuPanel
{

	final EyeShadowPanel panel;

	@Override
	public SkuUnit2 getPrimarySkuPanel()
	{
		return panel.skuUnit;
	}

	@Override
	public void sendPageView()
	{
		(new FeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow)).send();
	}

	@Override
	public void refresh()
	{
	}

	EyeShadowPanel$13(EyeShadowPanel eyeshadowpanel)
	{
		// DualSkuPanel is an inner class, so the superclass constructor needs the enclosing
		// EyeShadowPanel as its outer instance.
		eyeshadowpanel.super();
		panel = eyeshadowpanel;
	}
}
