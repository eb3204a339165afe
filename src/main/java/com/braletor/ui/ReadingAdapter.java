/*
 * Feeds a list of XWorkFavBook shelf entries to ReadingItemShelfView cells, ordered by last read
 * time, newest first. Download progress is tracked separately in stateMap, keyed by book id, and
 * looked up when each cell is bound. setDatas and getItemById lock on mDatas; getCount, getItem
 * and getPosition do not.
 */
package com.braletor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.api.bb.XWorkFavBook;
import com.braletor.read.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReadingAdapter extends BaseAdapter {

	/**
	 * A synchronized wrapper makes each single put, remove or get atomic; keys are book ids, and
	 * empty ids are refused by putState.
	 */
	private final Map<String,State> stateMap = Collections.synchronizedMap(new LinkedHashMap<String, State>());
	private final List<XWorkFavBook> mDatas;
	private LayoutInflater mInflater;

	public ReadingAdapter(Context context) {
		super();
		mInflater = LayoutInflater.from(context);
		mDatas = new ArrayList<XWorkFavBook>();
	}

	public static class State{
		int downloadedCount;
		int totalCount;
	}

	/**
	 * Returns false and stores nothing for a null or empty id, since TextUtils.isEmpty covers
	 * both.
	 */
	public boolean putState(String bookId, State state){
		if(!TextUtils.isEmpty(bookId)){
			stateMap.put(bookId, state);
			return true;
		}
		return false;
	}

	public State removeState(String bookId){
		if(!TextUtils.isEmpty(bookId)){
			return stateMap.remove(bookId);
		}
		return null;
	}

	/**
	 * Finds an entry through indexOf on a probe with only bookId set, so matching depends on
	 * XWorkFavBook.equals. If nothing matches, the probe itself is returned, so the result is null
	 * only for an empty id.
	 */
	public XWorkFavBook getItemById(String bookId){
		if(TextUtils.isEmpty(bookId)){
			return null;
		}

		int pos;
		XWorkFavBook key = new XWorkFavBook();
		key.setBookId(bookId);

		synchronized (mDatas) {
			pos = mDatas.indexOf(key);
			if(pos >=0 ){
				key = mDatas.get(pos);
			}
		}			

		return key;
	}

	public void setDatas(List<XWorkFavBook> datas){
		synchronized (mDatas) {
			mDatas.clear();
			List<XWorkFavBook>temp = new ArrayList<XWorkFavBook>();
			temp.add(null);
			mDatas.removeAll(temp);

			mDatas.addAll(datas);
			notifyDataSetChanged();
			// Sorting happens in place while the lock is held; listeners are notified both before
			// the sort and after it.
			sortData(mDatas);
		}
		notifyDataSetChanged();
	}

	private void sortData(List<XWorkFavBook> datas) {
		try {			
			// Puts null entries last, then orders by lastReadTime descending: times 300 and 100
			// give 300 first. Any exception thrown by the sort is swallowed.
			Collections.sort(datas, new Comparator<XWorkFavBook>() {
				@Override
				public int compare(XWorkFavBook o1, XWorkFavBook o2) {
					if (o1 == null && o2 != null) {
						return 1;
					}
					if (o1 != null && o2 == null) {
						return -1;
					}
					if (o1 == null && o2 == null) {
						return 0;
					}
					if (o1.getLastReadTime() > o2.getLastReadTime()) {
						return -1;
					} else if (o1.getLastReadTime() == o2.getLastReadTime()) {
						return 0;
					} else {
						return 1;
					}
				}
			});
		} catch (Exception e) {

		}
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public XWorkFavBook getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids do not follow a book when sorting moves it.
		return position;
	}

	public int getPosition(XWorkFavBook shelfItem) {
		// Returns -1 when the item is absent.
		return mDatas.indexOf(shelfItem);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReadingItemShelfView itemView;
		if (convertView == null) {
			itemView = (ReadingItemShelfView)mInflater.inflate(R.layout.ft_shelft_item_layout, null);
		} else {
			itemView = (ReadingItemShelfView) convertView;
		}

		// Lays the cells out as three columns.
		itemView.setViewWidthWeight(position, 3);
		XWorkFavBook item = getItem(position);
		// Only non-null items are bound; a missing stateMap entry passes null, which hides the
		// download tip.
		if (item != null) {			
			itemView.setData(item, stateMap.get(item.getBookId()));
			itemView.setVisibility(View.VISIBLE);
		}
		return itemView;
	}
}
