package com.telmezo.lib.api;

import android.annotation.SuppressLint;

import com.telmezo.lib.api.parser.ApiErrorParser;

/**
 * Error of an API call: the HTTP status code (0 for a network failure) and a message.
 */
public class ApiError {

    /**
     * Parser of the error body the API sends with 4xx and 5xx responses.
     */
    public final static ApiErrorParser PARSER = new ApiErrorParser();
    
    private final int _statusCode;
    private final String _message;
    
    /**
     * The message is a default one naming the status code.
     */
    public ApiError(int statusCode) {
        this(statusCode, null);
    }
    
    /**
     * A null message is replaced by a default one naming the status code.
     */
    public ApiError(int statusCode, String message) {
        _statusCode = statusCode;
        _message = message != null ? message : createDefaultMessage(statusCode);
    }
    
    public int getStatusCode() {
        return _statusCode;
    }
    
    public String getMessage() {
        return _message;
    }
    
    /**
     * True for 400..499. A network failure (0) and server errors are not client errors.
     */
    public boolean isClientError() {
        return _statusCode >= 400 && _statusCode < 500;
    }
    
    /**
     * True for 401 and 403: the credentials are missing, invalid or not allowed to do this.
     */
    public boolean isUnauthorized() {
        return _statusCode == 401 || _statusCode == 403;
    }
    
    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("ApiError (status: %d, message: %s)", _statusCode, _message);
    }
    
    /**
     * The message used when the response carries none.
     */
    public static String createDefaultMessage(int statusCode) {
        return "An error occurred while contacting the server (status: " + statusCode + ")";
    }
}
