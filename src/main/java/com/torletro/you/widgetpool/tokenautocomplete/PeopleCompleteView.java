package com.torletro.you.widgetpool.tokenautocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;

/**
 * The field of people picked to write to: one token per person or chat, showing its name.
 */
public class PeopleCompleteView extends TokenCompleteTextView<SearchPeopleData> {

    public PeopleCompleteView(Context context) {
        super(context);
    }

    public PeopleCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PeopleCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getViewForObject(SearchPeopleData person) {
        TextView token = new TextView(getContext());
        token.setText(person.name);
        token.setTextColor(getResources().getColor(R.color.you_color_normal));
        token.setBackgroundResource(R.drawable.u_bg_people_token);
        return token;
    }

    /**
     * Typed text is a query, never a person of its own.
     */
    @Override
    protected SearchPeopleData defaultObject(String completionText) {
        return null;
    }
}
