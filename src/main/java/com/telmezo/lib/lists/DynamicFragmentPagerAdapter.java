/*
 * Pager adapter over a growable list of fragments: add appends one and notifies the pager, while
 * getItem and getCount read straight from that list, so each page's position is the order in which
 * it was added.
 */
package com.telmezo.lib.lists;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class DynamicFragmentPagerAdapter<F extends Fragment> extends FragmentPagerAdapter {
	
	private final List<F> _fragments;
	
	
	public DynamicFragmentPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
		
		_fragments = new ArrayList<F>(5);
	}

	
	public void add(F fragment) {
		_fragments.add(fragment);
		
		notifyDataSetChanged();
	}
	
	@Override
	public F getItem(int position) {
		return _fragments.get(position);
	}

	@Override
	public int getCount() {
		return _fragments.size();
	}
}
