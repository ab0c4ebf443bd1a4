package com.telmezo.lib.api.resources;

/**
 * Item of a list paged by cursor: the id of the last item received asks for the items after it.
 */
public interface PaginatedItem {

	/**
	 * The cursor value of this item.
	 */
	public String getPaginatedId();
	
}
