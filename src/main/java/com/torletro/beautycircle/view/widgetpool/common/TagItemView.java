/*
 * Checkable tag chip showing a name. The factory inflates it from a layout, attaches the click
 * listener and stores the name both as text and as the view tag; activating it switches the name
 * text between white and the default tag color.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;

public class TagItemView extends CheckableLayout {
    /**
     * Factory method for easily creating TagItemView
     */
    public static TagItemView create(final ViewGroup parent,
                                     final String tagName,
                                     final View.OnClickListener listener) {
        // The layout's root must be a TagItemView or this cast fails; attachToRoot is false, so
        // the caller adds the view to the parent itself.
        TagItemView ret = (TagItemView)LayoutInflater.from(parent.getContext()).inflate(R.layout.bc_view_item_post_tag, parent, false);
        ret.setOnClickListener(listener);
        ret.setName(tagName);
        // Using the name as the view tag lets a shared click listener tell which tag was clicked
        // via getTag.
        ret.setTag(tagName);
        return ret;
    }

    public TagItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TagItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

		@Override
		public void setActivated(final boolean selected) {
				super.setActivated(selected);
				final TextView nameView = (TextView)findViewById(R.id.name);
				final int colorId = R.color.bc_tag_default_color;
				// Activated shows white text, otherwise the bc_tag_default_color resource resolved
				// for this context.
				final int textColor = (selected)
						                  ? Color.WHITE
						                  : ContextCompat.getColor(getContext(), colorId);
				nameView.setTextColor(textColor);
		}

		/**
     * Change the tag name.
     */
    public void setName(final String tagName) {
        final TextView nameView = (TextView)findViewById(R.id.name);
        nameView.setText(tagName);
    }

}
