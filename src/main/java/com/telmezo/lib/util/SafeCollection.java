package com.telmezo.lib.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A collection which doesn't throw ConcurrentModificationException when you're iterating it and some other thread is modifying it at the same time
 */
public class SafeCollection<T> implements Iterable<T> {

	// Data
	protected LinkedHashSet<T> _original = null;
	/**
	 * This is null whenever _original has changed since the last snapshot was taken.
	 */
	protected LinkedHashSet<T> _clone = null;
	private Iterator<T> _emptyIterator = null;
	
	/**
	 * Add an element
	 */
	public final void add(T element) {
		synchronized(this) {
			if (_original == null) {
				_original = new LinkedHashSet<T>();
			}
			
			// A duplicate add changes nothing and keeps the current snapshot.
			if (!_original.contains(element)) {
				_original.add(element);
				_clone = null;
			}
		}
	}
	
	/**
	 * Remove an element
	 */
	public final boolean remove(T element) {
		synchronized(this) {
			// Returns false when the element is absent or nothing was ever added.
			if ((_original != null) && (_original.contains(element))) {
				_original.remove(element);
				_clone = null;
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Clear the collection 
	 */
	public final void clear() {
		synchronized(this) {
			if (_original != null) {
				_original.clear();
				_clone = null;
			}
		}
	}

	/**
	 * Return the size of the collection 
	 */
	public final int size() {
		synchronized(this) {
			return _original != null ? _original.size() : 0;
		}
	}

	/**
	 * Return the iterator to iterate the collection
	 */
	@Override
	public final Iterator<T> iterator() {
		synchronized(this) {
			if (_original == null) {
				return _getEmptyIterator();
			}

			if (_clone == null) {
				// This is a shallow copy; the elements themselves are shared.
				_clone = (LinkedHashSet<T>) _original.clone();
			}

			return _clone.iterator();
		}
	}

	/**
	 * Return an empty iterator
	 */
	private Iterator<T> _getEmptyIterator() {
		// Lazy initialize 
		if (_emptyIterator != null) {
			return _emptyIterator;
		}
		
		// Only called while holding the lock in iterator(). next() returns null here instead of
		// throwing.
		_emptyIterator = new Iterator<T>() {

			@Override
			public boolean hasNext() {
				return false;
			}

			@Override
			public T next() {
				return null;
			}

			@Override
			public void remove() { }
			
		};
			
		return _emptyIterator;
	}

}
