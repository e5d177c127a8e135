/*
 * Renders each chat comment as a row holding its text in a colored box, aligned left or right by
 * the comment's left flag.
 */
package com.briveza.truckstop.xmpp;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveza.truckstop.R;

/**
 * Chat list: incoming comments (left) sit at the left, the own ones at the right, each on its own
 * background.
 */
public class DiscussArrayAdapter extends ArrayAdapter<OneComment> {

	public DiscussArrayAdapter(Context context, int layoutId) {
		super(context, layoutId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused when one is given, and a new one is inflated only otherwise, so
		// every property below must be set on both paths.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.listitem_discuss, parent, false);
		}
		OneComment comment = getItem(position);
		TextView text = (TextView) row.findViewById(R.id.comment);
		text.setText(comment.comment);
		// Color and gravity are set for both cases, because a reused row still carries the
		// previous comment's look.
		text.setBackgroundColor(comment.left ? 0xFFE0E0E0 : 0xFFB8E0F8);
		((LinearLayout) row).setGravity(comment.left ? Gravity.LEFT : Gravity.RIGHT);
		return row;
	}
}
