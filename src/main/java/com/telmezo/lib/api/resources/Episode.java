/*
 * Models one episode as returned by the API; createFromJson fills it from a JSON object. Boxed
 * fields (user id, length, like, download flag) stay null when the JSON lacks them, so each exist*
 * method tells absence from a real value while the matching getter returns a default. Publication
 * dates are kept as raw strings and parsed on each read. Identity rests on the episode id alone,
 * so equals and hashCode agree for copies built from different payloads.
 */
package com.telmezo.lib.api.resources;

import com.telmezo.lib.api.parser.ApiResponseJsonParser;
import com.telmezo.lib.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * An Episode API resource
 * 
 */
public class Episode extends Model implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final int TITLE_MAX_LENGTH = 40;
	public static final int TITLE_MIN_LENGTH = 1;
	public static final int DESCRIPTION_MAX_LENGTH = 10000;

	/**
	 * Episode type
	 */
	public enum Type {
		RECORDED,
		LIVE
	}

	/**
	 * Shared parser that lets generic response parsers build episodes; it returns null for any
	 * payload createFromJson rejects.
	 */
	public static final ApiResponseJsonParser<Episode> PARSER = new ApiResponseJsonParser<Episode>() {
		@Override
		public Episode parse(JSONObject json) {
			return createFromJson(json);
		}
	};

	/**
	 * Set only by the constructor; equals and hashCode use it, so it must not change while an
	 * episode sits in a hash-based collection.
	 */
	private final int _episodeId;
	private Integer _userId;
	private int _showId;
	private String _title;
	private User _author;
	private Image _image;
	private String _siteUrl;
	private Type _type;
	private Integer _length;
	private String _description;
	private String _publishedAt;
	private String _autoPublishedAt;
	private Boolean _like;
	private Show _show;
	private Boolean _downloadEnabled;
	private boolean _hidden;
	private boolean _explicit;
	private EpisodeStatistics _stats;
	private Tag[] _tags;
	
	public Episode(int episodeId) {
		_episodeId = episodeId;
	}

	public int getEpisodeId() {
		return _episodeId;
	}

	public int getShowId() {
		return _showId;
	}

	public void setShowId(int showId) {
		_showId = showId;
	}
	
	public boolean existUserId() {
		return _userId != null;
	}
	
	/**
	 * Returns 0 when the id was absent; callers that must tell a real 0 from absence check
	 * existUserId first.
	 */
	public int getUserId() {
		return _userId != null ? _userId : 0;
	}

	public void setUserId(int userId) {
		_userId = userId;
	}
	
	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public Type getType() {
		return _type;
	}

	public void setType(Type type) {
		_type = type;
	}

	public boolean isLive() {
		return _type == Type.LIVE;
	}

	public Date getPublishedAt() {
		return _publishedAt != null ? DateUtil.parseISODateTimeUTC(_publishedAt) : null;
	}
	
	public void setPublishedAt(String date) {
		_publishedAt = date;
	}
	
	public void setPublishedAt(Date date) {
		_publishedAt = date != null ? DateUtil.formatISODateTimeLocal(date) : null;
	}
	
	public Date getAutoPublishedAt() {
		return _autoPublishedAt != null ? DateUtil.parseISODateTimeUTC(_autoPublishedAt) : null;
	}
	
	/**
	 * Scheduled means no publish date yet but an automatic publish date set; e.g. published_at
	 * null with auto_published_at present gives true, while both present gives false.
	 */
	public boolean isScheduled() {
		return _publishedAt == null && _autoPublishedAt != null;
	}
	
	public Show getShow() {
		return _show;
	}
	
	public void setShow(Show show) {
		_show = show;
	}

	public User getAuthor() {
		return _author;
	}

	public void setAuthor(User author) {
		_author = author;
	}

	public boolean existLength() {
		return _length != null;
	}
	
	public int getLength() {
		return _length != null ? _length : 0;
	}

	public void setLength(int seconds) {
		_length = seconds;
	}

	public Image getImage() {
		return _image;
	}

	public void setImage(Image image) {
		_image = image;
	}

	public boolean existLike() {
		return _like != null;
	}
	
	public boolean getLike() {
		return _like != null ? _like.booleanValue() : false;
	}

	public void setLike(boolean like) {
		_like = like;
	}

	public void setSiteUrl(String url) {
		_siteUrl = url;
	}

	public String getSiteUrl() {
		return _siteUrl;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getDescription() {
		return _description;
	}
	
	public boolean existDownloadEnabled() {
		return _downloadEnabled != null;
	}
	
	/**
	 * Unlike the other optional flags, an absent download flag defaults to true, so downloads
	 * count as allowed unless the server sends false.
	 */
	public boolean getDownloadEnabled() {
		return _downloadEnabled != null ? _downloadEnabled.booleanValue() : true;
	}

	public boolean isHidden() {
		return _hidden;
	}

	public void setExplicit(boolean isExplicit) {
		_explicit = isExplicit;
	}
	public boolean isExplicit() {
		return _explicit;
	}
	
	public void setStatistics(EpisodeStatistics stats) {
		_stats = stats;
	}

	public EpisodeStatistics getStatistics() {
		return _stats;
	}
	
	public void setTags(Tag[] tags) {
		_tags = tags;
	}
	
	public Tag[] getTags() {
		return _tags;
	}
	
	public String[] getTagNames() {
		String[] output;
		
		if(_tags == null) {
			// A null tag array yields an empty array, so callers can loop over the result without
			// a null check.
			output = new String[0];
		
		} else {
			output = new String[_tags.length];
			for(int i = 0; i < _tags.length; i++) {
				output[i] = _tags[i].getName();
			}
		}
		
		return output;
	}
	
	public Image getImageWithFallback() {
		// Falls back from the episode image to the author's image, then to null; e.g. no episode
		// image and an author with an image returns the author's.
		return _image != null
				? _image
				: _author != null && _author.getImage() != null
					? _author.getImage() 
					: null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Episode))
			return false;
		
		return equals((Episode)obj);
	}
	
	public boolean equals(Episode obj) {
		return obj != null && getEpisodeId() == obj.getEpisodeId();
	}
	
	@Override
	public int hashCode() {
		return getEpisodeId();
	}
	
	/**
	 * Create a new Episode resource from the provided JSON object.
	 * 
	 * @param obj A JSON object with Episode data
	 * @return Episode, null if the provided object is not a valid Episode JSON object
	 */
	public static Episode createFromJson(JSONObject obj) {
		if(obj == null)
			return null;
		
		try {
			// episode_id is the one required field: getInt throws JSONException when it is missing
			// or not numeric, which ends in the catch and a null result.
			Episode resource = new Episode(obj.getInt("episode_id"));
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// leaves the boxed field null.
			resource._userId = !obj.isNull("user_id") ? obj.getInt("user_id") : null;
			// show_id falls back to 0 when the key is absent or not a number.
			resource._showId = obj.optInt("show_id", 0);
			resource._title = !obj.isNull("title") ? obj.getString("title") : null;
			resource._type = !obj.isNull("type") ? Type.valueOf(obj.getString("type")) : null;
			resource._length = !obj.isNull("length") ? obj.getInt("length") : null;
			resource._publishedAt = !obj.isNull("published_at") ? obj.getString("published_at") : null;
			resource._like = !obj.isNull("like") ? Boolean.valueOf(obj.getBoolean("like")) : null;
			resource._downloadEnabled = !obj.isNull("download_enabled") ? Boolean.valueOf(obj.getBoolean("download_enabled")) : null;
			resource._siteUrl = !obj.isNull("site_url") ? obj.getString("site_url") : null;
			resource._hidden = obj.optBoolean("hidden", false);
			resource._description = !obj.isNull("description") ? obj.getString("description") : null;
			resource._explicit = obj.optBoolean("explicit", false);
			resource._autoPublishedAt = !obj.isNull("auto_published_at") ? obj.getString("auto_published_at") : null;
			// Nested objects use opt* lookups, so a missing author, image, show or stats key does
			// not throw here; the nested factory receives null instead.
			resource._author = User.createFromJson(obj.optJSONObject("author"));
			resource._image = Image.createFromJson(obj.optJSONObject("image"));
			resource._show = Show.createFromJson(obj.optJSONObject("show"));
			resource._stats = EpisodeStatistics.createFromJson(obj.optJSONObject("stats"));
			// Tag.createFromJson returns null for a missing tags array or for an array with any
			// bad item, leaving _tags null.
			resource._tags = Tag.createFromJson(obj.optJSONArray("tags"));
			
			return resource;
		} catch(JSONException | IllegalArgumentException ex) {
			// IllegalArgumentException: a type that is none of Type's names
			LoggerFactory.getLogger(Episode.class).error("Unable to parse episode JSON: "+ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Builds a partial episode from a news feed item: only id, title, image and live/recorded type
	 * are copied, so the boxed fields stay null and the exist* methods report them absent.
	 */
	public static Episode parseFromNewsFeedEpisode(NewsFeedEpisode obj) {
		if(obj == null)
			return null;
		
		Episode resource = new Episode(obj.getEpisodeId());
		resource.setTitle(obj.getTitle());
		resource.setImage(obj.getImage());
		resource.setType(obj.isLive() ? Type.LIVE : Type.RECORDED);
		
		return resource;
	}

}
