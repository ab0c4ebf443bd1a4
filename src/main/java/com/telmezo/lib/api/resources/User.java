/*
 * Holds one account's profile as returned by the API and builds it from a JSON object through
 * createFromJson, which PARSER exposes to the generic response parsing. Most values are kept as
 * the raw strings that were parsed. The timestamp and birthday fields also have Date overloads
 * that format on set and parse on get through DateUtil. Derived checks such as
 * isFacebookConnected, isTwitterConnected, isPro and the IHR flags read the stored values on every
 * call instead of caching a result. Identity is the final user id alone, which equals and hashCode
 * both use, so two instances with the same id but different profile data are equal.
 */
package com.telmezo.lib.api.resources;

import android.annotation.SuppressLint;

import com.telmezo.lib.api.parser.ApiResponseJsonParser;
import com.telmezo.lib.auth.AuthKey;
import com.telmezo.lib.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class User extends Model implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Set once by the constructor; equals and hashCode use nothing else, so it is the only
     * identity a User has.
     */
    private final int _user_id;
    private String _fullname;
    private String _username;
    private String _description;
    /**
     * Kept as the raw string from JSON or from setCreatedAt(Date); getCreatedAt parses it on every
     * call rather than caching a Date.
     */
    private String _createdAt;
    private String _siteUrl;
    private Image _image;
    private UserOccupation _occupation;
    private AuthKey _authKey;
    private PremiumProfile _premiumProfile;
    private UserActions _userActions;
    
    // Website info
    private String _websiteUrl;
    
    // Social info
    private String _fbUserId;
    private String _fbAuthToken;
    private String _fbAuthTokenExpiresAt;
    private String _twAuthToken;
    private String _twAuthTokenSecret;
    private String _twitterUsername;
    
    // Profile data
    private String _contactEmail;
    private String _profileName;
    private String _location;
    /**
     * Boxed so that a missing coordinate stays null instead of reading as 0.0, which is a real
     * position.
     */
    private Float _locationLatitude;
    private Float _locationLongitude;
    private String _birthday;
    private String _facebookPermalink;
    private boolean _fan;
    
    // IHR data
    private String _ihr_enabled_at;
    private String _ihr_terms_accepted_at;
    private boolean _ihr_talent;
    
    private UserStatistics _stats;
    
    /**
     * These length bounds are only declared here; setFullname and setDescription store any length,
     * including null.
     */
    public final static int FULLNAME_MIN_LENGTH = 4;
    public final static int FULLNAME_MAX_LENGTH = 30;
    public final static int DESCRIPTION_MAX_LENGTH = 180;
    
    /**
     * Adapter that lets the generic API response parser build a User; it returns whatever
     * createFromJson returns, including null for null or malformed input.
     */
    public final static ApiResponseJsonParser<User> PARSER = new ApiResponseJsonParser<User>() {

        @Override
        public User parse(JSONObject json) {
            return User.createFromJson(json);
        }
        
    };
    
    public User(int userId) {
        _user_id = userId;
    }
    
    public int getUserId() {
        return _user_id;
    }
    
    public void setFullname(String fullname) {
        _fullname = fullname;
    }
    
    public String getFullname() {
        return _fullname;
    }
    
    public void setUsername(String username) {
        _username = username;
    }
    
    public String getUsername() {
        return _username;
    }
    
    public void setCreatedAt(String createdAt) {
        _createdAt = createdAt;
    }
    
    /**
     * A null Date clears the field instead of being formatted; the String overload above stores
     * its argument unchanged, and both routes feed the one field that getCreatedAt parses.
     */
    public void setCreatedAt(Date datetime) {
        _createdAt = (datetime != null) ? DateUtil.formatISODateTimeLocal(datetime) : null;
    }
    
    public Date getCreatedAt() {
        return (_createdAt != null) ? DateUtil.parseISODateTimeUTC(_createdAt) : null;
    }
    
    public String getSiteUrl() {
    	return _siteUrl;
    }
    
    public void setSiteUrl(String siteUrl) {
    	_siteUrl = siteUrl;
    }
    
    public void setDescription(String description) {
        _description = description;
    }
    
    public String getDescription() {
        return _description;
    }
    
    public void setImage(Image image) {
        _image = image;
    }
    
    public Image getImage() {
        return _image;
    }
    
    public void setOccupation(UserOccupation occupation) {
        _occupation = occupation;
    }
    
    public UserOccupation getOccupation() {
        return _occupation;
    }
    
    public void setAuthKey(AuthKey auth) {
        _authKey = auth;
    }
    
    public AuthKey getAuthKey() {
        return _authKey;
    }
    
    public PremiumProfile getPremiumProfile() {
        return _premiumProfile;
    }
    
    public UserActions getUserActions() {
        return _userActions;
    }
    
    // FB user id
    public String getFbUserId() {
        return _fbUserId;
    }
    
    public void setFbUserId(String id) {
        _fbUserId = id;
    }
    
    // FB token
    public String getFbAuthToken() {
        return _fbAuthToken;
    }
    
    public void setFbAuthToken(String authToken) {
        _fbAuthToken = authToken;
    }
    
    // FB token expiration date
    public String getFbAuthTokenExpiresAt() {
        return _fbAuthTokenExpiresAt;
    }
    
    public void setFbAuthTokenExpiresAt(String expiresAt) {
        _fbAuthTokenExpiresAt = expiresAt;
    }
    
    /**
     * Connected means a token is present and its expiry, if one is stored and parses to a Date, is
     * strictly in the future. Example: token set and expiry null gives true; token set and expiry
     * parsed to exactly the current millisecond gives false because the check is <=; token null
     * gives false whatever the expiry.
     */
    public boolean isFacebookConnected() {
        boolean isConnected = (_fbAuthToken != null);
        Date tokenExpiredAt = null;
        
        // The expiry is only parsed when a token exists, so an expiry string left without a token
        // is never read.
        if(isConnected && _fbAuthTokenExpiresAt != null) {
            tokenExpiredAt = DateUtil.parseISODateTimeUTC(_fbAuthTokenExpiresAt);
        }
        
        // A null Date, from no stored expiry or from parsing that yields null, leaves the token
        // counted as connected.
        if(tokenExpiredAt != null && tokenExpiredAt.getTime() <= System.currentTimeMillis()) {
            isConnected = false;
        }
        
        return isConnected;
    }
    
    // Twitter token
    public String getTwAuthToken() {
        return _twAuthToken;
    }
    
    public void setTwAuthToken(String authToken) {
        _twAuthToken = authToken;
    }
    
    // Twitter token secret
    public String getTwAuthTokenSecret() {
        return _twAuthTokenSecret;
    }
    
    public void setTwAuthTokenSecret(String secret) {
        _twAuthTokenSecret = secret;
    }
    
    /**
     * Both halves are required, so a token with no secret counts as not connected; no expiry is
     * tracked for Twitter.
     */
    public boolean isTwitterConnected() {
        return _twAuthToken != null && _twAuthTokenSecret != null;
    }
    
    public void setTwitterUsername(String username) {
        _twitterUsername = username;
    }
    
    public String getTwitterUsername() {
        return _twitterUsername;
    }
    
    public void setIhrEnabledAt(String enableAt) {
        _ihr_enabled_at = enableAt;
    }
    
    public void setIhrEnabledAt(Date date) {
        _ihr_enabled_at = (date != null) ? DateUtil.formatISODateTimeLocal(date) : null;
    }
    
    public Date getIhrEnabledAt() {
        return (_ihr_enabled_at != null) ? DateUtil.parseISODateTimeUTC(_ihr_enabled_at) : null;
    }
    
    /**
     * Only the presence of the timestamp counts, not its value, so any non-null string, even one
     * that does not parse, means enabled.
     */
    public boolean isIhrEnabled() {
        return _ihr_enabled_at != null;
    }
    
    public void setIhrTermsAcceptedAt(String acceptedAt) {
        _ihr_terms_accepted_at = acceptedAt;
    }
    
    public void setIhrTermsAcceptedAt(Date date) {
        _ihr_terms_accepted_at = (date != null) ? DateUtil.formatISODateTimeLocal(date) : null;
    }
    
    public Date getIhrTermsAcceptedAt() {
        return (_ihr_terms_accepted_at != null) ? DateUtil.parseISODateTimeUTC(_ihr_terms_accepted_at) : null;
    }
    
    /**
     * Same rule as isIhrEnabled: presence of the acceptance timestamp is all that is checked.
     */
    public boolean hasAcceptedIhrTerms() {
        return _ihr_terms_accepted_at != null;
    }
    
    public void setIhrTalent(boolean talent) {
        _ihr_talent = talent;
    }
    
    public boolean isIhrTalent() {
        return _ihr_talent;
    }
    
    public void setStatistics(UserStatistics stats) {
       _stats = stats;
    }
    
    public UserStatistics getStatistics() {
        return _stats;
    }
    
    
    public String getContactEmail() {
        return _contactEmail;
    }
    
    public void setContactEmail(String contactEmail) {
        _contactEmail = contactEmail;
    }
    
    public String getWebsiteUrl() {
        return _websiteUrl;
    }
    
    public void setWebsiteUrl(String websiteUrl) {
        _websiteUrl = websiteUrl;
    }
    
    public String getProfileName() {
        return _profileName;
    }
    
    public void setProfileName(String profileName) {
        _profileName = profileName;
    }
    
    /**
     * The place name and both coordinates are replaced together; each may be null on its own, so
     * callers must null-check the boxed Floats before unboxing.
     */
    public void setLocation(String location, Float locationLatitude, Float locationLongitude) {
        _location = location;
        _locationLatitude = locationLatitude;
        _locationLongitude = locationLongitude;
    }
    
    public String getLocation() {
        return _location;
    }
    
    public Float getLocationLatitude() {
        return _locationLatitude;
    }
    
    public Float getLocationLongitude() {
        return _locationLongitude;
    }
    
    public void setBirthday(String birthday) {
        _birthday = birthday;
    }
    
    /**
     * Birthday goes through formatISODateLocal and parseISODateLocal, a different pair from the
     * timestamp fields, so both directions must keep using this pair.
     */
    public void setBirthday(Date datetime) {
        _birthday = (datetime != null) ? DateUtil.formatISODateLocal(datetime) : null;
    }
    
    public Date getBirthday() {
        return (_birthday != null) ? DateUtil.parseISODateLocal(_birthday) : null;
    }
    
    public void setFacebookPermalink(String permalink) {
        _facebookPermalink = permalink;
    }
    
    public String getFacebookPermalink() {
        return _facebookPermalink;
    }
    
    public boolean getFan() {
        return _fan;
    }
    
    public void setFan(boolean fan) {
        _fan = fan;
    }
    
    /**
     * Pro needs a premium profile that exists and is not free; a user parsed without a "profile"
     * object, or whose profile parsing returned null, is not pro.
     */
    public boolean isPro() {
        return getPremiumProfile() != null && !getPremiumProfile().isFree();
    }
    
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof User)) {
            return false;
        }
        
        return equals((User)o);
    }
    
    /**
     * Overload reached from equals(Object) after the type check; it compares ids only, so
     * differences in profile data are ignored.
     */
    public boolean equals(User user) {
        if(user == null) {
            return false;
        }
        
        return (this.getUserId() == user.getUserId());
    }
    
    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals: equal ids give equal hashes.
        return getUserId();
    }
    
    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Shows only id, username and fullname, leaving tokens and other account data out; a null
        // name prints as "null".
        return String.format("User (id: %d,  username: %s, fullname: %s)", _user_id, _username, _fullname);
    }
    
    /**
     * Returns null for null input. "user_id" is required: if it is missing, getInt throws and the
     * whole user is dropped. Any JSONException, or a coordinate that is not a number, returns null
     * rather than a partly filled user.
     */
    public static User createFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        User user = null;
        
        try {
            // user_id is read first with getInt, so a missing or non-numeric id throws before any
            // other field is read.
            user = new User(json.getInt("user_id"));
            // Each string field follows one pattern: isNull is true for both an absent key and an
            // explicit JSON null, and either case stores null instead of the text "null".
            user.setFullname(!json.isNull("fullname") ? json.getString("fullname") : null);
            user.setUsername(!json.isNull("username") ? json.getString("username") : null);
            user.setDescription(!json.isNull("description") ? json.getString("description") : null);
            user.setCreatedAt(!json.isNull("created_at") ? json.getString("created_at") : null);
            user.setFbUserId(!json.isNull("fb_user_id") ? json.getString("fb_user_id") : null);
            user.setFbAuthToken(!json.isNull("fb_auth_token") ? json.getString("fb_auth_token") : null);
            user.setFbAuthTokenExpiresAt(!json.isNull("fb_auth_token_expires_at") ? json.getString("fb_auth_token_expires_at") : null);
            user.setTwAuthToken(!json.isNull("tw_auth_token") ? json.getString("tw_auth_token") : null);
            user.setTwAuthTokenSecret(!json.isNull("tw_auth_token_secret") ? json.getString("tw_auth_token_secret") : null);
            user.setSiteUrl(!json.isNull("site_url") ? json.getString("site_url") : null);
            user.setContactEmail(!json.isNull("contact_email") ? json.getString("contact_email") : null);
            user.setWebsiteUrl(!json.isNull("website_url") ? json.getString("website_url") : null);
            user.setProfileName(!json.isNull("profile_name") ? json.getString("profile_name") : null);
            // Coordinates are read as strings and parsed with Float.valueOf, so both a JSON number
            // and a numeric string work; text such as "abc" throws NumberFormatException, caught
            // below, which discards the whole user.
            user.setLocation(
                !json.isNull("location") ? json.getString("location") : null,
                !json.isNull("location_latitude") ? Float.valueOf(json.getString("location_latitude")) : null,
                !json.isNull("location_longitude") ? Float.valueOf(json.getString("location_longitude")) : null
            );
            user.setBirthday(!json.isNull("birthday") ? json.getString("birthday") : null);
            user.setTwitterUsername(!json.isNull("twitter_username") ? json.getString("twitter_username") : null);
            user.setFacebookPermalink(!json.isNull("facebook_permalink") ? json.getString("facebook_permalink") : null);
            // A missing "fan" defaults to false, but a present value that getBoolean cannot read
            // as a boolean throws JSONException and drops the user.
            user.setFan(!json.isNull("fan") ? json.getBoolean("fan") : false);
            // An absent or null occupation becomes OTHER without calling valueOf; a present but
            // non-integer value reads as 0 through optInt rather than throwing.
            user.setOccupation(!json.isNull("occupation") ? UserOccupation.valueOf(Integer.valueOf(json.optInt("occupation", 0))) : UserOccupation.OTHER);
            user.setIhrEnabledAt(json.isNull("ihr_enabled_at") ? null : json.getString("ihr_enabled_at"));
            user.setIhrTermsAcceptedAt(json.isNull("ihr_terms_accepted_at") ? null : json.getString("ihr_terms_accepted_at"));
            // Unlike "fan", optBoolean never throws: an unreadable "ihr_talent" value becomes
            // false.
            user.setIhrTalent(!json.isNull("ihr_talent") ? json.optBoolean("ihr_talent") : false);
            // optJSONObject yields null when a key is missing or not an object, and each nested
            // createFromJson receives that null as is.
            user.setAuthKey(AuthKey.createFromJson(json.optJSONObject("api_key")));
            user.setImage(Image.createFromJson(json.optJSONObject("image")));
            // These two fields have no setters, so the factory assigns them directly and outside
            // code can only read them.
            user._premiumProfile = PremiumProfile.createFromJson(json.optJSONObject("profile"));
            user._userActions = UserActions.createFromJson(json.optJSONObject("actions"));
            user.setStatistics(UserStatistics.createFromJson(json.optJSONObject("stats")));
        }
        catch (JSONException | NumberFormatException e) {
            LoggerFactory.getLogger(User.class).error("Unable to deserialize JSON user data: " + e.getMessage(), e);
            user = null;
        }
        
        return user;
    }

}
