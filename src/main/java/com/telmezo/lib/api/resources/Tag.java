/*
 * Represents a tag as an id and a name, built from API JSON one object or one array at a time.
 * equals prefers ids and falls back to names when either id is 0, so a tag made only from a name,
 * such as new Tag(0, "x"), matches a parsed tag with id 5 and name "x".
 */
package com.telmezo.lib.api.resources;

import com.telmezo.lib.api.parser.ApiResponseJsonParser;
import com.telmezo.lib.util.StringUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class Tag extends Model implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final ApiResponseJsonParser<Tag> PARSER = new ApiResponseJsonParser<Tag>() {
		@Override
		public Tag parse(JSONObject json) {
			return createFromJson(json);
		}
	};

	private final int _tagId;
	private final String _name;

	public Tag(int tagId) {
		this(tagId, null);
	}

	public Tag(int tagId, String name) {
		_tagId = tagId;
		_name = name;
	}

	public int getTagId() {
		return _tagId;
	}

	public String getName() {
		return _name;
	}
	
	public String getDisplayName() {
		// Returns "#" plus the name, e.g. "music" gives "#music", and an empty string when
		// StringUtil.isEmpty flags the name.
		return !StringUtil.isEmpty(_name) ? "#"+_name : "";
	}

	@Override
	public String toString() {
		return "Tag "+getTagId()+": "+getName();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Tag))
			return false;
		
		int id = getTagId();
		int idTo = ((Tag)obj).getTagId();
		
		// Compare ids
		if(id != 0 && idTo != 0)
			return id == idTo;

		// Compare names
		String name = getName();
		String nameTo = ((Tag)obj).getName();
		
		if(name != null)
			return name.equals(nameTo);

		if(nameTo != null)
			return false;
		
		// Reached when at least one id is 0 and both names are null; such tags count as equal.
		return true;
	}
	
	/**
	 * Equal tags share their name (the same id stands for the same name), so the name gives the
	 * hash.
	 */
	@Override
	public int hashCode() {
		return getName() != null ? getName().hashCode() : 0;
	}
	
	/**
	 * Create a new Tag resource from the provided JSON object.
	 * 
	 * @param obj A JSON object with Tag data
	 * @return Tag
	 */
	public static Tag createFromJson(JSONObject obj) {
		if(obj == null)
			return null;
		
		try {
			return new Tag(
					obj.getInt("tag_id"),
					obj.getString("name")
				);
		} catch(Exception ex) {
			LoggerFactory.getLogger(Tag.class).warn("Unable to deserialize JSON tag: "+ex.getMessage(), ex);
			return null;
		}
	}
	
	public static Tag[] createFromJson(JSONArray array) {
		if(array == null)
			return null;
		
		final Tag[] output;
		
		try {
			output = new Tag[array.length()];
			
			for(int i = 0, l = array.length(); i < l; i++) {
				Tag item = createFromJson(array.getJSONObject(i));
				// A single bad item aborts the whole array and returns null rather than a partial
				// array with gaps.
				if(item == null)
					throw new Exception("Unable to deserialize tag item");
					
				output[i] = item;
			}

			return output;
		} catch(Exception ex) {
			LoggerFactory.getLogger(Tag.class).warn("Unable to deserialize JSON newsfeed tag array: "+ex.getMessage(), ex);
			return null;
		}
	}
}
