/*
 * Drives a TopBarFragment taken from the activity's layout. It hides the bar on creation and
 * registers itself as the bar's listener. It also sets the bar up as either a shopping cart title
 * or a disabled search bar. The left button is the only control that does anything: it runs the
 * close action on the main thread, while the other callbacks are empty. unregisterListener
 * detaches it from the fragment.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.pf.common.PfCommon;
import com.pf.common.utility.DisplayUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public final class TopBarPanelController implements TopBarFragment.TopBarListener {
    private final FragmentActivity activity;
    private final TopBarFragment topBar;
    private Runnable onCloseAction;

    public TopBarPanelController(FragmentActivity activity) {
        this.activity = activity;
        this.topBar = (TopBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel);
        // The bar starts hidden.
        setTopBarHidden(true);
        this.topBar.addListener(this);
    }

    public void setTopBarHidden(boolean hidden) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Show and hide are committed allowing state loss, so they can run after the activity has
        // saved its state. If the manager or the bar is null, the call does nothing.
        if (fragmentManager != null && topBar != null) {
            if (hidden) {
                fragmentManager.beginTransaction().hide(topBar).commitAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction().show(topBar).commitAllowingStateLoss();
            }
        }
    }

    public void showShoppingCartTitle() {
        topBar.setTitle(activity.getString(R.string.ycs_shopping_cart_title));
        topBar.setBackgroundStyle(2);
        topBar.resetButtons();
        topBar.setSearchBoxVisible(false);
        setTopBarHidden(false);
    }

    /**
     * Unlike showShoppingCartTitle, this does not unhide the bar. The search box appears with the
     * hint, but its EditText is disabled, so it takes no typing.
     */
    public void showSearchBar(String searchHint) {
        topBar.setTitle("");
        topBar.setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonStyle.DEFAULT, 0, 0);
        EditText editText = (EditText) topBar.setSearchBoxVisible(true);
        topBar.setSearchHint(searchHint);
        disableEditText(editText);
    }

    public void showAppTitle(boolean isShow) {
        // Passing false leaves the current title as it is.
        if (isShow) topBar.setTitle(DisplayUtils.getString(R.string.app_name));
    }

    private void disableEditText(EditText editText) {
        editText.setEnabled(false);
    }

    public void setOnCloseAction(Runnable onCloseAction) {
        this.onCloseAction = onCloseAction;
    }

    public void unregisterListener() {
        topBar.removeListener(this);
    }

    public void onLeftBtnClick() {
        // With no close action set, a left button click is ignored.
        if (onCloseAction != null) {
            PfCommon.runOnMainThread(onCloseAction);
        }
    }

    public void onVisibilityChanged(View anchorView, boolean isVisibleToUser) {

    }

    public void onRightBtnClick(View anchorView) {

    }

    public void onRightSubBtnClick(View anchorView) {

    }

    public String onSearchTextSubmit(String inputText) {
        return null;
    }

    public void onSearchTextChanged(String inputText) {

    }

    public void onSearchBarClick() {

    }

    public void onSearchCancel() {

    }
}
