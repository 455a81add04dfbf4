/*
 * Wraps a ListView, found by the id mainBody once the layout is inflated, and lets an ISortedTable
 * header supply the comparator for its rows. The ListView reference is set only in
 * onFinishInflate, so setAdapter, getAdapter and setHeader can be called only after inflation
 * finishes.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;

import java.util.Comparator;

public class SortedTable<T> extends LinearLayout {
	public static interface ISortedTable<T> {
		Comparator<? super T> getHeader();
		void setAdapter(Adapter adapter);
	}
	
	ISortedTable<T> header = null;
	ListView listview;
	MainHallActivity.Adapter adapter;
	
	public SortedTable(Context context) {
		super(context, null);	
	}
	public SortedTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Hands the list's current adapter to the header, so set the adapter before the header or the
	 * header receives null.
	 */
	public void setHeader(ISortedTable<T> h)
	{
		header  = h;
		header.setAdapter(getAdapter());
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listview = (ListView)findViewById(R.id.mainBody);
		
	}
	
	public void setAdapter(ListAdapter adapter) 
	{
		listview.setAdapter(adapter);
	}

	public ListAdapter getAdapter()
	{
		return listview.getAdapter();
	}

	public ListView getListView()
	{
		return listview;
	}
	
	/**
	 * Returns null when no header has been set.
	 */
	public Comparator<? super T> getComparator()
	{
		return header == null ? null : header.getHeader();
	}

}
