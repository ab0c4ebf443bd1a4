package com.telmezo.lib.api.resources;

import com.telmezo.lib.api.parser.ApiResponseJsonParser;
import com.telmezo.lib.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * A message of an episode's chat. The server gives it a message id once published; until then
 * the id is 0 and the message is known by the local id its sender made up.
 * 
 * Its send/delete state lives in the "status" metadata (a Status). A message parsed from the
 * server reads as sent (SEND_SUCCESS).
 */
public class EpisodeMessage extends Model implements PaginatedItem, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values of the "status" metadata
	 */
	public enum Status {
		SENDING,
		SEND_SUCCESS,
		SEND_FAILURE,
		DELETING,
		DELETE_SUCCESS,
		DELETE_FAILURE
	}

	public static final ApiResponseJsonParser<EpisodeMessage> PARSER = new ApiResponseJsonParser<EpisodeMessage>() {
		@Override
		public EpisodeMessage parse(JSONObject json) {
			return createFromJson(json);
		}
	};

	private int _messageId;
	private String _localId;
	private int _episodeId;
	private String _text;
	private Date _createdAt;
	private int _authorId;
	private String _authorFullname;
	private String _authorSiteUrl;
	private String _authorImageUrl;
	private boolean _authorOwner;

	/**
	 * @param messageId The server id, 0 for a message not yet published
	 */
	public EpisodeMessage(int messageId) {
		_messageId = messageId;
	}

	public int getMessageId() {
		return _messageId;
	}

	public void setMessageId(int messageId) {
		_messageId = messageId;
	}

	public String getLocalId() {
		return _localId;
	}

	public void setLocalId(String localId) {
		_localId = localId;
	}

	public int getEpisodeId() {
		return _episodeId;
	}

	public void setEpisodeId(int episodeId) {
		_episodeId = episodeId;
	}

	public String getText() {
		return _text;
	}

	public void setText(String text) {
		_text = text;
	}

	public Date getCreatedAt() {
		return _createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		_createdAt = createdAt;
	}

	public int getAuthorId() {
		return _authorId;
	}

	public void setAuthorId(int authorId) {
		_authorId = authorId;
	}

	public String getAuthorFullname() {
		return _authorFullname;
	}

	public void setAuthorFullname(String fullname) {
		_authorFullname = fullname;
	}

	public String getAuthorSiteUrl() {
		return _authorSiteUrl;
	}

	public void setAuthorSiteUrl(String siteUrl) {
		_authorSiteUrl = siteUrl;
	}

	public String getAuthorImageUrl() {
		return _authorImageUrl;
	}

	public void setAuthorImageUrl(String imageUrl) {
		_authorImageUrl = imageUrl;
	}

	/**
	 * Whether the author is the owner of the episode
	 */
	public boolean isAuthorOwner() {
		return _authorOwner;
	}

	public void setAuthorOwner(boolean owner) {
		_authorOwner = owner;
	}

	/**
	 * The cursor of the messages pager (last_id): the message id.
	 */
	@Override
	public String getPaginatedId() {
		return String.valueOf(_messageId);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof EpisodeMessage))
			return false;

		return equals((EpisodeMessage)obj);
	}

	/**
	 * Two published messages are equal when their message ids match. When either is not yet
	 * published (id 0), they are equal only when both carry the same local id, so two pending
	 * messages are never confused.
	 */
	public boolean equals(EpisodeMessage obj) {
		if(obj == null)
			return false;

		if(obj == this)
			return true;

		if(_messageId != 0 && obj._messageId != 0)
			return _messageId == obj._messageId;

		return _localId != null && _localId.equals(obj._localId);
	}

	/**
	 * The message id changes when a pending message is published, so the hash is taken from the
	 * episode id only, which stays the same.
	 */
	@Override
	public int hashCode() {
		return _episodeId;
	}

	@Override
	public String toString() {
		return "EpisodeMessage "+_messageId+" ("+_localId+") of episode "+_episodeId+" by "+_authorId;
	}

	/**
	 * Create a new EpisodeMessage resource from the provided JSON object. The message reads as
	 * sent: its "status" metadata is SEND_SUCCESS.
	 * 
	 * @param obj A JSON object with EpisodeMessage data
	 * @return EpisodeMessage, null if the provided object is not a valid EpisodeMessage JSON object
	 */
	public static EpisodeMessage createFromJson(JSONObject obj) {
		if(obj == null)
			return null;

		try {
			// message_id is required: if it is missing, a JSONException is thrown and null is
			// returned.
			EpisodeMessage resource = new EpisodeMessage(obj.getInt("message_id"));
			resource._localId = !obj.isNull("local_id") ? obj.getString("local_id") : null;
			resource._episodeId = obj.optInt("episode_id", 0);
			resource._text = !obj.isNull("text") ? obj.getString("text") : null;
			resource._createdAt = !obj.isNull("created_at") ? DateUtil.parseISODateTimeUTC(obj.getString("created_at")) : null;
			// The list shows a time for every row, so a missing or unreadable date counts as now.
			if(resource._createdAt == null) {
				resource._createdAt = new Date();
			}

			JSONObject author = obj.optJSONObject("author");
			if(author != null) {
				resource._authorId = author.optInt("user_id", 0);
				resource._authorFullname = !author.isNull("fullname") ? author.getString("fullname") : null;
				resource._authorSiteUrl = !author.isNull("site_url") ? author.getString("site_url") : null;
				Image image = Image.createFromJson(author.optJSONObject("image"));
				resource._authorImageUrl = image != null ? image.getLargeUrl() : null;
			}
			resource._authorOwner = obj.optBoolean("author_owner", false);

			resource.setMetadata("status", Status.SEND_SUCCESS);

			return resource;
		} catch(JSONException ex) {
			LoggerFactory.getLogger(EpisodeMessage.class).error("Unable to parse episode message JSON: "+ex.getMessage(), ex);
			return null;
		}
	}
}
