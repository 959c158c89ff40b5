/*
 * Builds a settings row from a builder. The constructor inflates the chosen layout into itself,
 * then shows or hides the title, icon, right-hand value, selected marker, alert dot and switch by
 * looking up fixed child ids. A row runs in one of two modes. With a checked-change listener it
 * shows the switch and tags it with the row, so one shared listener can map a switch back to its
 * row through fromView. Without one it uses the click listener and stores the checked flag as the
 * selected state. Later setters look their child up again and do nothing when the layout lacks it.
 */
package w;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.res.R;

public class PreferenceView extends FrameLayout {

    /**
     * Serves both as the builder's default layout and as the tag key under which the switch stores
     * its owning row, which fromView reads back.
     */
    private static final int layoutResId = R.layout.pf_preference_view;
    /**
     * Kept so setCheckedWithoutListner can put the same listener back after a silent change; null
     * in click mode.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * Views created through this or the next constructor, such as from XML, inflate nothing, so
     * child lookups find null and the setters and getters fall back to doing nothing, false or an
     * empty value.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public PreferenceView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        this(context, attributeSet, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferenceView(final Context context, final AttributeSet attributeSet, final int defStyle, final int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
    }

    /**
     * Inflation attaches the builder's layout directly under this frame, so the child ids looked
     * up below must come from that layout.
     */
    public PreferenceView(final Builder builder) {
        super(builder.context);
        LayoutInflater layoutInflater = (LayoutInflater) builder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(builder.layoutResId, this, true);
        // A row without a title is hidden with GONE, so it takes no space in its parent even
        // though its other parts are still set up.
        if (builder.title != null) {
            setVisibility(VISIBLE);
            TextView titleTextView = (TextView) findViewById(R.id.item_goto_left_text);
            titleTextView.setText(builder.title);
        } else {
            setVisibility(GONE);
        }
        // Zero means no icon; setIconResource is then not called, so the icon view keeps whatever
        // visibility the layout gave it.
        if (builder.iconResId != 0) {
            setIconResource(builder.iconResId);
        }
        if (builder.value != null) {
            setValue(builder.value);
        }
        if (builder.showSelectedImage) {
            View imageView = findViewById(R.id.item_selected_image);
            if (imageView != null) {
                imageView.setVisibility(VISIBLE);
            }
        }
        // Called even when alert is false, so the alert view is forced INVISIBLE rather than left
        // as the layout declared it.
        setAlert(builder.alert);
        this.checkedChangeListener = builder.checkedChangeListener;
        if (this.checkedChangeListener != null) {
            final CompoundButton switchButton = (CompoundButton) findViewById(R.id.item_switch);
            // The checked state is set before the listener is attached, so the initial value does
            // not fire the listener.
            switchButton.setChecked(builder.checked);
            switchButton.setVisibility(VISIBLE);
            // Storing the row on the switch lets one listener serve many rows: inside
            // onCheckedChanged, fromView on the button yields the row that was toggled.
            switchButton.setTag(layoutResId, this);
            switchButton.setOnCheckedChangeListener(this.checkedChangeListener);
            // Clicking anywhere on the row then flips the switch, which fires the checked-change
            // listener just as a direct tap would.
            if (builder.toggleOnClick) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchButton.setChecked(!switchButton.isChecked());
                    }
                });
            }
        } else {
            if (builder.clickListener != null) {
                setOnClickListener(builder.clickListener);
            }
            // Without a switch the checked flag is stored as the view's selected state instead.
            setSelected(builder.checked);
        }
    }

    /**
     * Returns the row stored on a switch by the builder path, or null for any view that carries no
     * such tag.
     */
    public static PreferenceView fromView(View view) {
        Object tag = view.getTag(layoutResId);
        if (tag instanceof PreferenceView) {
            return (PreferenceView) tag;
        }
        return null;
    }

    private void setIconResource(int iconResId) {
        ImageView imageView = (ImageView) findViewById(R.id.item_icon_image);
        if (imageView != null) {
            if (iconResId != 0) {
                imageView.setImageResource(iconResId);
                imageView.setVisibility(VISIBLE);
            } else {
                imageView.setVisibility(GONE);
            }
        }
    }

    public final void setValue(CharSequence value) {
        TextView textView = (TextView) findViewById(R.id.item_goto_right_text);
        if (textView != null) {
            textView.setText(value);
        }
    }

    /**
     * Reads the switch directly, so in click mode, where the checked flag went to the selected
     * state, this reports only the switch's own state, or false if the layout has none.
     */
    public final boolean isChecked() {
        CompoundButton switchButton = (CompoundButton) findViewById(R.id.item_switch);
        if (switchButton != null) {
            return switchButton.isChecked();
        }
        return false;
    }

    public final void setChecked(boolean isChecked) {
        CompoundButton switchButton = (CompoundButton) findViewById(R.id.item_switch);
        if (switchButton != null) {
            switchButton.setChecked(isChecked);
        }
    }

    /**
     * Detaching, setting and reattaching in this order keeps the listener from seeing this change;
     * the listener put back is the one from the builder, replacing any set on the switch
     * elsewhere.
     */
    public final void setCheckedWithoutListner(boolean isChecked) {
        CompoundButton switchButton = (CompoundButton) findViewById(R.id.item_switch);
        if (switchButton != null) {
            switchButton.setOnCheckedChangeListener(null);
            switchButton.setChecked(isChecked);
            switchButton.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    /**
     * Returns an empty string rather than null when the layout has no value view, so callers can
     * use the result without a null check.
     */
    public final CharSequence getValue() {
        TextView textView = (TextView) findViewById(R.id.item_goto_right_text);
        if (textView != null) {
            return textView.getText();
        } else {
            return "";
        }
    }

    /**
     * The string is parsed as HTML before display, so markup such as bold tags becomes styled text
     * instead of appearing literally.
     */
    public void setValueFromHtml(String value) {
        TextView textView = (TextView) findViewById(R.id.item_goto_right_text);
        if (textView != null) {
            textView.setText(Html.fromHtml(value));
        }
    }

    public void setAlert(boolean on) {
        View alertView = findViewById(R.id.item_goto_alert);
        if (alertView != null) {
            // INVISIBLE rather than GONE keeps the alert's space reserved, so neighbouring views
            // do not shift when it toggles.
            alertView.setVisibility(on ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        View disableMask = findViewById(R.id.item_disable_mask);
        if (disableMask != null) {
            disableMask.setVisibility(enabled ? View.GONE : View.VISIBLE );
        }
    }

    /**
     * Collects settings for one row; each setter returns the builder for chaining, and build
     * constructs the row at once from the values held at that moment.
     */
    public static class Builder {
        private final Context context;
        private int layoutResId = PreferenceView.layoutResId;
        private CharSequence title;
        private CharSequence value;
        private boolean checked;
        private boolean showSelectedImage;
        private View.OnClickListener clickListener;
        private CompoundButton.OnCheckedChangeListener checkedChangeListener;
        private int iconResId;
        private boolean alert;
        private boolean toggleOnClick;

        public Builder(final Context context) {
            this.context = context;
        }

        private CharSequence getString(int resourceId) {
            return this.context.getResources().getString(resourceId);
        }

        public Builder showSelectedImage(boolean showSelectedImage) {
            this.showSelectedImage = showSelectedImage;
            return this;
        }

        public Builder alert(boolean alert) {
            this.alert = alert;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The resource id is resolved to a string right away with the builder's context, not when
         * the row is built.
         */
        public Builder title(int resourceId) {
            this.title = getString(resourceId);
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder value(CharSequence value) {
            this.value = value;
            return this;
        }

        public Builder value(int resourceId) {
            this.value = getString(resourceId);
            return this;
        }

        public Builder checked(boolean checked) {
            this.checked = checked;
            return this;
        }

        /**
         * A replacement layout must provide the title text and switch ids it is used with, since
         * those two are cast and used without a null check; other missing children are skipped.
         */
        public Builder layoutResId(final int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder clickListener(final View.OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        public Builder checkedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
            this.checkedChangeListener = listener;
            return this;
        }

        public PreferenceView build() {
            return new PreferenceView(this);
        }
    }
}
