/*
 * Compound view for one notice entry: it inflates notice_grid_item into itself and exposes setters
 * for the date, version and feature texts, the new icon, and an up or down arrow. Both
 * constructors run initViews, so the child views exist before any setter is called.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class NoticeGridItem extends RelativeLayout {
    private TextView dateText;
    private TextView versionText;
    private TextView featureText;
    private ImageView arrowUpView;
    private ImageView arrowDownView;
    private View newIconView;

    protected final Context context;

    public NoticeGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.initViews();
    }

    public NoticeGridItem(Context context) {
        super(context);
        this.context = context;
        this.initViews();
    }

    protected void initViews() {
        // requireNonNull throws at once if the inflater service is missing. Inflating with this as
        // the root attaches the layout's children to this RelativeLayout, so the lookups below
        // search them.
        LayoutInflater inflater = (LayoutInflater)Objects.requireNonNull(this.context.getSystemService("layout_inflater"));
        View view = inflater.inflate(R.layout.notice_grid_item, this);
        this.newIconView = view.findViewById(R.id.NoticeItemNewIcon);
        this.arrowUpView = view.findViewById(R.id.NoticeItemArrowUp);
        this.arrowDownView = view.findViewById(R.id.NoticeItemArrowDown);
        this.dateText = view.findViewById(R.id.NoticeItemDate);
        this.versionText = view.findViewById(R.id.NoticeItemVersion);
        this.featureText = view.findViewById(R.id.NoticeItemFeature);
    }

    /**
     * The two arrows are exclusive: each show method makes one visible and sets the other to GONE.
     */
    public void showArrowUp() {
        this.arrowUpView.setVisibility(VISIBLE);
        this.arrowDownView.setVisibility(GONE);
    }

    public void showArrowDown() {
        this.arrowUpView.setVisibility(GONE);
        this.arrowDownView.setVisibility(VISIBLE);
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public void setNewIconVisibility(int visibility) {
        this.newIconView.setVisibility(visibility);
    }

    public void setDate(String text) {
        this.dateText.setText(text);
    }

    public void setVersion(String text) {
        this.versionText.setText(text);
    }

    public void setFeature(String text) {
        this.featureText.setText(text);
    }
}
