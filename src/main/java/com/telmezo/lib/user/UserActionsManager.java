/*
 * Applies like, unlike, follow and unfollow optimistically. Each method first posts the new state
 * on the event bus, so listeners update at once, then sends the matching API request. If the
 * request fails, the callback posts the opposite state to roll listeners back; success posts
 * nothing more. Unfollowing needs the signed-in user's id from UserManager and does nothing when
 * no user is signed in.
 */
package com.telmezo.lib.user;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.events.EpisodeLikeChangeEvent;
import com.telmezo.lib.events.UserFollowChangeEvent;

import de.greenrobot.event.EventBus;

public class UserActionsManager {

    private final ApiManager _api;
    private final EventBus _bus;
    private final UserManager _userManager;

    public UserActionsManager(EventBus bus, ApiManager api, UserManager userManager) {
        _bus = bus;
        _api = api;
        _userManager = userManager;
    }

    /**
     * Example: likeEpisode(42) posts (42, liked) immediately; if the server call fails, (42, not
     * liked) follows.
     */
    public final void likeEpisode(final int episodeId) {
        _bus.post(new EpisodeLikeChangeEvent(episodeId, true));

        // Async server-side like
        _api.likeEpisode(episodeId).notify(new ApiCallbackBase<Object>() {

            @Override
            public void onFailure(ApiError error) {
                // Rolls back the optimistic event posted before the request.
                _bus.post(new EpisodeLikeChangeEvent(episodeId, false));
            }

        });
    }

    public final void unlikeEpisode(final int episodeId) {
        _bus.post(new EpisodeLikeChangeEvent(episodeId, false));

        // Async server-side unlike
        _api.unlikeEpisode(episodeId).notify(new ApiCallbackBase<Object>() {

            @Override
            public void onFailure(ApiError error) {
                _bus.post(new EpisodeLikeChangeEvent(episodeId, true));
            }

        });
    }

    /**
     * Unlike unfollowUser, this call sends only the followed id and does not check for a signed-in
     * user.
     */
    public final void followUser(final int followedId) {
        _bus.post(new UserFollowChangeEvent(followedId, true));

        _api.followUser(followedId).notify(new ApiCallbackBase<Object>() {

            @Override
            public void onFailure(ApiError error) {
                _bus.post(new UserFollowChangeEvent(followedId, false));
            }

        });
    }

    public final void unfollowUser(final int followedId) {
        // When no user is signed in, neither the event nor the request is sent, so the call has no
        // effect.
        User loggedUser = _userManager.getUser();

        // Todo: handle the user logged out case
        if (loggedUser != null) {
            _bus.post(new UserFollowChangeEvent(followedId, false));

            _api.unfollowUser(followedId, loggedUser.getUserId()).notify(new ApiCallbackBase<Object>() {

                @Override
                public void onFailure(ApiError error) {
                    _bus.post(new UserFollowChangeEvent(followedId, true));
                }

            });
        }
    }
}
