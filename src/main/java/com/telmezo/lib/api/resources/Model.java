package com.telmezo.lib.api.resources;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Base of the API resources. Besides the API data, a resource carries metadata: local state
 * keyed by name (e.g. the sending status of a message) that the API never sends.
 * The metadata is transient: it is not serialized, so a resource read back from storage has
 * none.
 */
public abstract class Model implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Created on first write, so resources without metadata (and deserialized ones) hold none.
     */
    private transient Map<String, Object> _metadata;
    
    /**
     * Set a metadata value. A null value removes the key.
     */
    public synchronized void setMetadata(String key, Object value) {
        if (value == null) {
            if (_metadata != null) {
                _metadata.remove(key);
            }
            
        } else {
            if (_metadata == null) {
                _metadata = new HashMap<String, Object>();
            }
            
            _metadata.put(key, value);
        }
    }
    
    /**
     * Get a metadata value; null when the key is not set or its value is not of the given type.
     */
    public <T> T getMetadata(String key, Class<T> type) {
        return getMetadata(key, type, null);
    }
    
    /**
     * Get a metadata value; defaultValue when the key is not set or its value is not of the given
     * type.
     */
    public synchronized <T> T getMetadata(String key, Class<T> type, T defaultValue) {
        Object value = _metadata != null ? _metadata.get(key) : null;
        
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
    
    /**
     * Copy into this resource the metadata of another one (typically an older copy of the same
     * resource that this one replaces). Keys this resource already has keep their value.
     */
    public void mergeMetadata(Model other) {
        if (other == null || other == this) {
            return;
        }
        
        // Copy the other metadata first, so the two locks are never held together
        Map<String, Object> otherMetadata;
        
        synchronized (other) {
            if (other._metadata == null || other._metadata.isEmpty()) {
                return;
            }
            
            otherMetadata = new HashMap<String, Object>(other._metadata);
        }
        
        synchronized (this) {
            if (_metadata == null) {
                _metadata = new HashMap<String, Object>();
            }
            
            for (Entry<String, Object> entry : otherMetadata.entrySet()) {
                if (!_metadata.containsKey(entry.getKey())) {
                    _metadata.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
    
}
