package com.midavo.nurav.apksharf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over the list given to setSource: each row is inflated from one layout, tagged with
 * its position as an Integer and handed to bindView.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final int mLayoutId;
	private List<T> mList = new ArrayList<T>();

	/**
	 * The row layout comes from layoutId and is inflated by the context's LayoutInflater.
	 */
	public ArrayAdapter(Context context, int layoutId) {
		mInflater = LayoutInflater.from(context);
		mLayoutId = layoutId;
	}

	public void setSource(List<T> list) {
		// The given list is kept, not copied, so later changes to it show only after another
		// setSource or notifyDataSetChanged.
		mList = list;
		notifyDataSetChanged();
	}

	public T itemForPosition(int position) {
		return mList.get(position);
	}

	public abstract void bindView(View view, T item);

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemForPosition(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever setSource replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(
				mLayoutId, parent, false);
		// The tag is set on every call, so a reused convertView carries its new position.
		view.setTag(position);
		bindView(view, itemForPosition(position));
		return view;
	}
}
