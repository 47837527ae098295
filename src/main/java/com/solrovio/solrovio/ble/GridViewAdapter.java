/*
 * Feeds a grid of exactly six cells, each showing the same drawable at an image level equal to its
 * position, and marks the cell at selectorPosition with a check icon.
 */
package com.solrovio.solrovio.ble;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solrovio.solrovio.R;

public class GridViewAdapter extends BaseAdapter {

	private Context mContext;
	private int selectorPosition = 0;

	public GridViewAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return 6;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Ignores convertView and inflates a new cell on every call, so no state carries over
		// between positions.
		View view = View.inflate(mContext, R.layout.gridview_layout, null);

		ImageView level_img = view.findViewById(R.id.flame_level);
		ImageView check_img = view.findViewById(R.id.flame_check);
		level_img.setImageResource(R.drawable.flame_level_images);
		level_img.setImageLevel(position);

		if (selectorPosition == position) {
			check_img.setVisibility(View.VISIBLE);
			check_img.setImageResource(R.drawable.ic_action_check);
		} else {
			check_img.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	public void changeState(int pos) {
		// Stores the choice and redraws every cell to move the check mark; position 0 is checked
		// until the first call.
		selectorPosition = pos;
		notifyDataSetChanged();
	}
}
