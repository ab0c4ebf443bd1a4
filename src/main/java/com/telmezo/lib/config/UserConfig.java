package com.telmezo.lib.config;

import android.content.SharedPreferences;

import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.util.SerializationUtil;

import java.util.Locale;
import java.util.UUID;

/**
 * Store user configuration
 */
public class UserConfig {
    private final boolean               _newInstall;
    private final SharedPreferences     _preferences;
    
    /**
     * Build the instance
     */
    public UserConfig(SharedPreferences prefs) {
        _preferences = prefs;
        
        // Check if it's a new install and populate the installUUID, if not yet
        if(_preferences == null) {
            _newInstall = true;
        }
        else if(_preferences.contains("installUUID")) {
            _newInstall = false;
        } else {
            _newInstall = true;
            // Written only when the key is missing, so later instances report an existing install.
            // apply() updates the in-memory map at once, even though the disk write happens later.
            _preferences.edit().putString("installUUID", UUID.randomUUID().toString()).apply();
        }
    }
    
    /**
     * Get the preferences
     */
    protected SharedPreferences _getPreferences() {
        return _preferences;
    }
    
    /**
     * Set logged user
     */
    public void setLoggedUser(User user) {
        if(user != null) {
            _preferences.edit().putString("spLoggedUser", SerializationUtil.serializeBase64(user)).apply();
        }
        else {
            _preferences.edit().remove("spLoggedUser").apply();
        }
    }
    
    /**
     * Get logged user
     */
    public User getLoggedUser() {
    	String serializedUser = _preferences.getString("spLoggedUser", null);
    	return (User)SerializationUtil.deserializeBase64(serializedUser);
    }
    
    /**
     * Get the culture
     */
    public String getCulture() {
        return Locale.getDefault().toString();
    }
    
    /**
     * Set the UNIX timestamp indicating when the user data have been last
     * synchronized
     */
    public void setLastUserSync(long timestamp) {
        _preferences.edit().putLong("spLastUserSync", timestamp).apply();
    }
    
    /**
     * Get the UNIX timestamp indicating when the user data have been last
     * synchronized
     */
    public long getLastUserSync() {
        long timestamp = 0;
        
        try {
            // getLong throws if the key holds a value of another type. The entry is then removed,
            // so this and later reads return 0.
            timestamp = _preferences.getLong("spLastUserSync", 0);
        }
        catch(Exception e) {
            _preferences.edit().remove("spLastUserSync").apply();
        }
        
        return timestamp;
    }
}
