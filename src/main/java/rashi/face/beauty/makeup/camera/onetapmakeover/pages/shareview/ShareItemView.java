/*
 * Builds one share row by inflating view_item_share into itself. ShareAdapter2 then looks up the
 * row's icon, label and divider by id, and both constructors run the same inflation.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.shareview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class ShareItemView extends RelativeLayout {
    protected final Context context;

    public ShareItemView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ShareItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    protected void initView() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly to it.
        Objects.requireNonNull(inflater).inflate(R.layout.view_item_share, this);
    }
}
