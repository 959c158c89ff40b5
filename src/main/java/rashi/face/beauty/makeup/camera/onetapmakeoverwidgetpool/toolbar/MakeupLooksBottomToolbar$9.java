package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.common.rx.LogErrorConsumer;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.LookApplyHelper;

/**
 * Completion callback for applying a look by guid.
 */
class MakeupLooksBottomToolbar$9 extends MakeupLooksBottomToolbar.ApplyLookCallback
{
	MakeupLooksBottomToolbar$9(MakeupLooksBottomToolbar mlooksbottomtoolbar, MakeupState f, String s)
	{
		mlooksbottomtoolbar.super();
		toolbar = mlooksbottomtoolbar;
		state = f;
		guid = s;
	}

	final MakeupLooksBottomToolbar toolbar;

	final MakeupState state;

	final String guid;

	@Override
	public void onSuccess(final Object paramObject)
	{
		onApplied((BeautifierTaskInfo)paramObject);
		return;
	}

	@Override
	public void onApplied(final BeautifierTaskInfo paramBeautifierTaskInfo)
	{
		DebugTrace.TraceSection paramBeautifierTaskInfo2 = DebugTrace.begin("MakeupLooksBottomToolbar", "applyLook(style)::onSuccess");

		// Fetches the template for this guid. The fetch does not block the state updates below,
		// and a null look skips the template.
		MakeupLooksBottomToolbar.addDisposable(toolbar, PanelDataCenter.getLookItemAsync(guid)
				.observeOn(AndroidSchedulers.mainThread())
				.a((Consumer<YMKPrimitiveData.PrimitiveResult>) look -> {
					if (look == null) {
						return;
					}
					Globals.runOnUiThread(() -> MakeupLooksBottomToolbar.applyTemplate(toolbar, PanelDataCenter.getLookTemplate(look)));
				}, LogErrorConsumer.INSTANCE));

		// Order: Venus feature settings, then stylist sync, then status manager, then
		// appliedState, all before the base handler runs.
		LookApplyHelper.applyVenusFeatureSettings(state);
		Stylist.getInstance().syncState();
		StatusManager.getInstance().setMakeupState(state);
		toolbar.appliedState = state;
		super.onApplied(paramBeautifierTaskInfo);
		// The trace section covers the whole handler, including the base call.
		paramBeautifierTaskInfo2.close();
		return;
	}
}
