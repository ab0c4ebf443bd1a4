/*
 * Pairs an optional Show with an optional UserApplication parsed from one JSON object, each
 * through its own createFromJson. Any exception thrown while parsing either part, including
 * NumberFormatException from the application's color, is caught here and makes the whole result
 * null.
 */
package com.telmezo.lib.api.resources;

import com.telmezo.lib.api.parser.ApiResponseJsonParser;

import java.io.Serializable;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class UserApplicationData extends Model implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private UserApplication _application;
    private Show _show;
    
    public final static ApiResponseJsonParser<UserApplicationData> PARSER = new ApiResponseJsonParser<UserApplicationData>() {

        @Override
        public UserApplicationData parse(JSONObject json) {
            return UserApplicationData.createFromJson(json);
        }
        
    };
    
    public UserApplication getApplication() {
        return _application;
    }
    
    public Show getShow() {
        return _show;
    }
    
    public static UserApplicationData createFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
    
        UserApplicationData data = null;
        
        try {
            data = new UserApplicationData();
            // isNull guards an absent or JSON-null key; if the value is present but not an object,
            // optJSONObject still passes null to the nested factory.
            data._show = (!json.isNull("show")) ? Show.createFromJson(json.optJSONObject("show")) : null;
            data._application = (!json.isNull("application")) ? UserApplication.createFromJson(json.optJSONObject("application")) : null;
        }
        catch (Exception e) {
            LoggerFactory.getLogger(UserApplication.class).error("Unable to deserialize JSON user application data: " + e.getMessage(), e);
            data = null;
        }
        
        return data;
    }
}
