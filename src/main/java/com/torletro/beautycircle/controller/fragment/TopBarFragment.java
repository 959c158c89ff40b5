package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.ShoppingCartWidget;

/**
 * The bar at the top of a Beauty Circle screen: a back button, the title and a right button.
 * The back button goes back through the activity; the right button calls the activity's
 * onRightBtnClick unless a listener was given.
 */
public class TopBarFragment extends Fragment {
    /** Hears the bar's buttons and search box; with a listener, the back button no longer goes back by itself. */
    public interface TopBarListener {
        void onLeftBtnClick();

        void onVisibilityChanged(View anchorView, boolean isVisibleToUser);

        void onRightBtnClick(View anchorView);

        /** The search text was submitted; the answer (null: none) replaces the box's text. */
        String onSearchTextSubmit(String inputText);

        void onSearchTextChanged(String inputText);

        void onSearchBarClick();
    }

    private TextView title;
    private ImageView logo;
    private View backButton;
    private TextView rightButton;
    private View rightSubButton;
    private EditText searchBox;
    private CharSequence pendingTitle;
    private final List<TopBarListener> listeners = new ArrayList<>();
    private View shopCart;
    private TextView shopCartCount;
    private boolean shopCartRegistered;
    private ShoppingCartWidget shopCartWidget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_fragment_top_bar, container, false);
        title = (TextView) view.findViewById(R.id.bc_top_bar_title);
        logo = (ImageView) view.findViewById(R.id.bc_top_bar_logo);
        backButton = view.findViewById(R.id.bc_top_bar_btn_back);
        rightButton = (TextView) view.findViewById(R.id.bc_top_bar_btn_right);
        rightSubButton = view.findViewById(R.id.bc_top_bar_btn_right_sub);
        searchBox = (EditText) view.findViewById(R.id.bc_top_bar_search_box);
        shopCart = view.findViewById(R.id.bc_top_bar_shop_cart);
        shopCartCount = (TextView) view.findViewById(R.id.bc_top_bar_shop_cart_count);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!listeners.isEmpty()) {
                    for (TopBarListener listener : new ArrayList<>(listeners)) {
                        listener.onLeftBtnClick();
                    }
                } else if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (TopBarListener listener : new ArrayList<>(listeners)) {
                    listener.onSearchBarClick();
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (TopBarListener listener : new ArrayList<>(listeners)) {
                    listener.onSearchTextChanged(s.toString());
                }
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                for (TopBarListener listener : new ArrayList<>(listeners)) {
                    String text = listener.onSearchTextSubmit(searchBox.getText().toString());
                    if (text != null) {
                        searchBox.setText(text);
                    }
                }
                return true;
            }
        });
        if (backgroundStyle != 0) {
            view.setBackgroundResource(R.color.bc_top_bar_background_light);
            setBackgroundStyle(backgroundStyle);
        }
        showRightButton(null);
        rightButton.setVisibility(View.GONE);
        if (pendingTitle != null) {
            title.setText(pendingTitle);
        }
        if (shopCartRegistered) {
            bindShopCart();
        }
        return view;
    }

    /**
     * Shows the shop cart in the bar: its item count follows the stored cart and a tap checks it
     * out (ShoppingCartWidget). Registered before the bar's view exists, it shows once the view is made.
     */
    public void registerShopCart() {
        shopCartRegistered = true;
        if (shopCart != null && shopCartWidget == null) {
            bindShopCart();
        }
    }

    @Override
    public void onDestroyView() {
        if (shopCartWidget != null) {
            shopCartWidget.unsubscribeCartChanges();
            shopCartWidget = null;
        }
        shopCart = null;
        super.onDestroyView();
    }

    /** Hides the shop cart again and stops following the cart. */
    public void unregisterShopCart() {
        shopCartRegistered = false;
        if (shopCartWidget != null) {
            shopCartWidget.unsubscribeCartChanges();
            shopCartWidget = null;
        }
        if (shopCart != null) {
            shopCart.setVisibility(View.GONE);
        }
    }

    private void bindShopCart() {
        if (getActivity() == null) {
            return;
        }
        shopCart.setVisibility(View.VISIBLE);
        shopCartWidget = new ShoppingCartWidget.Builder(getActivity(), shopCart)
                .setCountView(shopCartCount)
                .setSourceType(ShoppingCartWidget.SourceType.SHOPCART_POST)
                .build();
    }

    public void addListener(TopBarListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TopBarListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        for (TopBarListener listener : new ArrayList<>(listeners)) {
            listener.onVisibilityChanged(getView(), !hidden);
        }
    }

    private int backgroundStyle;

    /** The bar's background: 0 the Beauty Circle colour (the default), any other style the plain light bar. */
    public void setBackgroundStyle(int style) {
        backgroundStyle = style;
        if (getView() != null) {
            getView().setBackgroundResource(style == 0 ? R.color.bc_color_app_main_style : R.color.bc_top_bar_background_light);
        }
        if (title != null) {
            // white on the app colour, black on the light bar
            title.setTextColor(title.getResources().getColor(style == 0 ? R.color.bc_color_white : R.color.bc_color_black));
        }
    }

    /** Shows the search box in place of the title, or the title again; returns the box (an EditText). */
    public View setSearchBoxVisible(boolean visible) {
        if (searchBox != null) {
            searchBox.setVisibility(visible ? View.VISIBLE : View.GONE);
            title.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        return searchBox;
    }

    public void setSearchHint(String hint) {
        if (searchBox != null) {
            searchBox.setHint(hint);
        }
    }

    public void setTitle(CharSequence text) {
        pendingTitle = text;
        if (title != null) {
            title.setText(text);
        }
    }

    /** Shows a logo (a brand's) in place of the title. */
    public void setLogo(Uri logoUri) {
        if (logo == null) {
            return;
        }
        Glide.with(this).load(logoUri).into(logo);
        logo.setVisibility(View.VISIBLE);
        title.setVisibility(View.GONE);
    }

    /** Whether a title was given (setTitle). */
    public boolean hasTitle() {
        return pendingTitle != null;
    }

    public void setTitle(int textResId) {
        setTitle(getString(textResId));
    }

    public void show() {
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    public void showBackButton() {
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the right button; its tap goes to the activity's onRightBtnClick. */
    public void showRightButton() {
        showRightButton(null);
    }

    /** Shows the right button with its own listener (null: the activity's onRightBtnClick). */
    public void showRightButton(final View.OnClickListener listener) {
        if (rightButton == null) {
            return;
        }
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).onRightBtnClick(v);
                }
            }
        });
    }

    /** Shows the second right button; its tap goes to the activity's onRightSubBtnClick. */
    public void showRightSubButton() {
        if (rightSubButton == null) {
            return;
        }
        rightSubButton.setVisibility(View.VISIBLE);
        rightSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).onRightSubBtnClick(v);
                }
            }
        });
    }

    public void hideRightButton() {
        if (rightButton != null) {
            rightButton.setVisibility(View.GONE);
        }
    }

    /** Back to the default buttons: back shown, right button hidden. */
    public void resetButtons() {
        showBackButton();
        hideRightButton();
    }

    /** Shows the right button as on (activated) or off, as the panel it opens is shown or not. */
    public void setRightButtonActivated(boolean activated) {
        if (rightButton != null) {
            rightButton.setActivated(activated);
        }
    }

    public void setRightButtonText(int textResId) {
        if (rightButton != null) {
            rightButton.setText(textResId);
        }
    }

    /** The bar's look: the back button on the left. */
    public enum ButtonStyle {
        DEFAULT,
        BACK,
        SHOW_DISCARD
    }

    /** The bar's buttons by their place. */
    public enum Buttons {
        LEFT_DEFAULT,
        RIGHT_DEFAULT,
        DEEP_LINK
    }

    /** Sets the bar's buttons as setButtons does: the left and right default buttons, by the flags in buttons. */
    public void setStyle(int buttons, Buttons left, Buttons right, int rightTextRes) {
        setButtons(buttons, ButtonStyle.DEFAULT, 0, rightTextRes);
    }

    /** Takes a button off the bar (the bar has no deep link button of its own). */
    public void removeButtons(Buttons button) {
        if (button == Buttons.LEFT_DEFAULT && backButton != null) {
            backButton.setVisibility(View.GONE);
        } else if (button == Buttons.RIGHT_DEFAULT) {
            hideRightButton();
        }
    }

    /**
     * Sets the bar's buttons: the back button, and the right button when it has a text
     * (rightTextRes, or the right button's flag 0x40000000 in buttons). leftRes keeps the bar's own
     * back button.
     */
    public void setButtons(int buttons, ButtonStyle style, int leftRes, int rightTextRes) {
        resetButtons();
        if (rightTextRes != 0) {
            setRightButtonText(rightTextRes);
        }
        if (rightTextRes != 0 || (buttons & 0x40000000) != 0) {
            showRightButton();
        }
    }
}
