/*
 * Shows a dialog whose title, message, up to three buttons, optional input field and optional
 * spinner all come from a Builder, which copies its settings into the final fields on build.
 * setupViews first hides every button slot and then shows only the slots that have a non-null
 * ButtonConfig. Each shown slot gets its text and color, and enabled slots get a click handler
 * that dismisses the dialog before calling the configured listener. Once the dialog is set up,
 * getInputText and getSelectedSpinnerPosition read back what the user entered or chose.
 */
package daltarex.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import daltarex.DaltaRex;
import daltarex.R;

/**
 * Index i of textViewIds, buttonIds and separatorIds belongs to the same button slot, so the three
 * arrays must stay in the same order and have the same length.
 */
public class SimpleMessageDialog extends BaseDialog {
    private static int[] textViewIds;
    private static int[] buttonIds;
    private static int[] separatorIds;
    private final ButtonConfig[] buttons;
    private final SimpleMessageDialog.LayoutType layout;
    private final int extraColor;
    private final String title;
    private final int titleColor;
    private final String message;
    private final int messageColor;
    private final boolean editable;
    private final String inputText;
    private final boolean showSpinner;
    private final List<String> spinnerItems;

    static {
        textViewIds = new int[]{R.id.MessageDialogText1, R.id.MessageDialogText2, R.id.MessageDialogText3};
        buttonIds = new int[]{R.id.MessageDialogButton1, R.id.MessageDialogButton2, R.id.MessageDialogButton3};
        separatorIds = new int[]{R.id.separater_line1, R.id.separater_line2, R.id.separater_line3};
    }

    /**
     * The buttons array is assigned by reference, so a dialog shares its slots with the Builder
     * that built it.
     */
    private SimpleMessageDialog(SimpleMessageDialog.Builder builder) {
        super(builder.context, builder.cancelable);
        buttons = builder.buttons;
        layout = builder.layout;
        extraColor = builder.extraColor;
        title = builder.title;
        titleColor = builder.titleColor;
        message = builder.message;
        messageColor = builder.messageColor;
        editable = builder.editable;
        inputText = builder.inputText;
        showSpinner = builder.showSpinner;
        spinnerItems = builder.spinnerItems;
    }

    @Override
    protected void setupViews(View dialog) {
        super.setupViews(dialog);
        // The container is shown only when the layout has it. The text goes into inputEditText,
        // the field inside that container.
        if (this.editable && this.findViewById(R.id.MessageDialogEditText) != null) {
            this.findViewById(R.id.MessageDialogEditText).setVisibility(View.VISIBLE);
            ((EditText) this.findViewById(R.id.inputEditText)).setText(this.inputText);
        }

        // Every button and separator is hidden first so that slots with a null config stay hidden.
        // For example, if only setSecondButton was called, slot 0 stays GONE and slot 1 becomes
        // visible. The map lets the loop below fetch each view by id without looking it up again.
        SparseArray<View> map = new SparseArray<>();
        for (int id : buttonIds) {
            View buttonView = findViewById(id);
            buttonView.setVisibility(View.GONE);
            map.put(id, buttonView);
        }
        for (int id : separatorIds) {
            View buttonView = findViewById(id);
            buttonView.setVisibility(View.GONE);
            map.put(id, buttonView);
        }
        for (int i = 0; i < this.buttons.length; ++i) {
            // Ties the button count to the fixed number of text and button ids, so index i never
            // runs past the id arrays.
            if (i >= textViewIds.length || i >= buttonIds.length) {
                throw new IllegalArgumentException("Too many buttons !");
            }

            ButtonConfig config = this.buttons[i];
            if (config != null) {
                View vButton = map.get(buttonIds[i]);
                View vSeparater = map.get(separatorIds[i]);
                // A disabled button is still shown, but it is not clickable and gets no listener.
                vButton.setClickable(config.enabled);
                vButton.setVisibility(View.VISIBLE);
                vSeparater.setVisibility(View.VISIBLE);

                if (config.enabled) {
                    vButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog is dismissed before the listener runs. A null listener
                            // just closes the dialog.
                            SimpleMessageDialog.this.dismiss();
                            if (config.listener != null) {
                                config.listener.onClick(view);
                            }

                        }
                    });
                }

                TextView buttonText = (TextView) findViewById(textViewIds[i]);
                buttonText.setText(config.text);
                buttonText.setTextColor(config.color);

                // Title and message are set inside the loop, so they are only applied when at
                // least one slot has a config. Each later pass writes the same values again. If
                // every slot is null, these views keep whatever the layout gives them.
                TextView titleText = (TextView) this.findViewById(R.id.MessageDialogTitleText);
                if (titleText != null) {
                    if (this.title != null) {
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(this.title);
                        titleText.setTextColor(this.titleColor);
                    } else {
                        titleText.setVisibility(View.GONE);
                    }
                }

                TextView messageText = (TextView) this.findViewById(R.id.MessageDialogMessageText);
                if (messageText != null) {
                    // TextUtils.isEmpty treats both null and "" as empty and hides the message.
                    // The title above is hidden only when it is null, so an empty title still
                    // shows.
                    if (!TextUtils.isEmpty(this.message)) {
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setText(this.message);
                        messageText.setTextColor(this.messageColor);
                    } else {
                        messageText.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (this.showSpinner) {
            Spinner spinner = (Spinner) this.findViewById(R.id.spinner);
            if (spinner != null) {
                // The adapter wraps spinnerItems with the library's own row layout. The spinner
                // appears only after setSpinnerItems, and only if the layout has one.
                spinner.setAdapter(new ArrayAdapter<String>(this.getContext(), R.layout.daltarex_view_spinner_list_item, this.spinnerItems));
                spinner.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        // Throws a NullPointerException if the Builder's setLayout was never called, because
        // layout has no default.
        return this.layout.id;
    }

    public String getInputText() {
        // Returns "" when the layout has no input container. Otherwise it returns the field's
        // current text, even when editable was false and the field stayed hidden.
        return this.findViewById(R.id.MessageDialogEditText) != null ? ((EditText) this.findViewById(R.id.inputEditText)).getText().toString() : "";
    }

    public int getSelectedSpinnerPosition() {
        Spinner spinner = (Spinner) this.findViewById(R.id.spinner);
        // Returns -1 when the layout has no spinner or it is not visible, so callers can tell "no
        // choice shown" apart from position 0.
        return spinner != null && spinner.getVisibility() == View.VISIBLE ? spinner.getSelectedItemPosition() : -1;
    }

    /**
     * Maps each dialog style to the layout resource that getLayoutId returns.
     */
    public enum LayoutType {
        LAYOUT_TYPE_VERTICAL_BUTTON(R.layout.daltarex_simple_message_dialog);

        public final int id;

        LayoutType(int id) {
            this.id = id;
        }
    }

    public static class ButtonConfig {
        /**
         * Preset colors loaded from the app's resources in the static block below. Callers can
         * pass them as the color argument.
         */
        public static final int colorTextA;
        public static final int colorTextB;
        public static final int colorTextC;
        public final String text;
        public final int color;
        public final View.OnClickListener listener;
        public final boolean enabled;

        public ButtonConfig(String text, View.OnClickListener listener, boolean enabled, int color) {
            this.text = text;
            this.listener = listener;
            this.enabled = enabled;
            this.color = color;
        }

        static {
            // Runs on first use of ButtonConfig, so DaltaRex's app context must already be
            // available by then.
            Resources res = DaltaRex.getAppContext().getResources();
            colorTextA = res.getColor(R.color.daltarex_text_style_a);
            colorTextB = res.getColor(R.color.daltarex_text_style_l);
            colorTextC = res.getColor(R.color.daltarex_text_style_m);
        }
    }

    public static class Builder {
        /**
         * Holds three slots to match the three id arrays. Only the first two have setters, so the
         * third slot stays null and its button stays hidden.
         */
        private ButtonConfig[] buttons = new ButtonConfig[3];
        private LayoutType layout;
        private final Context context;
        private int extraColor;
        private String title;
        private int titleColor;
        private String message;
        private int messageColor;
        private boolean editable;
        private String inputText;
        private boolean showSpinner;
        private List<String> spinnerItems;
        private boolean cancelable;

        /**
         * cancelable is passed straight to BaseDialog.
         */
        public Builder(Context context, boolean cancelable) {
            this.context = context;
            this.cancelable = cancelable;
        }

        public Builder setLayout(LayoutType layout) {
            this.layout = layout;
            return this;
        }

        public SimpleMessageDialog.Builder setFirstButton(ButtonConfig buttonConfig) {
            this.buttons[0] = buttonConfig;
            return this;
        }

        public SimpleMessageDialog.Builder setSecondButton(ButtonConfig buttonConfig) {
            this.buttons[1] = buttonConfig;
            return this;
        }

        public SimpleMessageDialog.Builder setMessage(String message, int color) {
            this.message = message;
            this.messageColor = color;
            return this;
        }

        /**
         * editable controls whether the input container is shown. message is the text the field
         * starts with.
         */
        public SimpleMessageDialog.Builder setInputText(boolean editable, String message) {
            this.editable = editable;
            this.inputText = message;
            return this;
        }

        public SimpleMessageDialog.Builder setSpinnerItems(List<String> items) {
            // Once called, the spinner is requested, and no Builder method turns it off again.
            this.showSpinner = true;
            this.spinnerItems = items;
            return this;
        }

        public SimpleMessageDialog build() {
            // Each call makes a new dialog, but all of them share this Builder's buttons array.
            return new SimpleMessageDialog(this);
        }
    }
}
