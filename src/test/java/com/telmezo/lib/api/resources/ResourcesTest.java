/*
 * Parses raw JSON into Episode and User through their createFromJson factories, including nulls
 * and values that do not fit. It then checks that equal User, UserApplication and Tag objects
 * collapse to one entry in a HashSet.
 */
package com.telmezo.lib.api.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.telmezo.custom.TelmezoTestCase;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;

/**
 * How the API's answers become resources, and how equal resources are told apart in sets.
 */
public class ResourcesTest extends TelmezoTestCase {

	@Test
	public void episodeAndUserJsonWithNullsOrOddValues() throws Exception {
		// JSON nulls for user_id and type are accepted: the episode is built with no user id and a
		// null type.
		Episode noUser = Episode.createFromJson(new JSONObject("{\"episode_id\": 5, \"user_id\": null, \"type\": null, \"title\": \"Five\"}"));
		assertNotNull(noUser);
		assertFalse(noUser.existUserId());
		assertNull(noUser.getType());
		assertEquals("Five", noUser.getTitle());

		// With no title or user_id keys, the factory returns null rather than throwing.
		assertNull(Episode.createFromJson(new JSONObject("{\"episode_id\": 5, \"type\": \"podcast\"}")));
		// An empty string as the latitude makes User.createFromJson return null.
		assertNull(User.createFromJson(new JSONObject("{\"user_id\": 3, \"location_latitude\": \"\"}")));
	}

	@Test
	public void equalResourcesCountOnceInASet() {
		assertEquals(1, new HashSet<Object>(Arrays.asList(new User(3), new User(3))).size());
		assertEquals(1, new HashSet<Object>(Arrays.asList(new UserApplication(30397), new UserApplication(30397))).size());
		// The Tag with id 0 also collapses into the Tag with id 7 and the same name, so three tags
		// make one set entry.
		assertEquals(1, new HashSet<Object>(Arrays.asList(new Tag(7, "music"), new Tag(7, "music"), new Tag(0, "music"))).size());
	}
}
