/*
 * Holds the items of an Android list in an ArrayList, re-sorts them with the optional comparator
 * after each add, and calls notifyDataSetChanged after every change that takes effect. A separate
 * set marks items as dismissed without taking them out of the list. getView inflates a row only
 * when no recycled view is given, and tags each row with a cache of its child views and its
 * current position. _getViewElementById and _getItemByView read those tags back. Subclasses supply
 * the layout, the binding and the id of each item.
 */
package com.telmezo.lib.lists;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telmezo.lib.R;
import com.telmezo.lib.api.resources.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.slf4j.LoggerFactory;

/**
 * Lookups, removal and the dismissed set all match items by equals and hashCode, not by identity.
 */
public abstract class ListViewAdapter<T> extends BaseAdapter {

	/**
	 * Called after the swap with the items in their old order: firstItem was at position1 and now
	 * sits at position2.
	 */
	public interface OnSwapListener<T> {
		void onSwap(T firstItem, T secondItem);
	}

	protected ArrayList<T> _data;
	protected Comparator<T> _comparator;
	private OnSwapListener _onSwapListener;
	
	/**
	 * Dismissed items stay in _data and are still counted by getCount; only clear, undoDismissAll
	 * and remove unmark them.
	 */
	private HashSet<T> _dismissedData;
	
	public ListViewAdapter() {
		this(null);
	}
	
	public ListViewAdapter(Comparator<T> comparator) {
		_data = new ArrayList<T>(25);
		_comparator = comparator;
		_dismissedData = new HashSet<T>();
	}
		
	public void setOnSwapListener(OnSwapListener<T> listener) {
		_onSwapListener = listener;
	}
	
	/**
	 * Without a comparator the items keep their arrival order; with one, the whole list is
	 * re-sorted, not just the new items.
	 */
	public void add(Collection<T> items) {
		_data.addAll(items);
		
		if (_comparator != null) {
			Collections.sort(_data, _comparator);
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * When a comparator is set, the sort decides where the item ends up, so position only has to
	 * fall within 0..size.
	 */
	public void add(int position, T item) {
        _data.add(position, item);
        
		if (_comparator != null) {
			Collections.sort(_data, _comparator);
		}
		
		notifyDataSetChanged();
    }
	
	/**
	 * Removes the first equal item and its dismissed mark; an absent item causes no redraw.
	 */
	public void remove(T item) {
		if (_data.contains(item)) {
			_data.remove(item);
			_dismissedData.remove(item);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Because the match uses equals, the new instance takes the old one's slot; a Model first
	 * takes over the old one's metadata. The list is not re-sorted.
	 */
	public void update(T item) {
		int pos = _data.indexOf(item);
		if (pos >= 0) {
			
			// Merge old and new data
			if (item instanceof Model) {
				Model oldData = (Model)_data.get(pos);
				((Model)item).mergeMetadata(oldData);
			}
			
			_data.set(pos, item);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Items not already present are skipped, not added, and a single redraw covers the whole
	 * batch.
	 */
	public void update(Collection<T> items) {
		for (T item : items) {
			int pos = _data.indexOf(item);
			if (pos >= 0) {
				
				// Merge old and new data
				if (item instanceof Model) {
					Model oldData = (Model)_data.get(pos);
					((Model)item).mergeMetadata(oldData);
				}
				
				_data.set(pos, item);
			}
		}
		
		notifyDataSetChanged();
	}
	
	public void clear() {
		_data.clear();
		_dismissedData.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Example: swap(0, 2) on [a, b, c] gives [c, b, a] and calls onSwap(a, c). A position out of
	 * range returns without redrawing or calling the listener.
	 */
	public void swap(int position1, int position2) {
		if (position1 < 0 || position1 >= _data.size()) {
			return;
		}
		
		if (position2 < 0 || position2 >= _data.size()) {
			return;
		}
		
		T element1 = _data.get(position1);
		T element2 = _data.get(position2);
		
		_data.set(position1, element2);
		_data.set(position2, element1);
		
		notifyDataSetChanged();
		
		if (_onSwapListener != null) {
			try {
				_onSwapListener.onSwap(element1, element2);
			} catch(Exception e) {
				// The exception is only logged, so the swap stays in place.
				LoggerFactory.getLogger(ListViewAdapter.class).error("Exception while notifying OnSwapListener. Message: " + e.getMessage(), e);
			}
		}
	}

	public boolean isDismissed(T item) {
		return _dismissedData.contains(item);
	}
	
	/**
	 * False when the position is out of range, because getItem then gives null, or when the item
	 * is already dismissed.
	 */
	public boolean canDismiss(int position) {
		T item = _getItemAt(position);
		return item != null && !isDismissed(item);
	}
	
	public void performDismiss(int position) {
		T item = _getItemAt(position);
		if (item != null) {
			_dismissedData.add(item);
			notifyDataSetChanged();
		}
	}
	
	public void undoDismissAll() {
		_dismissedData.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null out of range, so the item-based callbacks can receive null.
		return position >= 0 && position < _data.size() ? _data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return _getItemId(_getItemAt(position));
	}
	
	@Override
	public int getViewTypeCount() {
		return _getItemTypeCount();
	}
	
	@Override
	public int getItemViewType(int position) {
		return _getItemType(_getItemAt(position));
	}
	
	/**
	 * The position tag is rewritten on every bind so that a recycled row maps to its current item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = _getItemAt(position);
		if (convertView != null) {
			convertView.setTag(R.id.list_view_position, position);
			_hydrateView(item, convertView);
			
		} else {
			int resId = _getResource(item);
			View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
			
			view.setTag(R.id.list_view_references, new SparseArray<View>());
			view.setTag(R.id.list_view_position, position);
			_hydrateView(item, view);
			convertView = view;
		}
		
		return convertView;
	}
	
	/**
	 * The view must be a row built by getView, since only those rows carry the cache tag; each id
	 * is looked up once per row.
	 */
	protected <V> V _getViewElementById(View view, int id, Class<V> className) {
		SparseArray<View> references = (SparseArray<View>)view.getTag(R.id.list_view_references);
		
		View childView = references.get(id);
		
		if (childView == null) {
			childView = view.findViewById(id);
			references.put(id, childView);
		}
		
		return (V)references.get(id);
	}
	
	protected T _getItemAt(int position) {
		return (T)getItem(position);
	}
	
	protected T _getItemByView(View view) {
		Integer position = (Integer)view.getTag(R.id.list_view_position);
		// Returns null for a view that has no position tag.
		return position == null ? null : _getItemAt(position);
	}
	
	protected abstract int _getResource(T item);
	protected abstract void _hydrateView(T item, View view);
	protected int _getItemTypeCount() {
		return 1;
	}
	protected int _getItemType(T item) {
		return 1;
	}
	protected abstract long _getItemId(T item);
	
	/**
	 * Returns -1 when the item is absent, which contain relies on.
	 */
	public int getPosition(T item) {
		return _data.indexOf(item);
	}
	
	public boolean contain(T item) {
		return getPosition(item) >= 0;
	}
}
