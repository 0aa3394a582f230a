/*
 * Binds a list of TrapEntry rows to card views and highlights at most one selected card.
 * setEntries swaps the list and refreshes; getView reuses recycled rows through a RowHolder kept
 * in each row's tag, fills label, count, date and icon, then sets the card color.
 */
package com.zenrotro.speedtrappro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

public class TrapListAdapter extends BaseAdapter {
	private Context context;
	private List<TrapEntry> entries;

	private int normalColor;
	private int selectedColor;
	/**
	 * -1 means no card is selected.
	 */
	private int selectedPosition;

	private class RowHolder {
		CardView card;
		ImageView icon;
		TextView labelView;
		TextView countView;
		TextView dateView;
	}

	public TrapListAdapter(Context context) {
		this.context = context;
		selectedPosition = -1;
		selectedColor = ContextCompat.getColor(context, R.color.itemListSelectionBackground);
		normalColor = ContextCompat.getColor(context, R.color.itemListNotSelectionBackground);
	}

	public void setEntries(List<TrapEntry> entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}

	/**
	 * Does not refresh the list itself; the new highlight appears when rows are next bound, for
	 * example after notifyDataSetChanged.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is not asked for rows before setEntries.
		return entries != null ? entries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return entries != null ? entries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RowHolder holder;

		// Looking up the child views only when a row is inflated avoids repeating the lookups each
		// time a recycled row is rebound.
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.row_layout, parent, false);

			holder = new RowHolder();
			holder.card = (CardView)row.findViewById(R.id.card_view);
			holder.labelView = (TextView)row.findViewById(R.id.rowlabel);
			holder.countView = (TextView)row.findViewById(R.id.rowcount);
			holder.dateView = (TextView)row.findViewById(R.id.rowdate);
			holder.icon = (ImageView)row.findViewById(R.id.rowimage);
			row.setTag(holder);
		} else {
			holder = (RowHolder)row.getTag();
		}

		TrapEntry item = entries.get(position);

		if (item != null) {
			holder.labelView.setText(item.getLabel());
			// Locale.ENGLISH keeps the digits ASCII whatever the device locale.
			String countText = String.format(Locale.ENGLISH, "%d", item.getCount());
			holder.countView.setText(countText);
			holder.dateView.setText(item.getDate());
			holder.icon.setImageResource(item.getIconRes());
		}

		// Both branches set a color because a recycled row may still carry an earlier highlight.
		if (selectedPosition != -1 && selectedPosition == position) {
			holder.card.setCardBackgroundColor(selectedColor);
		} else {
			holder.card.setCardBackgroundColor(normalColor);
		}

		return row;
	}
}
