package com.telmezo.lib.util;

import com.telmezo.android.http.HttpResponse;
import com.telmezo.android.http.client.methods.HttpUriRequest;
import com.telmezo.android.http.util.EntityUtils;

import java.io.IOException;

/**
 * HTTP client utilities
 */
public abstract class HttpClientUtil {

	/**
	 * Consume the response entity (if any) and close the response connections
	 */
	public static String processEntityAndReleaseResources(HttpUriRequest httpRequest, HttpResponse httpResponse) throws IOException {
        String body = "";

        // Process the response body
        if (httpResponse.getEntity() != null) {
        	// The body is read before consume, because consumed content cannot be read again. With
        	// no entity the result is "".
        	body = EntityUtils.toString(httpResponse.getEntity());
        }

    	// Release the response resources
        if (httpResponse.getEntity() != null) {
            try {
            	// Release errors are ignored so the body already read is still returned.
            	EntityUtils.consume(httpResponse.getEntity());
            }
            catch(Exception e) { }
        }

        return body;
	}

}
