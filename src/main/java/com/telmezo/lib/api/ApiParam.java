package com.telmezo.lib.api;

import java.util.AbstractMap;

/**
 * A named request parameter. The value is sent with toString(), a Collection as repeated "name[]"
 * pairs; a null value is not sent.
 */
public class ApiParam extends AbstractMap.SimpleImmutableEntry<String, Object> {

    private static final long serialVersionUID = 1L;

    public ApiParam(String name, Object value) {
        super(name, value);
    }
    
}
