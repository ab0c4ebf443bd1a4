/*
 * Turns the outcome of a ban request into a UserBanChangeEvent with SUCCESS or FAILURE state,
 * posted on the UserManager's event bus. Both fields must be set before the callback fires.
 */
package com.telmezo.lib.user;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.events.UserBanChangeEvent;

class UserBanCallback extends ApiCallbackBase<Object> {

    UserManager userManager;
    int bannedId;

    @Override
    public void onSuccess(Object result) {
        userManager._eventBus.post(new UserBanChangeEvent(bannedId, UserBanChangeEvent.State.SUCCESS));
    }

    @Override
    public void onFailure(ApiError error) {
        userManager._eventBus.post(new UserBanChangeEvent(bannedId, UserBanChangeEvent.State.FAILURE));
    }
}
