/*
 * Shows trending keywords in a list, each row with the keyword text and the image of its first
 * post.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.view.widgetpool.common.CheckableLinearLayout;

public class TrendingKeywordAdapter extends ArrayAdapter<Post.TopKeyword> {

    protected Activity activity;

    public TrendingKeywordAdapter(Activity activity, int layoutId, int textViewId) {
        super(activity, layoutId, textViewId);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ArrayAdapter creates or reuses the row and writes the item's toString into textViewId;
        // the fields below then overwrite it.
        final View view = super.getView(position, convertView, parent);
        final Post.TopKeyword item = getItem(position);

        final ImageView imageView = (ImageView) view.findViewById(R.id.bc_trending_tag_image);
        final TextView textView = (TextView) view.findViewById(R.id.bc_trending_tag_text);

        // A row is filled only when the keyword and at least one post are present.
        if (item != null && item.tag != null && item.posts != null && item.posts.size() > 0) {
            view.setTag(item.tag);
            imageView.setImageURI(item.posts.get(0).originalUrl);
            textView.setText(item.tag);
        } else {
            // Rows are recycled, so incomplete items clear the tag, image and text; otherwise the
            // previous keyword would still show.
            view.setTag(null);
            imageView.setImageDrawable(null);
            textView.setText("");
        }

        if (view instanceof CheckableLinearLayout) {
            ((CheckableLinearLayout) view).setOnCheckChangeListener(checkListener);
        }

        return view;
    }

    private CheckableLinearLayout.CheckChangeListener checkListener;

}
