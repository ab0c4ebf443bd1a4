package com.telmezo.lib.api;

import java.util.List;

/**
 * One page of a paged API list: the page number, the number of the last page and the items of
 * this page.
 */
public class ApiPager<T> {

    private final int _currentPage;
    private final int _lastPage;
    private final List<T> _results;
    
    public ApiPager(int currentPage, int lastPage, List<T> results) {
        _currentPage = currentPage;
        _lastPage = lastPage;
        _results = results;
    }
    
    /**
     * Number of this page, starting at 1.
     */
    public int getCurrentPage() {
        return _currentPage;
    }
    
    /**
     * Number of the last page. Equal to getCurrentPage() on the last page.
     */
    public int getLastPage() {
        return _lastPage;
    }
    
    /**
     * Items of this page, never null.
     */
    public List<T> getResults() {
        return _results;
    }
}
