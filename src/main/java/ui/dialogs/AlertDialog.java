/*
 * Builds and shows a configurable alert dialog. Builder, and StyledBuilder with its Android-style
 * layouts and bold buttons, collect settings for the title, message, input, checkbox, radio,
 * spinner, custom view and buttons. create() then picks a window style and applies rotation and
 * cancel behaviour. The private constructor copies the builder's configs into the dialog's own
 * config objects, so builder calls made after create() do not change that dialog's texts, colours
 * or spinner items. onCreate pushes those configs onto views found by id in whichever layout was
 * chosen, skipping views the layout lacks. A button click dismisses first (unless disabled) and
 * then calls its listener; the abstract listener classes read the spinner, input or checkbox value
 * back from the dialog at that moment.
 */
package ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.res.R;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.StatusBar;
import com.pf.common.utility.ViewChain;

import java.util.ArrayList;
import java.util.List;

import w.MaterialSpinner;
import utility.WindowUtil;

public class AlertDialog extends BaseDialog {
    /**
     * Resolved once, when the class is first loaded, through PfCommon.getContext(), so that
     * context must exist before any AlertDialog code runs; every TextConfig starts from
     * defaultTextColor and defaultTextStyle.
     */
    public static final int defaultTextColor = PfCommon.getContext().getResources().getColor(R.color.alert_dialog_text_default_color);
    public static final int highlightTextColor = PfCommon.getContext().getResources().getColor(R.color.alert_dialog_text_highlight_color);
    public static final int messageTextColor = PfCommon.getContext().getResources().getColor(R.color.alert_dialog_message_text_color_android_style);
    public static final TextStyle defaultTextStyle = TextStyle.NORMAL;

    /**
     * Indexed by which + 3: DialogInterface's BUTTON_NEUTRAL (-3), BUTTON_NEGATIVE (-2) and
     * BUTTON_POSITIVE (-1) map to 0, 1 and 2, the same slots both buttons arrays use.
     */
    private static final int[] buttonIds = {
            R.id.alertDialog_buttonNeutral,
            R.id.alertDialog_buttonNegative,
            R.id.alertDialog_buttonPositive
    };

    /**
     * Slot i holds a copy of builder slot i, or null where no button of that kind was configured;
     * onCreate wires only the non-null ones.
     */
    private final ButtonConfig[] buttons = new ButtonConfig[3];
    private final TextConfig titleConfig;
    private final TextConfig messageConfig;
    private final TextConfig checkBoxConfig;
    private final RadioGroupConfig radioConfig;
    private final ItemList listConfig;
    private final boolean dismissOnButtonClick;
    private final TextConfig hintConfig;
    private final TextConfig inputConfig;
    private final View customView;
    private final int customLayout;
    private final boolean lockBody;
    private final int maxLength;
    private final KeyListener keyListener;
    private final InputFilter[] inputFilters;
    /**
     * Null keeps the layout's own single-line setting; only a value from setInputSingleLine
     * overrides it.
     */
    private final Boolean inputSingleLine;
    /**
     * Read only by onTouchEvent; create() sets it through the overriding setter, not the
     * constructor.
     */
    private boolean canceledOnTouchOutside;

    /**
     * Copies configs instead of keeping builder references: TextConfig copies get fresh objects
     * and ItemList a new ArrayList, while CharSequence texts and the radio labels list are shared
     * by reference. Cancel, rotation and window options are not read here; create() applies them.
     */
    private AlertDialog(Builder builder, int style) {
        super(builder.activity, builder.layoutStyle, style);

        titleConfig = new TextConfig(builder.titleConfig);
        messageConfig = new TextConfig(builder.messageConfigBuilder);
        checkBoxConfig = new TextConfig(builder.checkBoxConfig);
        hintConfig = new TextConfig(builder.hintConfig);
        inputConfig = new TextConfig(builder.textConfig);
        radioConfig = new RadioGroupConfig(builder.radioConfig);
        listConfig = new ItemList(builder.items);
        maxLength = builder.maxLength;
        keyListener = builder.keyListener;
        inputFilters = builder.inputFilters;
        inputSingleLine = builder.inputSingleLine;
        customView = builder.customView;
        customLayout = builder.customLayout;
        dismissOnButtonClick = builder.dismissOnButtonClick;
        // builder.buttons also has length 3, so every slot is filled with a copy or null.
        for (int i = 0; i < builder.buttons.length; i++) {
            buttons[i] = (builder.buttons[i] != null) ? new ButtonConfig(builder.buttons[i]) : null;
        }
        lockBody = builder.lockBody;
    }

    private AlertDialog(Builder builder) {
        this(builder, resolveStyle(builder.activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTextViewConfig(R.id.alertDialog_title, titleConfig);
        setTextViewConfig(R.id.alertDialog_text, messageConfig);
        setTextViewConfig(R.id.alertDialog_checkbox_message, checkBoxConfig);

        // setHintConfig runs after setTextViewConfig on the same EditText, so when a hint is set
        // its textColor and textStyle replace those of the prefilled input text.
        setTextViewConfig(R.id.alert_dialog_input_edit_text, inputConfig);
        setHintConfig(R.id.alert_dialog_input_edit_text, hintConfig);
        // The value from setMaxLength is a maximum character count. For example, 20 caps
        // the field at 20 characters, while zero or a negative value leaves the length unlimited.
        setMaxLength(R.id.alert_dialog_input_edit_text, maxLength);
        setKeyListener(R.id.alert_dialog_input_edit_text, keyListener);
        // Runs after setMaxLength; when the builder supplied filters, EditText.setFilters installs
        // that array as a whole, so the length filter from the line before no longer applies.
        setFilters(R.id.alert_dialog_input_edit_text, inputFilters);
        EditText input = (EditText) findViewById(R.id.alert_dialog_input_edit_text);
        if (input != null && inputSingleLine != null) {
            input.setSingleLine(inputSingleLine);
        }

        // radioConfig is never null here, since the constructor always creates one; only a layout
        // with R.id.radio_group gets a configured list.
        createRecyclerView(R.id.radio_group, radioConfig);

        setupSpinner(listConfig);

        // hasButton turns true whenever the button view exists, even if its text is empty (for
        // example only setButtonTextColor was called), so the container can be shown though
        // setTextViewConfig left that button's own visibility alone.
        boolean hasButton = false;
        for (int i = 0; i < buttons.length; ++i) {
            final ButtonConfig button = buttons[i];
            if (button != null) {
                TextView buttonTextView = setTextViewConfig(buttonIds[i], button);
                if (buttonTextView != null) {
                    buttonTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing comes before the listener, so the listener runs on an
                            // already dismissed dialog; with setDismissOnButtonClick(false) only
                            // the listener decides whether the dialog closes.
                            if (dismissOnButtonClick) {
                                dismiss();
                            }
                            if (button.listener != null) {
                                // button.which is the DialogInterface constant, e.g. -1 for the
                                // positive button, not the array slot.
                                button.listener.onClick(AlertDialog.this, button.which);
                            }
                        }
                    });
                    hasButton = true;
                }
            }
        }
        if (hasButton) {
            ViewChain.withDialog(this, R.id.alertDialog_buttonsContainer).setVisibility(View.VISIBLE);
        }

        // A customLayout other than -1 is inflated and takes the place of the customView field, so
        // at most one custom view is added; attachToRoot is false because addView below attaches
        // it with its own params.
        View customView = this.customView;
        if (customLayout != -1) {
            customView = LayoutInflater.from(getContext()).inflate(customLayout, (ViewGroup) getContentView(), false);
        }
        if (customView != null) {
            FrameLayout customContent = (FrameLayout) findViewById(android.R.id.custom);
            if (customContent != null) {
                customContent.addView(customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                ));
            }
        }
    }

    @Override
    public void show() {
        try {
            // Shows only while HangupFilters passes for the activity and the activity is not
            // finishing; otherwise the call does nothing and raises no error.
            if (HangupFilters.forActivity(getActivity()).pass() && !getActivity().isFinishing()) {

                super.show();

                // Runs after super.show(), by which point Dialog.show() has run onCreate and the
                // views exist; the body stops being clickable and the message text gets an
                // accessibility focus event.
                if (lockBody) {
                    this.findViewById(R.id.pf_dialog_body).setClickable(false);
                    this.findViewById(R.id.alertDialog_text).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including one from a view missing in the lockBody steps, is logged
            // and swallowed, so callers never see an exception and the dialog may simply not
            // appear.
            Log.e("AlertDialog", "show error.", t);
        }
    }

    /**
     * Returns the RecyclerView even when left unconfigured, or null when the layout has no such
     * id; a tapped option reports the adapter's position to the listener as which.
     */
    private RecyclerView createRecyclerView(int id, RadioGroupConfig radioConfig) {
        RecyclerView recyclerView = (RecyclerView)findViewById(id);
        if (recyclerView != null && radioConfig != null) {
            LinearLayoutManager radioGroupLayoutManager = new LinearLayoutManager(getContext());
            radioGroupLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            RadioOptionAdapter adapter = new RadioOptionAdapter(radioConfig.labels, radioConfig.selectedIndex);
            if (radioConfig.listener != null) {
                adapter.setItemClickListener(new RadioOptionAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        radioConfig.listener.onClick(AlertDialog.this, position);
                    }
                });
            }
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(radioGroupLayoutManager);
        }
        return recyclerView;
    }

    /**
     * Only non-empty text makes the view visible and styles it; with null or empty text the view
     * keeps its visibility and look from the layout. The typeface is kept and only its style
     * changes, e.g. BOLD passes Typeface.BOLD.
     */
    private TextView setTextViewConfig(int id, TextConfig config) {
        TextView textView = (TextView)findViewById(id);
        if (textView != null && !TextUtils.isEmpty(config.text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(config.text);
            textView.setTextColor(config.textColor);
            textView.setTypeface(textView.getTypeface(), config.textStyle.getStyle());
        }
        return textView;
    }

    /**
     * Same rule as setTextViewConfig but fills the hint; the config's textColor goes to the view's
     * text colour, not a hint colour.
     */
    private TextView setHintConfig(int id, TextConfig config) {
        TextView textView = (TextView)findViewById(id);
        if (textView != null && !TextUtils.isEmpty(config.text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setHint(config.text);
            textView.setTextColor(config.textColor);
            textView.setTypeface(textView.getTypeface(), config.textStyle.getStyle());
        }
        return textView;
    }

    /**
     * Runs only when HangupFilters passes and the spinner id is a Spinner. The adapter reads the
     * dialog's copied item list, so items added to the builder after create() never appear; the
     * closed spinner and the drop-down rows use different item layouts.
     */
    private void setupSpinner(ItemList listConfig) {
        if (HangupFilters.forActivity(getActivity()).pass() && findViewById(R.id.alertDialog_spinner) instanceof Spinner) {
            final MaterialSpinner spinner = (MaterialSpinner)findViewById(R.id.alertDialog_spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.alert_dialog_spinner_item_selected, listConfig.items);
            adapter.setDropDownViewResource(R.layout.alert_dialog_spinner_item);
            spinner.setAdapter(adapter);

            // On LOLLIPOP and newer, setSelected follows whether the drop-down is open; older
            // versions never get the listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                spinner.setSpinnerEventsListener(new MaterialSpinner.SpinnerEventsListener() {
                    @Override
                    public void onSpinnerOpened() {
                        spinner.setSelected(true);
                    }

                    @Override
                    public void onSpinnerClosed() {
                        spinner.setSelected(false);
                    }
                });
            }
        }
    }

    /**
     * Any earlier filters on that view are dropped, since setFilters installs a new array holding
     * only this LengthFilter.
     */
    public void setMaxLength(int viewId, int maxLength) {
        if (maxLength > 0) {
            InputFilter.LengthFilter maxLengthFilter = new InputFilter.LengthFilter(maxLength);
            setFilters(viewId, new InputFilter[]{maxLengthFilter});
        }
    }

    /**
     * A null listener leaves the EditText's current key listener in place; a missing id is
     * ignored.
     */
    public void setKeyListener(int viewId, KeyListener keyListener) {
        EditText editText = (EditText) findViewById(viewId);
        if (editText != null && keyListener != null) {
            editText.setKeyListener(keyListener);
        }
    }

    /**
     * A null array leaves the view's filters unchanged, while an empty array clears them; an id
     * that exists but is not an EditText throws ClassCastException at the cast.
     */
    public void setFilters(int viewId, InputFilter... inputFilters) {
        EditText editText = (EditText) findViewById(viewId);
        if (editText != null && inputFilters != null) {
            editText.setFilters(inputFilters);
        }
    }

    @Override
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Dialog.onTouchEvent receives touches no view in the dialog consumed; with the flag on, a
        // showing dialog cancels on the first ACTION_DOWN and consumes it, and every other case
        // gets the default handling.
        if (this.canceledOnTouchOutside && isShowing() && event.getAction() == MotionEvent.ACTION_DOWN) {
            cancel();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Inherit from this class to implement click listener with spinner item String
     */
    public static abstract class SpinnerClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Requires the dialog to be an AlertDialog whose layout has alertDialog_spinner; the
            // String cast holds because setupSpinner's adapter holds Strings.
            onItemSelected(dialog, which, (String)((Spinner)((AlertDialog)dialog).findViewById(R.id.alertDialog_spinner)).getSelectedItem());
        }

        public abstract void onItemSelected(DialogInterface dialog, int which, String selectedItem);
    }

    /**
     * onClick is final, so subclasses only implement onInput, which gets the input field's text as
     * read at the moment of the click; setInputPositiveButton takes this type.
     */
    public static abstract class InputClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            onInput(dialog, which, ((EditText)((AlertDialog)dialog).findViewById(R.id.alert_dialog_input_edit_text)).getText().toString());
        }

        public abstract void onInput(DialogInterface dialog, int which, String text);
    }

    /**
     * Reads alertDialog_checkbox, a different view from alertDialog_checkbox_message, which
     * setCheckBoxMessage fills.
     */
    public static abstract class CheckBoxClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            onCheckedChanged(dialog, which, ((CheckBox)((AlertDialog)dialog).findViewById(R.id.alertDialog_checkbox)).isChecked());
        }

        public abstract void onCheckedChanged(DialogInterface dialog, int which, boolean isChecked);
    }

    /**
     * Starts from the Android-style layout with bold message text in defaultTextColor instead of
     * the base builder's highlightTextColor. Each use*Style method only replaces the layout id,
     * and all but useSpinnerStyle also reset the title colour, so the last style call wins.
     */
    public static class StyledBuilder extends Builder {
        public StyledBuilder(Activity activity) {
            super(activity);
            setStyle(R.layout.pf_alert_dialog_android_style);
            setMessageColor(defaultTextColor);
            setMessageStyle(TextStyle.BOLD);
            setTitleColor(messageTextColor);
        }

        @Override
        ButtonConfig getButton(int which) {
            ButtonConfig button = buttons[which + 3];
            if (button == null) {
                button = new ButtonConfig();
                button.which = which;
                button.textStyle = TextStyle.BOLD;
                buttons[which + 3] = button;
                if (which == BUTTON_POSITIVE) {
                    button.textColor = highlightTextColor;
                } else {
                    button.textColor = messageTextColor;
                }
            }
            return button;
        }

        /** Back to the layout and title colour the builder starts with. */
        public StyledBuilder useDefaultStyle() {
            setStyle(R.layout.pf_alert_dialog_android_style);
            setTitleColor(messageTextColor);
            return this;
        }

        public StyledBuilder useInputTextStyle() {
            // Only the layout and title colour change; hint, prefilled text and filters come from
            // setInputHint, setTextRes and the input setters.
            setStyle(R.layout.pf_alert_dialog_android_style_input_text);
            setTitleColor(Color.BLACK);
            return this;
        }

        /** The input layout, as {@link #useInputTextStyle()}. */
        public StyledBuilder enableInput() {
            return useInputTextStyle();
        }

        /** A confirmation: message and buttons, no title. */
        public StyledBuilder applyConfirmStyle() {
            return useNoTitleStyle();
        }

        public StyledBuilder useCheckboxStyle() {
            setStyle(R.layout.pf_alert_dialog_android_style_checkbox);
            setTitleColor(Color.BLACK);
            return this;
        }

        public StyledBuilder useSpinnerStyle() {
            // Unlike the other style methods it leaves the title colour as it was; spinner entries
            // come from addItems.
            setStyle(R.layout.pf_alert_dialog_android_style_spinner);
            return this;
        }

        public StyledBuilder useNoTitleStyle() {
            setStyle(R.layout.pf_alert_dialog_android_style_no_title);
            setTitleColor(Color.BLACK);
            return this;
        }

        public StyledBuilder setRadioGroup(List<String> radioOptions, int selectedIndex, DialogInterface.OnClickListener listener) {
            // Also marks the builder as a radio group, so create() picks
            // FullScreenRadioGroupDialogTheme unless full-screen input is enabled.
            setStyle(R.layout.pf_alert_dialog_android_style_radio_group);
            setRadioItems(radioOptions, selectedIndex, listener);
            return this;
        }

        public StyledBuilder setRadioGroupWithConfirm(List<String> radioOptions, int selectedIndex, DialogInterface.OnClickListener listener) {
            // Differs from setRadioGroup only in the layout chosen.
            setStyle(R.layout.pf_alert_dialog_android_style_radio_group_with_confirm);
            setRadioItems(radioOptions, selectedIndex, listener);
            return this;
        }

        public StyledBuilder addItems(List<String> listItems) {
            // Appends to the builder's list, so repeated calls accumulate; a null list throws
            // NullPointerException from addAll.
            items.items.addAll(listItems);
            return this;
        }
    }

    @Deprecated
    public static class Builder {
        /**
         * Slots indexed by which + 3 and filled lazily by getButton; package-private so
         * StyledBuilder's getButton override can reach it.
         */
        final ButtonConfig[] buttons = new ButtonConfig[3];
        /**
         * Only the message starts in highlightTextColor; every other text part starts in
         * defaultTextColor.
         */
        final TextConfig messageConfigBuilder = new TextConfig()
                .setTextColor(highlightTextColor);
        private final TextConfig titleConfig = new TextConfig();
        /**
         * Prefilled text of the input EditText, set through setTextRes.
         */
        private final TextConfig textConfig = new TextConfig();
        private final TextConfig hintConfig = new TextConfig();
        private final TextConfig checkBoxConfig = new TextConfig();
        private final RadioGroupConfig radioConfig = new RadioGroupConfig();
        protected final ItemList items = new ItemList();
        private final Activity activity;
        private boolean canceledOnTouchOutside;
        /**
         * Set only by setRadioItems and read only by create() to choose the window theme.
         */
        private boolean radioGroup;
        private boolean lockBody;
        private boolean dismissOnBodyClick;
        private boolean dismissOnButtonClick = true;
        private boolean fullScreenInput;
        private boolean flatStyle;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean cancelable = true;
        private View customView;
        /**
         * -1 means no custom layout; onCreate tests for exactly this value.
         */
        private int customLayout = -1;
        private int layoutStyle = R.layout.pf_alert_dialog_horizontal_buttons;
        /**
         * Zero by default, so no length filter is added unless setMaxLength gives a positive
         * value.
         */
        private int maxLength;
        /**
         * A Surface.ROTATION_* constant, turned into degrees in create().
         */
        private int rotation;
        private KeyListener keyListener;
        private InputFilter[] inputFilters;
        private Boolean inputSingleLine;

        public Builder(Activity activity) {
            this.activity = Preconditions2.checkNotNull(activity, "activity can't be null");
        }

        public Builder setStyle(int style) {
            this.layoutStyle = style;
            return this;
        }

        /** A layout inflated into the dialog's custom area (android.R.id.custom). */
        public Builder setLayout(int layout) {
            this.customLayout = layout;
            return this;
        }

        private CharSequence getString(int textRes) {
            // Resolved at once with the activity's resources, so the text is fixed when the setter
            // is called.
            return activity.getResources().getString(textRes);
        }

        /**
         * Returns the slot for which, creating it on first use; a new positive button gets
         * highlightTextColor and others keep defaultTextColor. Text and colour setters share the
         * slot, so setPositiveButtonColor takes effect whether called before or after
         * setPositiveButtonText.
         */
        ButtonConfig getButton(int which) {
            ButtonConfig button = buttons[which + 3];
            if (button == null) {
                button = new ButtonConfig();
                button.which = which;
                buttons[which + 3] = button;
                if (which == BUTTON_POSITIVE) {
                    button.textColor = highlightTextColor;
                }
            }
            return button;
        }

        public Builder setButtonTextColor(int which, int textColor) {
            getButton(which).textColor = textColor;
            return this;
        }

        public Builder setButton(int which, int textRes, DialogInterface.OnClickListener listener) {
            return setButtonWithText(which, getString(textRes), listener);
        }

        public Builder setButtonWithText(int which, CharSequence text, DialogInterface.OnClickListener listener) {
            ButtonConfig buttonConfig = getButton(which);
            buttonConfig.text = text;
            buttonConfig.listener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, textRes, listener);
        }

        public Builder setNegativeButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButtonWithText(BUTTON_NEGATIVE, text, listener);
        }

        public Builder setNeutralButton(int textRes, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEUTRAL, textRes, listener);
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, textRes, listener);
        }

        public Builder setPositiveButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButtonWithText(BUTTON_POSITIVE, text, listener);
        }

        public Builder setNegativeButtonColor(int negativeButtonColor) {
            return setButtonTextColor(BUTTON_NEGATIVE, negativeButtonColor);
        }

        public Builder setPositiveButtonColor(int positiveButtonColor) {
            return setButtonTextColor(BUTTON_POSITIVE, positiveButtonColor);
        }

        public Builder setMessage(CharSequence message) {
            messageConfigBuilder.text = message;
            return this;
        }

        /** The message from a string resource, as {@link #setMessageRes(int)}. */
        public Builder setMessage(int messageRes) {
            return setMessageRes(messageRes);
        }

        public Builder setMessageRes(int messageRes) {
            messageConfigBuilder.text = getString(messageRes);
            return this;
        }

        public Builder setMessageColor(int color) {
            messageConfigBuilder.textColor = color;
            return this;
        }

        public Builder setMessageStyle(TextStyle style) {
            messageConfigBuilder.textStyle = style;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            titleConfig.text = title;
            return this;
        }

        public Builder setTitleText(CharSequence title) {
            return setTitle(title);
        }

        public Builder setTitleRes(int titleRes) {
            titleConfig.text = getString(titleRes);
            return this;
        }

        public Builder setTextRes(int textRes) {
            textConfig.text = getString(textRes);
            return this;
        }

        public Builder setTitleColor(int titleColor) {
            titleConfig.textColor = titleColor;
            return this;
        }

        /**
         * True by default; when false, buttons only call their listeners.
         */
        public Builder setDismissOnButtonClick(boolean dismissOnButtonClick) {
            this.dismissOnButtonClick = dismissOnButtonClick;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /** A plain message dialog: the Android-style layout without a title. */
        public Builder simple() {
            return setStyle(R.layout.pf_alert_dialog_android_style_no_title);
        }

        /** Only its buttons close it: neither back nor a touch outside does. */
        public Builder modal() {
            // Leaves dismissOnBodyClick and dismissOnButtonClick as they were, so those can still
            // close the dialog.
            setCanceledOnTouchOutside(false);
            return setCancelable(false);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public Builder setDismissOnBodyClick(boolean dismissOnBodyClick) {
            this.dismissOnBodyClick = dismissOnBodyClick;
            return this;
        }

        public Builder setHint(String hint) {
            hintConfig.text = hint;
            return this;
        }

        public Builder setInputHint(String hint) {
            return setHint(hint);
        }

        public Builder setInputSingleLine(boolean singleLine) {
            this.inputSingleLine = singleLine;
            return this;
        }

        /**
         * Only narrows the listener type; the result is the same as setPositiveButton.
         */
        public Builder setInputPositiveButton(int textRes, InputClickListener listener) {
            return setPositiveButton(textRes, listener);
        }

        public Builder setCheckBoxMessage(String message) {
            checkBoxConfig.text = message;
            return this;
        }

        public Builder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder setKeyListener(KeyListener keyListener) {
            this.keyListener = keyListener;
            return this;
        }

        public Builder setInputFilters(InputFilter... inputFilters) {
            this.inputFilters = inputFilters;
            return this;
        }

        public Builder enableFullScreenInput() {
            // Changes window style and soft-input mode in create(), and takes precedence over the
            // radio-group theme.
            fullScreenInput = true;
            return this;
        }

        public Builder applyFlatStyle() {
            // Used only in create(), where it triggers WindowUtil.showOverLockScreen; it sets no
            // layout or colour.
            flatStyle = true;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setLockBody(boolean lockBody) {
            this.lockBody = lockBody;
            return this;
        }

        Builder setRadioItems(List<String> radioOptions, int selectedIndex, DialogInterface.OnClickListener listener) {
            radioGroup = true;
            radioConfig.labels = radioOptions;
            radioConfig.selectedIndex = selectedIndex;
            radioConfig.listener = listener;
            return this;
        }

        public AlertDialog create() {
            // Whether the activity's window has a translucent status bar decides the full-screen
            // input style and flags.
            boolean translucent = StatusBar.isTranslucent(activity.getWindow());

            AlertDialog dialog;

            if (fullScreenInput) {
                // For example, translucent gives FullScreenInputDialogStyle plus FLAG_FULLSCREEN,
                // while not translucent gives NonFullScreenBaseDialog and a black content
                // background.
                int style = translucent ? R.style.FullScreenInputDialogStyle : R.style.NonFullScreenBaseDialog;
                dialog = new AlertDialog(this, style);

                if (!translucent) {
                    dialog.getContentView().setBackgroundResource(R.color.alert_dialog_black_background);
                }
                Window window = dialog.getWindow();
                if (window != null) {
                    if (translucent) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    // ADJUST_RESIZE lets the window shrink for the keyboard, and
                    // STATE_ALWAYS_VISIBLE asks for the keyboard when the window gains focus.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            } else if (radioGroup) {
                dialog = new AlertDialog(this, R.style.FullScreenRadioGroupDialogTheme);
            } else {
                dialog = new AlertDialog(this);
            }

            if (flatStyle) {
                WindowUtil.showOverLockScreen(dialog);
            }

            // Goes through the override, which only stores the flag for onTouchEvent.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setCancelable(cancelable);
            dialog.setOnDismissListener(dismissListener);

            // The listener sits on the content view, so it fires only for clicks that no clickable
            // child consumed first.
            if (dismissOnBodyClick) {
                final AlertDialog alertDialog = dialog;
                dialog.getContentView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }

            if (dialog.getContentView() != null && dialog.getContentView().findViewById(R.id.pf_dialog_body) != null) {
                View body = dialog.getContentView().findViewById(R.id.pf_dialog_body);
                float angle = 0;
                // ROTATION_90 gives 90 and ROTATION_270 gives 270; any other value, e.g.
                // Surface.ROTATION_180, leaves angle at 0, so the body is not turned.
                switch (rotation) {
                    case Surface.ROTATION_90:
                        angle = 90;
                        break;
                    case Surface.ROTATION_270:
                        angle = 270;
                        break;
                }
                body.setRotation(angle);
            }
            return dialog;
        }

        /**
         * Returns the dialog even when AlertDialog.show() declined to display it or logged an
         * error.
         */
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

    }

    /**
     * Adds the DialogInterface constant reported to the listener, and the listener itself, to the
     * text settings.
     */
    private static final class ButtonConfig extends TextConfig {
        int which;
        DialogInterface.OnClickListener listener;

        ButtonConfig() {
        }

        /**
         * The copy keeps the same listener instance.
         */
        ButtonConfig(ButtonConfig config) {
            super(config);
            this.which = config.which;
            this.listener = config.listener;
        }
    }

    /**
     * Null or empty text means setTextViewConfig and setHintConfig leave the view untouched.
     */
    private static class TextConfig {
        CharSequence text;
        int textColor = defaultTextColor;
        TextStyle textStyle = defaultTextStyle;

        TextConfig() {
        }

        TextConfig(TextConfig config) {
            this.text = config.text;
            this.textColor = config.textColor;
            this.textStyle = config.textStyle;
        }

        TextConfig setTextColor(int value) {
            textColor = value;
            return this;
        }
    }

    private static final class RadioGroupConfig {
        List<String> labels;
        int selectedIndex;
        DialogInterface.OnClickListener listener;

        RadioGroupConfig() {
        }

        /**
         * labels is shared with the source config, not copied.
         */
        RadioGroupConfig(RadioGroupConfig config) {
            selectedIndex = config.selectedIndex;
            listener = config.listener;
            labels = config.labels;
        }
    }

    /**
     * Each constant carries the Typeface style int passed to TextView.setTypeface.
     */
    public enum TextStyle {
        NORMAL(Typeface.NORMAL), BOLD(Typeface.BOLD), ITALIC(Typeface.ITALIC), BOLD_ITALIC(Typeface.BOLD_ITALIC);

        private final int style;

        TextStyle(int style) {
            this.style = style;
        }

        public final int getStyle() {
            return this.style;
        }
    }

    private static final class ItemList {
        List<String> items = new ArrayList<>();

        ItemList() {
        }

        /**
         * Copies the items into this object's own new list, so later additions to the source list
         * are not seen.
         */
        ItemList(ItemList itemList) {
            items.addAll(itemList.items);
        }
    }
}
