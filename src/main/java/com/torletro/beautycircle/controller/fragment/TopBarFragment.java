package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;

/**
 * The bar at the top of a Beauty Circle screen: a back button, the title and a right button.
 * The back button goes back through the activity; the right button calls the activity's
 * onRightBtnClick unless a listener was given.
 */
public class TopBarFragment extends Fragment {
    private TextView title;
    private View backButton;
    private TextView rightButton;
    private CharSequence pendingTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_fragment_top_bar, container, false);
        title = (TextView) view.findViewById(R.id.bc_top_bar_title);
        backButton = view.findViewById(R.id.bc_top_bar_btn_back);
        rightButton = (TextView) view.findViewById(R.id.bc_top_bar_btn_right);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        showRightButton(null);
        rightButton.setVisibility(View.GONE);
        if (pendingTitle != null) {
            title.setText(pendingTitle);
        }
        return view;
    }

    public void setTitle(CharSequence text) {
        pendingTitle = text;
        if (title != null) {
            title.setText(text);
        }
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

    public void setRightButtonText(int textResId) {
        if (rightButton != null) {
            rightButton.setText(textResId);
        }
    }

    /** The bar's look: the back button on the left. */
    public enum ButtonStyle {
        DEFAULT,
        BACK
    }

    /**
     * Sets the bar's buttons: the back button, and the right button when it has a text
     * (rightTextRes; 0: no right button). buttons and leftRes keep the bar's own back button.
     */
    public void setButtons(int buttons, ButtonStyle style, int leftRes, int rightTextRes) {
        resetButtons();
        if (rightTextRes != 0) {
            setRightButtonText(rightTextRes);
            showRightButton();
        }
    }
}
