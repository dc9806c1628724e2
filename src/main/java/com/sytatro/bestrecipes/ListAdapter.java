/*
 * Keeps the rows as one JSONArray that is replaced, appended to or rebuilt, with
 * notifyDataSetChanged after every change. getView chooses a row type for each position and hands
 * creating and filling the view to the four abstract hooks, so subclasses only build and bind each
 * kind of row.
 */
package com.sytatro.bestrecipes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter over a JSONArray. A non-empty list gets one more row after its items; that row and
 * items carrying "adObj" are ad rows, the others content rows.
 */
public abstract class ListAdapter extends BaseAdapter {
	protected static final int TYPE_CONTENT = 0;
	protected static final int TYPE_AD = 1;

	protected Context ctx;
	protected LayoutInflater inflater;
	protected JSONArray contentList;

	public ListAdapter(Context ctx) {
		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
		contentList = new JSONArray();
		clear();
	}

	public void clear() {
		contentList = new JSONArray();
		notifyDataSetChanged();
	}

	public JSONArray getContentList() {
		return contentList;
	}

	public void setItems(JSONArray items) {
		// The adapter keeps the caller's array itself, so a later addItems appends into that same
		// array.
		contentList = items;
		notifyDataSetChanged();
	}

	public void addItems(JSONArray items) {
		for (int i = 0; i < items.length(); i++) {
			contentList.put(items.opt(i));
		}
		notifyDataSetChanged();
	}

	/**
	 * Builds a new array with the item first and the old entries copied after it, so an array
	 * given to setItems is no longer the one shown.
	 */
	public void prependItem(JSONObject item) {
		JSONArray list = new JSONArray();
		list.put(item);
		for (int i = 0; i < contentList.length(); i++) {
			list.put(contentList.opt(i));
		}
		contentList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Example: three items give a count of 4. Position 3 lies past the array, so getItem
		// returns null and the row becomes an ad row. An empty list shows no rows at all, not even
		// that one.
		return contentList.length() > 0 ? contentList.length() + 1 : 0;
	}

	@Override
	public JSONObject getItem(int position) {
		// Null for the trailing position and for any entry that is not a JSON object.
		return contentList.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		JSONObject item = getItem(position);
		// Only objects without "adObj" are content rows; the extra last row and any null entry
		// take TYPE_AD.
		return (item == null || item.has("adObj")) ? TYPE_AD : TYPE_CONTENT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// A recycled view is reused as is. With two view types, ListView hands back only a view of
		// the same type, so the fill step can rely on its layout.
		if (convertView == null) {
			convertView = getViewByType(type, null);
		}
		return fillViewByType(type, position, convertView, getItem(position));
	}

	/** A new row view of the type, or null for a type this adapter does not know. */
	protected View getViewByType(int type, View convertView) {
		switch (type) {
		case TYPE_CONTENT:
			return getContentView();
		case TYPE_AD:
			return getADView();
		default:
			return null;
		}
	}

	protected View fillViewByType(int type, int position, View convertView, JSONObject json) {
		switch (type) {
		case TYPE_CONTENT:
			return fillContentView(position, convertView, json);
		case TYPE_AD:
			return fillADView(position, convertView, json);
		default:
			return convertView;
		}
	}

	protected abstract View getContentView();

	protected abstract View fillContentView(int position, View convertView, JSONObject json);

	protected abstract View getADView();

	protected abstract View fillADView(int position, View convertView, JSONObject json);
}
