package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * The detail row under a notice (NoticeItemAdapter's child): the feature's description and the
 * button of its action.
 */
public class NoticeGridItemChild extends LinearLayout {
    private final TextView featureDescriptionText;
    private final TextView actionButton;

    public NoticeGridItemChild(Context context) {
        super(context);
        setOrientation(VERTICAL);
        View view = LayoutInflater.from(context).inflate(R.layout.notice_grid_item_child, this);
        featureDescriptionText = view.findViewById(R.id.NoticeItemFeatureDescription);
        actionButton = view.findViewById(R.id.NoticeItemAction);
    }

    public void setFeatureDescription(String text) {
        featureDescriptionText.setText(text);
    }

    public void setActionName(String text) {
        actionButton.setText(text);
    }

    public void setActionVisible(boolean visible) {
        actionButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /** A click on the action button reaches the listener with this row, which carries the notice's position as its tag. */
    public void setActionOnclickListener(OnClickListener listener) {
        actionButton.setOnClickListener(v -> listener.onClick(this));
    }
}
