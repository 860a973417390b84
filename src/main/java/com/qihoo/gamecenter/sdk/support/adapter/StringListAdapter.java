/*
 * Adapts a list of strings for a list widget: each row is a single-line TextView built in code,
 * recycled views are reused, and each row shows the string at its position, or nothing when the
 * position is out of range.
 */
package com.qihoo.gamecenter.sdk.support.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;

import java.util.List;

public class StringListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Raw list; getItemText casts each element to String, so a non-String element throws
	 * ClassCastException when its row is shown.
	 */
	private List items;
	
	public StringListAdapter(Context context, List items){
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getItemText(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns null for a null list or an out-of-range index instead of throwing; for example, with
	 * three items both position 3 and position -1 give null.
	 */
	public String getItemText(int position){
		if (items == null){
			return null;
		}
		
		int size = items.size();
		if (size <= 0 || position < 0 || position >= size){
			return null;
		}else{
			return (String)items.get(position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null){
			view = createItemView();
		}
		
		// The cast relies on every recycled view having come from createItemView.
		TextView tv = (TextView)view;
		tv.setText( getItemText(position) );
		return tv;
	}
	
	private View createItemView(){
        TextView tv = new TextView(context);
        tv.setLayoutParams(new AbsListView.LayoutParams(
        		AbsListView.LayoutParams.MATCH_PARENT, NetworkUtils.dpToPx(context, 43.0f) ));
        tv.setSingleLine(true);
        tv.setTextColor(0xFF333333);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NetworkUtils.scaleTextSize(context, 13.7f));
        tv.setPadding(NetworkUtils.dpToPx(context, 15.0f), 0, NetworkUtils.dpToPx(context, 15.0f), 0);
        tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return tv;
	}

}
