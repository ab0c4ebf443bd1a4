package com.telmezo.lib.api;

import com.telmezo.android.http.HttpHost;
import com.telmezo.android.http.params.BasicHttpParams;
import com.telmezo.android.http.params.HttpParams;
import com.telmezo.lib.api.parser.ApiResponseEntityParser;
import com.telmezo.lib.api.parser.ApiResponseListParser;
import com.telmezo.lib.api.parser.ApiResponsePagerParser;
import com.telmezo.lib.api.parser.ApiResponseRedirectParser;
import com.telmezo.lib.api.parser.ApiResponseWaveformParser;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.api.resources.UserApplicationData;
import com.telmezo.lib.auth.AuthAccount;
import com.telmezo.lib.auth.AuthKey;
import com.telmezo.lib.config.UserConfig;
import com.telmezo.lib.events.UserUnauthenticatedEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Builds the endpoint, parameters and response parser for each Telmezo API call and sends it
 * through one shared ApiClient. Calls that attach _unauthCallback also post
 * UserUnauthenticatedEvent on the bus when the server answers 401 or 403.
 */
public class ApiManager {

	private final ApiClient _client;
	private final String _apiAppId; // The application identifier (sent with some API calls)
	private final UserConfig _userConfig;
	private final HttpHost _searchHost;
	private final HttpHost _waveformHost;
	private final ApiCallback _unauthCallback;
	private final HttpRouteBuilder _routeBuilder;
	
	public ApiManager(EventBus bus, HttpHost apiHost, HttpHost wwwHost, HttpHost searchHost, HttpHost waveformHost, String apiUserAgent, String apiAppId, UserConfig userConfig) {
		// The culture is read from the user config once, here, so the client keeps this value for
		// its whole life.
		_client = new ApiClient(apiHost, apiUserAgent, apiAppId)
					.setCulture(userConfig.getCulture());
		_apiAppId = apiAppId;
		_userConfig = userConfig;
		_searchHost = searchHost;
		_waveformHost = waveformHost;
		// One callback is built here and shared by every future that uses it. It only reacts to
		// failures, so successful results never touch the bus.
		_unauthCallback = _createUnauthCallback(bus);

		_routeBuilder = new HttpRouteBuilder(apiHost, wwwHost);
	}
	
	public AuthKey getAuthentication() {
		return _client.getAuth();
	}
	
	/**
	 * The key is stored on the shared client, so every later request uses it, including
	 * getEpisodeStreamingUrl, which reads it back. Returns this so calls can be chained.
	 */
	public ApiManager setAuthentication(AuthKey auth) {
		_client.setAuth(auth);
		return this;
	}
	
	public HttpRouteBuilder getRouteBuilder() {
		return _routeBuilder;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// AUTHENTICATION
	///////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Login to Telmezo
	 * 
	 * @param authKey
	 * @return
	 */
	public ApiFuture<User> loginWithTelmezo(AuthKey authKey) {
		Map<String, String> headers = new HashMap<String, String>();
		// The digest is generated from the given key on each call and sent only with this request.
		headers.put("X-Telmezo-Auth", authKey.generateDigest());
		
		return _client.get("/whoami", null, headers, new ApiResponseEntityParser<User>(User.PARSER, "user"));
	}
	
	/**
	 * Login to Telmezo
	 * 
	 * @param email
	 * @param password
	 * @return
	 */
	public ApiFuture<User> loginWithTelmezo(String email, String password) {
		// This path authenticates with an account digest built from the credentials instead of a
		// stored key.
		AuthAccount authAccount = new AuthAccount(email, password);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Telmezo-Account", authAccount.generateDigest());
		
		// Clear the auth key header
		headers.put("X-Telmezo-Auth", null);
		
		// Same endpoint and parser as the key-based login; only the headers differ.
		return _client.get("/whoami", null, headers, new ApiResponseEntityParser<User>(User.PARSER, "user"));
	}
	
	/**
	 * Sign up in Telmezo
	 * 
	 * @param fullname
	 * @param email
	 * @param password
	 * @return
	 */
	public ApiFuture<User> signupWithTelmezo(String fullname, String email, String password) {
		List<Entry<String, Object>> parameters = new ArrayList<Entry<String, Object>>(2);
		parameters.add(new ApiParam("fullname", fullname));
		parameters.add(new ApiParam("email", email));
		parameters.add(new ApiParam("password", password));
		
		return _client.post("/users", parameters, new ApiResponseEntityParser<User>(User.PARSER, "user") );
	}
	
	/**
	 * Login to Telmezo or associate with an existing Sprekaer account an user account from Facebook
	 * 
	 * @param facebookOAuthToken
	 * @return
	 */
	public ApiFuture<User> loginWithFacebook(String facebookOAuthToken) {
		List<Entry<String, Object>> parameters = new ArrayList<Entry<String, Object>>(1);
		parameters.add(new ApiParam("access_token", facebookOAuthToken));
		
		return _client.put("/facebook/connect", parameters, new ApiResponseEntityParser<User>(User.PARSER, "user") );
	}
	
	/**
	 * Signup in Telmezo with an user account from Facebook
	 * 
	 * @param facebookOAuthToken
	 * @return
	 */
	public ApiFuture<User> signupWithFacebook(String facebookOAuthToken) {
		List<Entry<String, Object>> parameters = new ArrayList<Entry<String, Object>>(1);
		parameters.add(new ApiParam("access_token", facebookOAuthToken));
		
		return _client.post("/facebook/signup", parameters, new ApiResponseEntityParser<User>(User.PARSER, "user") );
	}
	
	/**
	 * Login to Telmezo or associate with an existing Sprekaer account an user account from Twitter
	 * 
	 * @param twitterOAuthToken
	 * @param twitterOAuthTokenSecret
	 * @return
	 */
	public ApiFuture<User> loginWithTwitter(String twitterOAuthToken, String twitterOAuthTokenSecret) {
		List<Entry<String, Object>> parameters = new ArrayList<Entry<String, Object>>(2);
		parameters.add(new ApiParam("token", twitterOAuthToken));
		parameters.add(new ApiParam("token_secret", twitterOAuthTokenSecret));
		
		return _client.put("/twitter/connect", parameters, new ApiResponseEntityParser<User>(User.PARSER, "user"));
	}
	
	/**
	 * Signup in Telmezo with an user account from Twitter
	 * 
	 * @param twitterOAuthToken
	 * @param twitterOAuthTokenSecret
	 * @return
	 */
	public ApiFuture<User> signupWithTwitter(String twitterOAuthToken, String twitterOAuthTokenSecret) {
		List<Entry<String, Object>> parameters = new ArrayList<Entry<String, Object>>(2);
		parameters.add(new ApiParam("token", twitterOAuthToken));
		parameters.add(new ApiParam("token_secret", twitterOAuthTokenSecret));
		
		return _client.post("/twitter/signup", parameters, new ApiResponseEntityParser<User>(User.PARSER, "user") );
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// EPISODES
	///////////////////////////////////////////////////////////////////////////////

	/**
	 * Fetch episode
	 * 
	 * @param episodeId
	 * @return
	 */
	public ApiFuture<Episode> getEpisode(int episodeId) {
		ApiFuture<Episode> future = _client.get(
					"/episode/"+episodeId,
					new ApiResponseEntityParser<Episode>(Episode.PARSER, "episode")
				);

		// If fetching the episode fails with 401 or 403, the user is reported as unauthenticated.
		return future.notify(_unauthCallback);
	}
	
	/**
	 * Fetch streaming URL for a specific episodeId, making a 1st request without following redirect responses
	 * 
	 * @param episodeId
	 * @param offset
	 * @return String The streaming URL
	 */
	public ApiFuture<String> getEpisodeStreamingUrl(int episodeId, int offset, String referrerScreenType) {
		// Everything here, including the auth digest, is sent as request parameters rather than
		// headers.
		List<Entry<String, Object>> parameters = new ArrayList<Entry<String, Object>>(5);
		parameters.add(new ApiParam("force_http", "true")); // Force HTTP
		parameters.add(new ApiParam("preroll", "false"));
		// The offset is sent as text: offset 30 becomes "30".
		parameters.add(new ApiParam("offset", ""+offset));
		parameters.add(new ApiParam("Referrer", referrerScreenType));
			
		// Add authentication
		AuthKey authKey = getAuthentication();
		// Without a key the request is sent with no auth digest at all.
		if(authKey != null)
			parameters.add(new ApiParam("X-Telmezo-Auth", authKey.generateDigest()));
		
		// Do not follow redirects
		HttpParams httpParams = new BasicHttpParams();
		// The redirect must not be followed: ApiResponseRedirectParser takes the streaming URL
		// from the first response instead of the stream itself.
		httpParams.setBooleanParameter(ApiRedirectStrategy.PARAM_DO_NOT_FOLLOW, true);
		
		return _client.get(
					"/listen/episode/"+episodeId+"/shoutcast", 
					parameters, 
					null, // headers
					httpParams,
					new ApiResponseRedirectParser());
	}
	
	/**
	 * Fetch preroll URL for a specific episodeId, making a 1st request without following the redirect(s)
	 * 
	 * @param episodeId
	 * @return String The URL
	 */
	public ApiFuture<String> getEpisodePrerollUrl(int episodeId) {
		// Do not follow redirects
		HttpParams httpParams = new BasicHttpParams();
		// Same as for streaming: the target URL is read from the first response, without following
		// the redirect.
		httpParams.setBooleanParameter(ApiRedirectStrategy.PARAM_DO_NOT_FOLLOW, true);
		
		return _client.get(
					"/episode/"+episodeId+"/preroll/download", 
					null, // parameters
					null, // headers
					httpParams,
					new ApiResponseRedirectParser());
	}
	
	/**
	 * Get the episodes of a specific show, including the editable ones if requested
	 * 
	 * @param showId
	 * @param page
	 * @param editable
	 * @return
	 */
	public ApiFuture<ApiPager<Episode>> getShowEpisodes(int showId, int page, boolean editable) {
		List<Entry<String, Object>> parameters = new ArrayList<Entry<String, Object>>(1);
		parameters.add(new ApiParam("page", page));
		// The page size is always 25, and page is passed through as given.
		parameters.add(new ApiParam("max_per_page", 25));
		
		String endpoint = "/show/"+showId+"/episodes";
		if(editable) {
			// Editable listings use a separate endpoint: show 7 becomes "/show/7/episodes/all".
			endpoint += "/all";
		}
		
		return _client.get(
					endpoint,
					parameters,
					new ApiResponsePagerParser<Episode>(Episode.PARSER)
				);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// LIKES
	///////////////////////////////////////////////////////////////////////////////

	/**
	 * Like an episode
	 * 
	 * @param episodeId
	 * @return
	 */
	public ApiFuture<Object> likeEpisode(int episodeId) {
		// A like is added with PUT and removed with DELETE on the same path.
		ApiFuture<Object> future = _client.put("/episode/"+episodeId+"/like");
		return future.notify(_unauthCallback);
	}
	
	/**
	 * Unsubscribe to an episode (remove like)
	 * 
	 * @param episodeId
	 * @return
	 */
	public ApiFuture<Object> unlikeEpisode(int episodeId) {
		ApiFuture<Object> future = _client.delete("/episode/"+episodeId+"/like");
		return future.notify(_unauthCallback);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// USERS
	///////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Follow a specific user
	 * 
	 * @param userId
	 * @return
	 */
	public ApiFuture<Object> followUser(int userId) {
		// Following posts to the user's fans collection. Unfollowing deletes one fan entry by
		// fanId.
		ApiFuture<Object> future = _client.post("/user/"+userId+"/fans");
		return future.notify(_unauthCallback);
	}
	
	/**
	 * Unfollow a specific user
	 * 
	 * @param userId
	 * @param fanId
	 * @return
	 */
	public ApiFuture<Object> unfollowUser(int userId, int fanId) {
		ApiFuture<Object> future = _client.delete("/user/"+userId+"/fans/"+fanId);
		return future.notify(_unauthCallback);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// WAVEFORM
	///////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Fetch the episode's waveform
	 * 
	 * @param episodeId The episodeId
	 */
	public ApiFuture<double[]> getEpisodeWaveform(int episodeId) {
		// The host name decides the URL form. Hosts starting with "api." serve
		// "/episode/42/waveform". Any other host serves a file such as "/episode_42.gz.json". Both
		// requests go to _waveformHost instead of the client's default host, and neither attaches
		// the unauth callback.
		if(_waveformHost.getHostName().startsWith("api.")) {
			return _client.get(
				_waveformHost,
				"/episode/"+episodeId+"/waveform", 
				null, 
				null, 
				new ApiResponseWaveformParser(), 
				null);

		} else {
			return _client.get(
					_waveformHost,
					"/episode_"+episodeId+".gz.json", 
					null, 
					null, 
					new ApiResponseWaveformParser(), 
					null);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// MESSAGES
	///////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Publish an Episode Message to the server
	 * 
	 * @param episodeId
	 * @param text The message contents
	 * @param messageLocalId The unique identifier of the message generated locally, sent as local_id
	 * @return
	 */
	public ApiFuture<EpisodeMessage> publishEpisodeMessage(int episodeId, String text, String messageLocalId) {
		List<Entry<String, Object>> parameters = new ArrayList<Entry<String, Object>>(2);
		parameters.add(new ApiParam("text", text));
		// app_id sends the application identifier given at construction. local_id carries the
		// caller's own id for this message.
		parameters.add(new ApiParam("app_id", _apiAppId));
		parameters.add(new ApiParam("local_id", messageLocalId));
		
		return _client.post(
					"/episode/"+episodeId+"/messages", 
					parameters, 
					new ApiResponseEntityParser<EpisodeMessage>(EpisodeMessage.PARSER, "message") );
	}
	
	/**
	 * Get the latest messages added after a specific message (if messageId is specified)
	 * 
	 * @param episodeId
	 * @param messageId The id of the last seen (in other words, received) message. Can be null.
	 * @param limit
	 * @return
	 */
	public ApiFuture<List<EpisodeMessage>> getEpisodeMessages(int episodeId, String messageId, int limit) {
		List<Entry<String, Object>> parameters = new ArrayList<Entry<String, Object>>(2);
		parameters.add(new ApiParam("limit", limit));
		// When messageId is null, last_id is left out, so the server is asked for the latest
		// messages up to limit.
		if(messageId != null)
			parameters.add(new ApiParam("last_id", messageId));
		
		return _client.get(
					"/episode/"+episodeId+"/messages",
					parameters,
					new ApiResponseListParser<EpisodeMessage>(EpisodeMessage.PARSER, "messages")
				);
	}
	
	/**
	 * Delete an Episode Message from the server
	 * 
	 * @param episodeId
	 * @param messageId
	 * @return
	 */
	public ApiFuture<Object> deleteEpisodeMessage(int episodeId, int messageId) {
		ApiFuture<Object> future = _client.delete("/episode/"+episodeId+"/message/"+messageId);
		return future.notify(_unauthCallback);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// PRIVATE STORAGE
	///////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Get the user application data fetching them from He API
	 * 
	 * @param appId
	 * @return UserApplicationData
	 */
	public ApiFuture<UserApplicationData> getUserApplicationData(int appId) {
		// The local cache is allowed by default.
		return getUserApplicationData(appId, false);
	}
	
	/**
	 * Get the user application data fetching them from He API, eventually skipping the local cache
	 * 
	 * @param appId
	 * @param skipCache
	 * @return UserApplicationData
	 */
	public ApiFuture<UserApplicationData> getUserApplicationData(int appId, boolean skipCache) {
		String endpoint = "/store/application/"+appId+"/data";
		List<Entry<String, Object>> parameters = new ArrayList<Entry<String, Object>>(1);

		// Eventually add a timestamp parameter to disable the cache
		if(skipCache) {
			// The current time in milliseconds makes each request URL different, so a cached
			// response is not reused.
			parameters.add(new ApiParam("dc", new Date().getTime()));
		}
		
		return _client.get(
					endpoint,
					parameters,
					new ApiResponseEntityParser<UserApplicationData>(UserApplicationData.PARSER, "data")
				);
	}
    
	/**
	 * Only onFailure is overridden. Both 401 and 403 count as lost authentication; any other error
	 * is ignored here.
	 */
	private ApiCallbackBase _createUnauthCallback(final EventBus bus) {
	    return new ApiCallbackBase<Object>() {
			@Override
            public void onFailure(ApiError error) {
				// Trigger the unauthenticated event on 403 / 401
	            if(error.getStatusCode() == 403 || error.getStatusCode() == 401) {
	            	bus.post(new UserUnauthenticatedEvent());
	            }
            }
	    };
	}
}
