package com.telmezo.lib.events;

/**
 * Event for an API call refused with 401 or 403: the credentials of the signed-in user are no
 * longer valid.
 */
public class UserUnauthenticatedEvent {

}
