/*
 * Holds per-application settings from the API (cover URL, selection color, tracking id, help
 * email) and builds them from JSON through createFromJson, which PARSER exposes. The selection
 * color arrives as hex text and createColorFromHex converts it to an opaque packed ARGB int, with
 * Color.BLACK used when the key is absent or null. Identity is the application id alone, used by
 * both equals and hashCode.
 */
package com.telmezo.lib.api.resources;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.telmezo.lib.api.parser.ApiResponseJsonParser;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class UserApplication extends Model implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private final int _application_id;
    private String _cover_url;
    /**
     * Packed ARGB int as produced by createColorFromHex, not the hex text from JSON.
     */
    private int _skin_selection_color;
    private String _ga_tracking_id;
    private String _help_email;
    
    public final static ApiResponseJsonParser<UserApplication> PARSER = new ApiResponseJsonParser<UserApplication>() {

        @Override
        public UserApplication parse(JSONObject json) {
            return UserApplication.createFromJson(json);
        }
        
    };
    
    public UserApplication(int applicationId) {
        _application_id = applicationId;
    }
    
    public int getApplicationId() {
        return _application_id;
    }
    
    public void setCoverUrl(String cover_url) {
        _cover_url = cover_url;
    }
    
    public String getCoverUrl() {
        return _cover_url;
    }
    
    public void setSkinSelectionColor(int colorInt) {
        _skin_selection_color = colorInt;
    }
    
    public int getSkinSelectionColor() {
        return _skin_selection_color;
    }
    
    public String getGaTrackingId() {
        return _ga_tracking_id;
    }
    
    public String getHelpEmail() {
        return _help_email;
    }
    
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof UserApplication)) {
            return false;
        }
        
        return equals((UserApplication)o);
    }
    
    public boolean equals(UserApplication application) {
        if(application == null) {
            return false;
        }
        
        return (this.getApplicationId() == application.getApplicationId());
    }
    
    /**
     * Consistent with equals: both use only the application id.
     */
    @Override
    public int hashCode() {
        return getApplicationId();
    }
    
    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("Application (id: %d)", _application_id);
    }
    
    public static UserApplication createFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
    
        UserApplication application = null;
        
        try {
            // application_id is required; getInt throws for a missing or non-numeric id and the
            // catch below returns null.
            application = new UserApplication(json.getInt("application_id"));
            
            // Cover image
            application.setCoverUrl(!json.isNull("cover_url") ? json.getString("cover_url") : null);
            
            // Skin
            application.setSkinSelectionColor(
                !json.isNull("skin_selection_color") ? createColorFromHex(json.getString("skin_selection_color")) : Color.BLACK
            );
            
            // These two fields have no setters, so they are only filled here and are read-only to
            // other code.
            application._ga_tracking_id = !json.isNull("ga_tracking_id") ? json.getString("ga_tracking_id") : null;
            application._help_email = !json.isNull("help_email") ? json.getString("help_email") : null;
        }
        catch (JSONException e) {
            LoggerFactory.getLogger(UserApplication.class).error("Unable to deserialize JSON user application: " + e.getMessage(), e);
            application = null;
        }
        
        return application;
    }
    
    // Color is represented in Hex format without the alpha part
    private static int createColorFromHex(String input) {
        if(input != null) {
            // Forces full opacity by OR-ing 0xff into the top byte. Example: "FF8000" parses to
            // 0x00FF8000 and becomes 0xFFFF8000. Text that is not bare hex, such as with a leading
            // '#', makes parseInt throw NumberFormatException, which the JSONException handler in
            // createFromJson lets through.
            return 0xff << 24 | (Integer.parseInt(input, 16));
        }
        
        // Reached only for null input; createFromJson never passes null here, since it checks
        // isNull before calling getString.
        return Color.BLACK;
    }

}
