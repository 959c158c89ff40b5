/*
 * Fills a single-choice list with circle types fetched from the server, leaving out null entries
 * and those whose gAttr is R_ON or NONE, and pre-checks the entry whose id matches the CategoryId
 * extra. A tap on a row, or on the top bar's right button, finishes with RESULT_OK, returning the
 * chosen type, if any, as its toString() text under the Category extra. CategoryAdapter binds each
 * type's name and image into rows of a layout given by resource ids.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.pf.common.utility.PromisedTask;

/**
 * Lets the user pick a circle category and returns it as the activity result.
 */
public class SelectCategoryActivity extends BaseActivity {
    private CircleType selectedCategory;
    private AbsListView listView;
    private ArrayAdapter<CircleType> adapter;
    /**
     * Starts at -1, meaning nothing is preselected; only positive ids pre-check a row.
     */
    private Long selectedCategoryId = (long) -1;

    public static class CategoryAdapter extends ArrayAdapter<CircleType> {
        private final LayoutInflater inflater;
        private final int itemLayoutId;
        private final int categoryTextId;
        private final int categoryIconId;

        public CategoryAdapter(Context context, int itemLayoutId, int categoryTextId, int categoryIconId) {
            // The base resource is 0 because getView below inflates itemLayoutId itself and never
            // calls the base getView.
            super(context, 0);

            this.itemLayoutId = itemLayoutId;
            this.categoryTextId = categoryTextId;
            this.categoryIconId = categoryIconId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate a new item view only when there is no view to reuse.
            if (convertView == null) {
                final boolean attachToRoot = false;
                // Not attached, because the list adds the returned row itself; the parent is still
                // passed so the row's layout params are resolved against it.
                convertView = inflater.inflate(itemLayoutId, parent, attachToRoot);
            }
            // Skip filling in the view when the item is null.
            final CircleType item = getItem(position);
            final TextView categoryTextView = (TextView) convertView.findViewById(categoryTextId);
            if (null != categoryTextView && null != item) {
                categoryTextView.setText(item.circleTypeName);
            }
            final ImageView categoryIconView = (ImageView) convertView.findViewById(categoryIconId);
            if (null != item) {
                // The icon is only updated for a non-null item, so a reused row given a null item
                // keeps its previous image and text.
                categoryIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                categoryIconView.setImageURI(item.imgUrl);
            }

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the activity content from XML.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_select_category);
        // Gets the parameter from an Intent.
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra also gives -1.
            selectedCategoryId = intent.getLongExtra("CategoryId", -1);
        }
        setTopBarTitle(R.string.bc_edit_circle_category_title);
        // Makes the right button visible; onRightBtnClick below finishes with whatever is selected
        // at that moment.
        getTopBar().showRightButton();
        setupCategoryList();
    }

    private void setupCategoryList() {
        adapter = new CategoryAdapter(this,
                R.layout.bc_view_item_category_list, R.id.sharein_category_text, R.id.sharein_category_icon);
        listView = (AbsListView) findViewById(R.id.bc_category_list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        // Click callback.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The current selected Item.
                CircleType item = adapter.getItem(position);
                if (null != item) {
                    // Returns the clicked category as the result and finishes.
                    selectedCategory = item;
                    selectedCategoryId = item.id;
                    finishWithSelection();
                }
            }
        });

        // Loads all Category from Server.
        CircleType.fetchAllCircleTypes().then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                onSuccess((NetworkCommon.PageResult) result);
            }

            protected void onSuccess(NetworkCommon.PageResult<CircleType> result) {
                // i tracks the adapter position of the last added item, so filtered-out entries do
                // not shift it. With results A (gAttr NONE), B and C (id 7) and selectedCategoryId
                // 7, B lands at 0 and C at 1, so row 1 is checked.
                int i = -1;
                if (null != result && null != result.results && !result.results.isEmpty()) {
                    for (CircleType item : result.results) {
                        if (item != null && !"R_ON".equals(item.gAttr) && !"NONE".equals(item.gAttr)) {
                            adapter.add(item);
                            i++;
                            if (selectedCategoryId != null && selectedCategoryId > 0 && selectedCategoryId.equals(item.id)) {
                                selectedCategory = item;
                                // Checking the row only marks it; the result is still returned
                                // only by a tap or the right button.
                                listView.setItemChecked(i, true);
                            }
                        }
                    }
                }
            }
        });
    }

    private void finishWithSelection() {
        final Intent result = new Intent();
        if (null != selectedCategory) {
            // With no selection the result is still RESULT_OK, just without the Category extra.
            result.putExtra("Category", selectedCategory.toString());
        }
        setResult(RESULT_OK, result);
        super.handleBackPressed();
    }

    @Override
    public void onRightBtnClick(View v) {
        // Finishes with the current selection.
        finishWithSelection();
    }

}
