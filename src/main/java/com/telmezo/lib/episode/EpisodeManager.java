package com.telmezo.lib.episode;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.async.AsyncManager;
import com.telmezo.lib.events.EpisodeMessageDeleteStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

/**
 * Sends and deletes episode messages and reports each state change on the event bus.
 */
public class EpisodeManager {
	private final EventBus 			_bus;
	private final AsyncManager 		_asyncManager;
	private final ApiManager 		_apiManager;
	private final File				_tmpDir;

	public EpisodeManager(EventBus bus, AsyncManager asyncManager, ApiManager apiManager, File tmpDir) {
		_bus = bus;
		_asyncManager = asyncManager;
		_apiManager = apiManager;
		_tmpDir = tmpDir;
	}

	/**
	 * Send a message in an episode feed.
	 * Before perform the HTTP request the message is posted on the event bus
	 * so that listeners can display it immediately.
	 * 
	 * Once the request has been completed, the message status is updated and
	 * a new event carrying the same message is posted, so that listeners can
	 * mark it as completed or error.
	 */
	public void sendMessage(final int episodeId, final String text, boolean owner) {
	    // Get the user
	    User user = Managers.getManager(UserManager.class).getUser();
	    // Without a signed-in user nothing is created or sent, and no event is posted.
	    if(user != null) {
    		// Create a local message, not yet published
	        final EpisodeMessage message = new EpisodeMessage(0);
	        // Random 130 bits local id, practically unique
	        message.setLocalId(new BigInteger(130, new SecureRandom()).toString(32));
	        // The local id above has at most 26 base-32 digits (130 bits / 5 bits per digit),
	        // fewer when leading bits are zero. It is also passed with the publish request.
	        message.setEpisodeId(episodeId);
    		message.setText(text);
    		message.setCreatedAt(new Date());
    		
    		// Set the author info
    		message.setAuthorId(user.getUserId());
    		message.setAuthorFullname(user.getFullname());
    		message.setAuthorSiteUrl(user.getSiteUrl());
    		// The author image stays null when the user has no image.
    		message.setAuthorImageUrl(user.getImage() != null ? user.getImage().getLargeUrl() : null);
    		message.setAuthorOwner(owner);
    		
    		// Send message
    		this.sendMessage(message);
	    }
	}
	
	/**
	 * Publish the input message, posting on the event bus its sending state
	 * and whether it was a success or failure
	 */
	public void sendMessage(final EpisodeMessage message) {
		// Set message as sending
		message.setMetadata("status", EpisodeMessage.Status.SENDING);
		// Status is set before posting, so listeners reading the metadata see SENDING. Calling
		// this again with the same message object reuses its local id.
		_bus.post(new EpisodeMessageSendStateChangeEvent(message, EpisodeMessageSendStateChangeEvent.State.SENDING));
		
		// Publish message
		_apiManager.publishEpisodeMessage(message.getEpisodeId(), message.getText(), message.getLocalId()).notify(new ApiCallbackMainThread<EpisodeMessage>(new ApiCallbackBase<EpisodeMessage>() {
			@Override
			public void onSuccess(EpisodeMessage result) {
				// Update the original message with the published id and flag it as completed
				message.setMessageId(result.getMessageId());
				// The same instance is updated and posted again. The server id is copied before
				// listeners get the SUCCESS event.
				message.setMetadata("status", EpisodeMessage.Status.SEND_SUCCESS);
				_bus.post(new EpisodeMessageSendStateChangeEvent(message, EpisodeMessageSendStateChangeEvent.State.SUCCESS));
			}
			
			@Override
			public void onFailure(ApiError error) {
				message.setMetadata("status", EpisodeMessage.Status.SEND_FAILURE);
				// Only the failure event carries the ApiError.
				_bus.post(new EpisodeMessageSendStateChangeEvent(message, EpisodeMessageSendStateChangeEvent.State.FAILURE, error));
			}
		}));
	}
	
	/**
	 * Delete the input (published) message, posting on the event bus a message
	 * indicating whether it was a success or failure
	 */
	public void deleteMessage(final EpisodeMessage message) {
		// Set message as deleting
		message.setMetadata("status", EpisodeMessage.Status.DELETING);
		// The delete uses the server message id, which is copied onto the message when publishing
		// succeeds. The in-progress state here is SENDING.
		_bus.post(new EpisodeMessageDeleteStateChangeEvent(message, EpisodeMessageDeleteStateChangeEvent.State.SENDING));
		
		// Delete message
		_apiManager.deleteEpisodeMessage(message.getEpisodeId(), message.getMessageId()).notify(new ApiCallbackMainThread<Object>(new ApiCallbackBase<Object>() {
			@Override
			public void onSuccess(Object result) {
				// Flag the original message as deleted
				message.setMetadata("status", EpisodeMessage.Status.DELETE_SUCCESS);
				_bus.post(new EpisodeMessageDeleteStateChangeEvent(message, EpisodeMessageDeleteStateChangeEvent.State.SUCCESS));
			}
			
			@Override
			public void onFailure(ApiError error) {
				message.setMetadata("status", EpisodeMessage.Status.DELETE_FAILURE);
				// Unlike a send failure, no ApiError is attached.
				_bus.post(new EpisodeMessageDeleteStateChangeEvent(message, EpisodeMessageDeleteStateChangeEvent.State.FAILURE));
			}
		}));
	}
}
