/*
 * Wraps one list row for an adapter's getView: it reuses the recycled view or inflates the layout,
 * then looks up children by id with a typed cast.
 */
package com.oblania.app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/** A list row: the recycled view, or a new one from the layout, and its views by id. */
public class ViewHolder {
	public View convertView;

	public static ViewHolder getVH(View convertView, Context context, int layoutId) {
		ViewHolder vh = new ViewHolder();
		vh.convertView = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layoutId, null);
		return vh;
	}

	public <T extends View> T getView(int id, Class<T> type) {
		// type.cast throws ClassCastException when the view has another class; an id that isn't
		// found gives null, which cast passes through.
		return type.cast(convertView.findViewById(id));
	}
}
