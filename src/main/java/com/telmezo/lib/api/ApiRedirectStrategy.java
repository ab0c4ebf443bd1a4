package com.telmezo.lib.api;

import com.telmezo.android.http.HttpRequest;
import com.telmezo.android.http.HttpResponse;
import com.telmezo.android.http.ProtocolException;
import com.telmezo.android.http.impl.client.DefaultRedirectStrategy;
import com.telmezo.android.http.params.HttpParams;
import com.telmezo.android.http.protocol.HttpContext;

/**
 * Redirect strategy of the API client: redirects are followed as the default strategy does,
 * except for requests whose params set PARAM_DO_NOT_FOLLOW to true. Those get the redirect
 * response itself, so its Location header can be read.
 */
public class ApiRedirectStrategy extends DefaultRedirectStrategy {

    /**
     * Boolean request parameter: true to receive the redirect response instead of following it.
     */
    public static final String PARAM_DO_NOT_FOLLOW = "com.telmezo.lib.api.redirect.do-not-follow";
    
    @Override
    public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
        // The client passes a wrapper of the request whose params stack holds the request's own
        // params, so the flag set with request.setParams is seen here.
        HttpParams params = request != null ? request.getParams() : null;
        
        if (params != null && params.getBooleanParameter(PARAM_DO_NOT_FOLLOW, false)) {
            return false;
        }
        
        return super.isRedirected(request, response, context);
    }
    
}
