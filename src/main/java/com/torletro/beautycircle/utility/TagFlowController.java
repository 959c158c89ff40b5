/*
 * Keeps a list of tag strings in step with one TagItemView per tag inside a FlowLayout whose
 * parent must be a ScrollView. Tapping a tag toggles it as the single selection and then notifies
 * the click listener. Any touch on the scroll view clears the selection. Adding and removing tags
 * update both the list and the layout, limit the scroll view to four rows, and fire the change
 * listener. The list is the caller's own object, held and returned by reference, so changes made
 * to it from outside are not reflected in the layout.
 */
package com.torletro.beautycircle.utility;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.torletro.beautycircle.view.widgetpool.common.TagItemView;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class TagFlowController {
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Selection runs first, so the outer listener sees the updated selection.
            selectTag(v);
            if (tagClickListener != null)
                tagClickListener.onTagClick(v);
        }
    };

    private View selectedView;
    private FlowLayout flowLayout;
    private ScrollView scrollView;
    private ArrayList<String> tags = new ArrayList<String>();
    private int maxTags;
    private int maxHeight;
    private OnTagClickListener tagClickListener;
    private OnTagsChangedListener changeListener;

    public TagFlowController(int maxTags, ArrayList<String> tags, FlowLayout flowLayout) {
        this.maxTags = maxTags;
        this.tags = tags;
        this.flowLayout = flowLayout;
        // The cast requires the FlowLayout's direct parent to be a ScrollView.
        this.scrollView =(ScrollView) flowLayout.getParent();

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearSelection();
                // Returning false leaves the touch to the scroll view, so scrolling still works
                // while the selection is cleared.
                return false;
            }
        });

        for (String tag : tags) {
            View view = TagItemView.create(flowLayout, tag, itemClickListener);
            flowLayout.addView(view);
        }
    }

    public void setListeners(OnTagClickListener tagClickListener, OnTagsChangedListener changeListener) {
        this.tagClickListener = tagClickListener;
        this.changeListener = changeListener;
    }

    private void resizeScrollView() {
        // Posted so that measured sizes reflect the layout after the latest add or remove.
        flowLayout.post(new Runnable() {
            @Override
            public void run() {
                if(flowLayout.getChildCount() == 0)
                    return;

                // maxHeight is set once from the first child: a 40 px tag gives 160 px. If that
                // child measures 0, the value stays 0 and is computed again on the next call.
                if(maxHeight == 0){
                    View view = flowLayout.getChildAt(0);
                    int rowCount = 4;
                    maxHeight = view.getMeasuredHeight() * rowCount;
                }

                int height = flowLayout.getMeasuredHeight();
                ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
                // At or above the limit, the scroll view is fixed to maxHeight and scrolled to the
                // bottom so the newest tag is visible. Below it, the view wraps its content.
                if (height >= maxHeight) {
                    lp.height = maxHeight;
                    scrollView.setLayoutParams(lp);
                    scrollView.invalidate();
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                } else {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    scrollView.setLayoutParams(lp);
                    scrollView.invalidate();
                }
            }
        });
    }

    public void addTags(String inputText) {
        // maxTags is checked before splitting and again for each part: with max 5, 4
        // existing tags and "#a#b#c", only "a" is added.
        if (TextUtils.isEmpty(inputText) || tags.size() >= maxTags) return;

        // Splitting "#a#b" yields "", "a" and "b". Blank parts are skipped, and kept parts are
        // stored untrimmed.
        String[] newTags = inputText.split("#");
        for (String text : newTags) {
            if (text.trim().length() > 0 && tags.size() < maxTags) {
                tags.add(text);

                View view = TagItemView.create(flowLayout, text, itemClickListener);
                flowLayout.addView(view);

                resizeScrollView();
            }
        }
        // Fires once for every call that passes the first check, even when every part was blank.
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    private void removeTag(View view) {
        // Removes the first list entry equal to the view's tag object. The view is removed and the
        // listener called only when such an entry existed.
        if (tags.remove(view.getTag())) {
            flowLayout.removeView(view);
            resizeScrollView();
            if (changeListener != null) {
                changeListener.onChanged();
            }
        }
    }

    private void selectTag(View view) {
        // Tapping the selected tag again deselects it.
        if (view == selectedView) {
            clearSelection();
            return;
        }

        if (selectedView != null) {
            selectedView.setActivated(false);
        }

        view.setActivated(true);
        selectedView = view;
    }

    public void clearSelection() {
        if (selectedView != null) {
            selectedView.setActivated(false);
        }
        selectedView = null;
    }

    public int getTagCount() {
        return tags.size();
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void removeSelectedTag() {
        if (selectedView == null) {
            // The first call with nothing selected selects the last tag, and a second call removes
            // it. With no children the lookup returns null, which matches the null selection, so
            // the call only clears.
            selectTag(flowLayout.getChildAt(flowLayout.getChildCount() - 1));
        } else {
            removeTag(selectedView);
            clearSelection();
        }
    }

    public interface OnTagsChangedListener {
        void onChanged();
    }

    public interface OnTagClickListener {
        void onTagClick(View v);
    }
}
