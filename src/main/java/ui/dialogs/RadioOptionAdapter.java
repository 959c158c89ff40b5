/*
 * Lists strings as single-choice radio buttons in a RecyclerView and checks the one at
 * selectedIndex. Binding stores each row's position as the button's tag. A click reads that tag,
 * makes it the selection, rebinds every row and then passes the position to the optional listener.
 */
package ui.dialogs;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class RadioOptionAdapter extends RecyclerView.Adapter<RadioOptionAdapter.RadioViewHolder> implements View.OnClickListener
{
    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<String> items;
    private int selectedIndex;
    private OnItemClickListener itemClickListener;

	 static class RadioViewHolder extends RecyclerView.ViewHolder
	{
		AppCompatRadioButton radioButton;
		
		RadioViewHolder(View itemView)
		{
			super(itemView);
			radioButton = (AppCompatRadioButton) itemView.findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.radio_button);
		}
	}

	/**
	 * An index outside 0 to size-1 leaves every button unchecked until a click. The list is kept
	 * by reference, so changes to it need notify calls.
	 */
	RadioOptionAdapter(List<String> items, int defaultSelectedIndex)
	{
		this.selectedIndex = defaultSelectedIndex;
		this.items = items;
	}

	void setItemClickListener(OnItemClickListener listener)
	{
		this.itemClickListener = listener;
	}

	@Override
	public void onClick(View v)
	{
		// The tag is the Integer set in onBindViewHolder, unboxed here.
		selectedIndex = (int) v.getTag();
		// A full refresh so the previously checked row is rebound unchecked.
		notifyDataSetChanged();
		if (itemClickListener != null)
		{
			itemClickListener.onItemClick(v, selectedIndex);
		}
	}
	
	@Override
	public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		AppCompatRadioButton button = (AppCompatRadioButton) LayoutInflater.from(parent.getContext())
				.inflate(rashi.face.beauty.makeup.camera.onetapmakeover.R.layout.pf_alert_dialog_android_style_radio_button_template, parent, false);
		RadioViewHolder viewHolder = new RadioViewHolder(button);
		// One shared listener serves every row, which is identified by its tag rather than by the
		// holder's position.
		button.setOnClickListener(this);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RadioViewHolder viewHolder, int position)
	{
		viewHolder.radioButton.setChecked(position == selectedIndex);
		viewHolder.radioButton.setText(items.get(position));
		viewHolder.itemView.setTag(Integer.valueOf(position));
	}
	
	@Override
	public int getItemCount()
	{
		return items.size();
	}
}
