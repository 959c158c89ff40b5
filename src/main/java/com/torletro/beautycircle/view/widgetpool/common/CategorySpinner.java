/*
 * A FrameLayout that wraps a dropdown spinner: it inflates the spinner layout and forwards a tap
 * anywhere on it to the spinner. It passes the chosen string to an ItemClickListener, leaving out
 * the selection the spinner reports on its own when the adapter is set. setItems must be called
 * before any item can be reported, and each call replaces the adapter and the selection listener.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import com.torletro.beautycircle.R;
import com.pf.common.utility.DisplayUtils;

import java.lang.reflect.Field;

public class CategorySpinner extends FrameLayout {
    public interface ItemClickListener {
        void onItemClick(String value);
    }

    /**
     * Kept from init so that setItems can build the adapter later.
     */
    private Context context;
    private SpinnerWithListener spinner;
    private ItemClickListener itemClickListener;

    /**
     * Counts onItemSelected calls since the last setItems, so the first call can be ignored.
     */
    private int selectCount = 0;

    public CategorySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CategorySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void init(Context context) {
        this.context = context;
        // Inflated without a parent and then added as this layout's only child; the click listener
        // makes the whole area open the dropdown.
        View view = LayoutInflater.from(context).inflate(R.layout.category_spinner, null);
        view.setOnClickListener(clickListener);
        spinner = view.findViewById(R.id.spinner);

        addView(view);
    }

    /**
     * Reads the spinner's private popup through reflection. When there are more than five items it
     * caps the height at six rows of the t32dp dimension, so 8 items give a height of 6 × t32dp
     * and the rest scroll. Five or fewer items wrap their content. If the field is missing or the
     * popup is not a ListPopupWindow, the exception is only printed and the default height stays.
     */
    private void adjustPopupHeight(int itemCount) {
        try {
            Field fieldPopup = Spinner.class.getDeclaredField("mPopup");
            fieldPopup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) fieldPopup.get(spinner);
            int height = DisplayUtils.getDimensionPixelSize(R.dimen.t32dp);
            popupWindow.setHeight(itemCount > 5 ? height*6 : ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void setItems(String[] items) {
        // The popup height is set from the count before the new adapter is attached.
        adjustPopupHeight(items.length);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.layout_category_spinner, items);
        // Reset before setAdapter because attaching an adapter makes the spinner report a
        // selection of its own, and that first report must be skipped.
        selectCount = 0;
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectCount++;
                // From the second call on, the string at that position in this call's items array
                // goes to the listener; the array is the one captured here, not any later one.
                if (selectCount > 1 && itemClickListener != null) {
                    itemClickListener.onItemClick(items[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinner.addDismissCallback(new SpinnerWithListener.DismissCallback() {
            @Override
            public void onDismissed() {
                // Clears the view's selected state when the popup closes, so a style that depends
                // on state_selected returns to normal.
                spinner.setSelected(false);
            }
        });
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the spinner's dropdown just as a tap on the spinner itself would.
            spinner.performClick();
        }
    };
}
