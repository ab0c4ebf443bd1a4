/*
 * Sends HTTP requests to the API on a fixed pool of six worker threads and hands each caller a
 * future that later holds the parsed result or an ApiError. Each public get, post, put or delete
 * overload fills in defaults and builds the request on the caller's thread, adding the culture as
 * a query parameter, form or query parameters, and the standard and auth headers. _enqueueRequest
 * wraps the request in an ApiRequest runnable and submits it to the executor. On a worker thread
 * the runnable runs it through the shared client, which stacks decompression over a private cache
 * over a pooled connection client. It then turns the status and body into success or failure on
 * the future.
 */
package com.telmezo.lib.api;

import com.telmezo.android.http.HttpEntityEnclosingRequest;
import com.telmezo.android.http.HttpHost;
import com.telmezo.android.http.HttpResponse;
import com.telmezo.android.http.HttpVersion;
import com.telmezo.android.http.NameValuePair;
import com.telmezo.android.http.client.HttpClient;
import com.telmezo.android.http.client.entity.UrlEncodedFormEntity;
import com.telmezo.android.http.client.methods.HttpDelete;
import com.telmezo.android.http.client.methods.HttpGet;
import com.telmezo.android.http.client.methods.HttpPost;
import com.telmezo.android.http.client.methods.HttpPut;
import com.telmezo.android.http.client.methods.HttpUriRequest;
import com.telmezo.android.http.client.utils.URIBuilder;
import com.telmezo.android.http.conn.scheme.PlainSocketFactory;
import com.telmezo.android.http.conn.scheme.Scheme;
import com.telmezo.android.http.conn.scheme.SchemeRegistry;
import com.telmezo.android.http.conn.ssl.SSLSocketFactory;
import com.telmezo.android.http.impl.client.DecompressingHttpClient;
import com.telmezo.android.http.impl.client.DefaultHttpClient;
import com.telmezo.android.http.impl.client.DefaultHttpRequestRetryHandler;
import com.telmezo.android.http.impl.client.cache.BasicHttpCacheStorage;
import com.telmezo.android.http.impl.client.cache.CacheConfig;
import com.telmezo.android.http.impl.client.cache.CachingHttpClient;
import com.telmezo.android.http.impl.conn.PoolingClientConnectionManager;
import com.telmezo.android.http.message.BasicNameValuePair;
import com.telmezo.android.http.params.BasicHttpParams;
import com.telmezo.android.http.params.HttpConnectionParams;
import com.telmezo.android.http.params.HttpParams;
import com.telmezo.android.http.params.HttpProtocolParams;
import com.telmezo.lib.api.parser.ApiErrorParser;
import com.telmezo.lib.api.parser.ApiResponseParser;
import com.telmezo.lib.async.AsyncCallback;
import com.telmezo.lib.async.AsyncFutureGroup;
import com.telmezo.lib.async.AsyncFutureImpl;
import com.telmezo.lib.async.AsyncOperation;
import com.telmezo.lib.auth.AuthKey;
import com.telmezo.lib.progress.ProgressProvider;
import com.telmezo.lib.progress.SimulatedProgressProvider;
import com.telmezo.lib.util.HttpClientUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of Telmezo API.
 */
public class ApiClient {
 
    /**
     * Used by ApiRequest to log each request's outcome, while the request factories log build
     * failures through _logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ApiClient.class);
    
    /**
     * HTTP client.
     */
    private final HttpClient _client;

    /**
     * HTTP host.
     */
    private final HttpHost _host;
    
    /**
     * HTTP executor.
     */
    private final ThreadPoolExecutor _executor;
    
    /**
     * Logger.
     */
    private final Logger _logger;
    
    /**
     * User-agent.
     */
    private final String _userAgent;
    
    /**
     * Idenfifier of app using the client.
     */
    private final String _appId;
    
    /**
     * Authentication key.
     */
    private AuthKey _authKey;
    
    /**
     * Preferred culture.
     */
    private String _culture;
    
    /**
     * Initialize ApiClient.
     * 
     * @param host The host of the API.
     * @param userAgent The user-agent sent with every request.
     * @param appId Identifier of the client app.
     */
    public ApiClient(HttpHost host, String userAgent, String appId) {
        // One client is built here and shared by every worker thread; its connection pool of 6
        // matches the executor's 6 threads.
        _client = _createClient();
        // Default target for every overload that takes no explicit host.
        _host = host;
        // The work queue has no bound, so submit never rejects a request. Pending requests wait in
        // submission order. With such a queue the pool never grows past its core size, so up to 6
        // requests run at once, each thread ending after 15 s without work.
        _executor = new ThreadPoolExecutor(6, 6, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        _executor.allowCoreThreadTimeOut(true);
        // Used only by the request factory methods to report a request that could not be built.
        _logger = LoggerFactory.getLogger(ApiClient.class);
        _userAgent = userAgent;
        _appId = appId;
    }

    /**
     * Set preferred culture.
     * 
     * @param culture
     * @return The current object instance.
     */
    public ApiClient setCulture(String culture) {
        // Read when a request URI is built, which happens on the caller's thread before queueing,
        // so a change affects only requests created afterwards.
        _culture = culture;
        return this;
        
    }
    
    /**
     * Set authentication key.
     * 
     * @param auth
     * @return The current object instance.
     */
    public ApiClient setAuth(AuthKey auth) {
        // The digest is generated from this key when headers are added at request creation, so
        // already queued requests keep the digest they were built with.
        _authKey = auth;
        return this;
    }

    /**
     * Get authentication key.
     * 
     * @return AuthKey
     */
    public AuthKey getAuth() {
        return _authKey;
    }
    
    //--------------------------------------------------------------------------------
    //#region HTTP Methods
    //--------------------------------------------------------------------------------
    
    public <T> ApiFuture<T> get(String url, ApiResponseParser<T> parser) {
        // The get overloads chain, each passing null for one more option: params, then headers,
        // then per-request HttpParams. All end on the default host with ApiError.PARSER.
        return this.get(url, null, parser);
    }
    
    public <T> ApiFuture<T> get(String url, List<Entry<String, Object>> params, ApiResponseParser<T> parser) {
        return this.get(url, params, null, parser);
    }
    
    public <T> ApiFuture<T> get(String url, List<Entry<String, Object>> params, Map<String, String> headers, ApiResponseParser<T> parser) {
        return this.get(url, params, headers, null, parser);
    }
    
    public <T> ApiFuture<T> get(String url, List<Entry<String, Object>> params, Map<String, String> headers, HttpParams httpParameters, ApiResponseParser<T> parser) {
        
        // The request is built synchronously here; a null result from the factory means building
        // failed, and _enqueueRequest handles that.
        return this._enqueueRequest(_host, this._createGetRequest(url, params, headers, httpParameters), parser, ApiError.PARSER);
    }
    
    /**
     * The only overload that lets the caller choose the host and error parser; a null errorParser
     * makes non-success statuses fail with a bare ApiError carrying only the status code.
     */
    public <T> ApiFuture<T> get(HttpHost host, String url, List<Entry<String, Object>> params, Map<String, String> headers, ApiResponseParser<T> parser, ApiErrorParser errorParser) {
        return this._enqueueRequest(host, this._createGetRequest(url, params, headers), parser, errorParser);
    }
    
    public <T> ApiFuture<T> post(String url) {
        // With null params no body entity is set, and with a null parser a successful response
        // completes the future with null data.
        return this.post(url, null, null);
    }
    
    public <T> ApiFuture<T> post(String url, List<Entry<String, Object>> params, ApiResponseParser<T> parser) {
        return this.post(url, params, null, parser);
    }
    
    public <T> ApiFuture<T> post(String url, List<Entry<String, Object>> params, Map<String, String> headers, ApiResponseParser<T> parser) {
        // For POST, params go into a UTF-8 form body rather than the query string; only the
        // culture goes into the URI.
        return this._enqueueRequest(_host, this._createPostRequest(url, params, headers), parser, ApiError.PARSER);
    }
    
    public <T> ApiFuture<T> put(String url) {
        // Same defaults as post(url): no body and null data on success.
        return this.put(url, null, null);
    }
    
    public <T> ApiFuture<T> put(String url, List<Entry<String, Object>> params, ApiResponseParser<T> parser) {
        return this.put(url, params, null, parser);
    }
    
    public <T> ApiFuture<T> put(String url, List<Entry<String, Object>> params, Map<String, String> headers, ApiResponseParser<T> parser) {
        // Like POST, params become the form body and only the culture is put in the query string.
        return this._enqueueRequest(_host, this._createPutRequest(url, params, headers), parser, ApiError.PARSER);
    }
    
    public <T> ApiFuture<T> delete(String url) {
        // No params and no parser, so success completes with null data.
        return this.delete(url, null, null);
    }

    public <T> ApiFuture<T> delete(String url, List<Entry<String, Object>> params, ApiResponseParser<T> parser) {
        return this.delete(url, params, null, parser);
    }
    
    public <T> ApiFuture<T> delete(String url, List<Entry<String, Object>> params, Map<String, String> headers, ApiResponseParser<T> parser) {
        // Unlike POST and PUT, DELETE puts params into the query string, since its factory sends
        // no body.
        return this._enqueueRequest(_host, this._createDeleteRequest(url, params, headers), parser, ApiError.PARSER);
    }
    
    private <T> ApiFuture<T> _enqueueRequest(HttpHost host, HttpUriRequest request, ApiResponseParser<T> responseParser, ApiErrorParser errorParser) {
        // A null request means a factory caught an exception while building it. The returned
        // future fails at once with status 400 and nothing is submitted to the executor.
        if (request == null) {
            ApiFutureImpl<T> future = new ApiFutureImpl<T>(request);
            future.handleFailure(new ApiError(400, "Unable to create HTTP request"));
            return future;
            
        } else {
            // The runnable creates its own future in its constructor, so the future exists and can
            // be returned before the worker thread starts running it.
            ApiRequest<T> requestRunnable = new ApiRequest<T>(this._client, host, request, responseParser, errorParser);
            // The work queue has no bound, so this never blocks the caller; the request waits
            // until one of the 6 threads is free.
            this._executor.submit(requestRunnable);
            
            return requestRunnable.getFuture();
        }
    }
    
    //--------------------------------------------------------------------------------
    //#region Factory
    //--------------------------------------------------------------------------------
    
    private HttpGet _createGetRequest(String url, List<Entry<String, Object>> params, Map<String, String> headers) {
        // Delegates with no per-request HttpParams, keeping the client's defaults.
        return this._createGetRequest(url, params, headers, null);
    }
    
    private HttpGet _createGetRequest(String url, List<Entry<String, Object>> params, Map<String, String> headers, HttpParams httpParameters) {
        try {
            // GET params are encoded into the query string together with the culture.
            HttpGet request = new HttpGet(this._createRequestUri(url, params));
            
            // Set additional headers
            this._requestAddHeaders(request, headers);
            
            // Set custom parameters (if any)
            if (httpParameters != null) {
                // Applied only when given, so the common case keeps the client-wide timeouts and
                // charsets.
                request.setParams(httpParameters);
            }
            
            return request;
            
        } catch (Exception e) {
            // Any failure while building, such as a malformed path or an error from digest
            // generation, is logged and turned into null. The caller treats null as a 400 failure.
            this._logger.error(String.format("Unable to create GET request for path %s: %s", url, e.getMessage()), e);
            return null;
        }
    }

    private HttpPost _createPostRequest(String url, List<Entry<String, Object>> params, Map<String, String> headers) {
        try {
            // Passing null params keeps the query string to the culture alone; the params go into
            // the body entity set below.
            HttpPost request = new HttpPost(this._createRequestUri(url, null));
            
            // Set additional headers
            this._requestAddHeaders(request, headers);
            
            // Set entity (if any)
            request.setEntity(this._createRequestEncodedEntity(params));
            
            return request;
            
        } catch (Exception e) {
            this._logger.error(String.format("Unable to create POST request for path %s: %s", url, e.getMessage()), e);
            return null;
        }
    }
    
    private HttpPut _createPutRequest(String url, List<Entry<String, Object>> params, Map<String, String> headers) {
        try {
            // Same layout as POST: the culture goes in the URI and the params in the form body.
            HttpPut request = new HttpPut(this._createRequestUri(url, null));
            
            // Set additional headers
            this._requestAddHeaders(request, headers);
            
            // Set entity (if any)
            request.setEntity(this._createRequestEncodedEntity(params));
            
            return request;
            
        } catch (Exception e) {
            this._logger.error(String.format("Unable to create PUT request for path %s: %s", url, e.getMessage()), e);
            return null;
        }
    }
    
    private HttpDelete _createDeleteRequest(String url, List<Entry<String, Object>> params, Map<String, String> headers) {
        try {
            // DELETE carries its params in the query string, and no entity is attached.
            HttpDelete request = new HttpDelete(this._createRequestUri(url, params));
            
            // Set additional headers
            this._requestAddHeaders(request, headers);

            return request;
            
        } catch (Exception e) {
            this._logger.error(String.format("Unable to create DELETE request for path %s: %s", url, e.getMessage()), e);
            return null;
        }
    }
    
    /**
     * Builds the query string in list order after the culture. Example: path "/items", culture
     * "en", params id=5 and tags=[a,b] give c=en, id=5, tags[]=a, tags[]=b, with URIBuilder doing
     * the encoding.
     */
    private URI _createRequestUri(String path, List<Entry<String, Object>> params) throws URISyntaxException {
        // Read once into a local so the null check and its use see the same value even if
        // setCulture runs meanwhile.
        String culture = this._culture;
        URIBuilder uri = new URIBuilder(path);
        
        // Set culture (if any)
        if (culture != null) {
            // Added first, so it always precedes the caller's parameters in the query string.
            uri.addParameter("c", culture);
        }
        
        // Set parameters (if any)
        if (params != null) {
            for (Entry<String, Object> param : params) {
                // Entries with a null key or value are dropped without error.
                if (param.getKey() != null && param.getValue() != null) {
                    
                    // Collection
                    if (param.getValue() instanceof Collection<?>) {
                        for (NameValuePair pair : this._createListParams(param.getKey(), (Collection<?>)param.getValue())) {
                            uri.addParameter(pair.getName(), pair.getValue());
                        }
                    
                    // Scalar
                    } else {
                        // Scalars use toString, so Integer 5 becomes "5" and Boolean true becomes
                        // "true".
                        uri.addParameter(param.getKey(), param.getValue().toString());
                    }
                }
            }
        }
                
        // Throws URISyntaxException for a malformed path; the factory catches it and returns null.
        return uri.build();
    }
    
    private UrlEncodedFormEntity _createRequestEncodedEntity(List<Entry<String, Object>> params) throws UnsupportedEncodingException {
        // Null params yield no entity, so the request has no body. An empty list still yields an
        // entity, just with an empty form body.
        if (params == null) {
            return null;
            
        } else {
            // Form-encoded as UTF-8; for example, name "a b" with value "x&y" is sent as
            // a+b=x%26y.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(this._createRequestEntityParameters(params), "UTF-8");
            
            // Disable chunk encoding
            entity.setChunked(false);
            
            return entity;
        }
    }
    
    private List<NameValuePair> _createRequestEntityParameters(List<Entry<String, Object>> params) {
        // The size is only a starting capacity, since one collection entry can expand into several
        // pairs.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>(params.size());

        for (Entry<String, Object> param : params) {
            if (param.getKey() != null && param.getValue() != null) {
                // Multiple (ie. Lists)
                if (param.getValue() instanceof Collection<?>) {
                    for (NameValuePair pair : this._createListParams(param.getKey(), (Collection<?>)param.getValue())) {
                        parameters.add(pair);
                    }
                    
                // Scalar
                } else {
                    parameters.add(new BasicNameValuePair(param.getKey(), param.getValue().toString()));
                }
            }
        }
        
        return parameters;
    }

    private List<NameValuePair> _createListParams(String name, Collection<?> values) {
        // An empty collection, or one with only null elements, adds no pair at all, so the
        // parameter is absent from the request.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>(values.size());
        
        for (Object value : values) {
            if (value != null) {
                // Each element is sent under the name with "[]" appended: tags=[a,b] gives
                // tags[]=a and tags[]=b.
                parameters.add(new BasicNameValuePair(name + "[]", value.toString()));
            }
        }
        
        return parameters;
    }
    
    private void _requestAddHeaders(HttpUriRequest request, Map<String, String> headers) {
        // Copied to a local so one request sees a single key for both the null check and the
        // digest.
        AuthKey auth = this._authKey;
        
        // User-Agent
        request.addHeader("User-Agent", this._userAgent);
        
        // App id
        request.addHeader("X-Telmezo-App", this._appId);
        
        // Append custom headers (if any)
        if (headers != null) {
            for (Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    // addHeader appends rather than replaces, so a custom header with the name
                    // User-Agent or X-Telmezo-App sends a second header of that name.
                    request.addHeader(header.getKey(), header.getValue());
                }
            }
        }

        // Authentication, if set and not explicitely given
        if (auth != null && (headers == null || !headers.containsKey("X-Telmezo-Auth"))) {
            // Skipped when the caller passed its own X-Telmezo-Auth header, so an explicit value
            // wins over the stored key.
            request.addHeader("X-Telmezo-Auth", auth.generateDigest());
        }
    }
    
    private HttpClient _createClient() {
        // Supported communication schemes
        SchemeRegistry schemes = new SchemeRegistry();
        // Maps each scheme to its default port and socket factory so the pooling manager can open
        // plain and TLS connections.
        schemes.register(new Scheme("http",  80, PlainSocketFactory.getSocketFactory()));
        schemes.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
        
        // Create a connection manager with custom configuration.
        PoolingClientConnectionManager connManager = new PoolingClientConnectionManager(schemes);
        // Up to 6 connections in total and per route, the same as the executor's thread count, so
        // each worker can hold a connection even when all target one host.
        connManager.setMaxTotal(6);
        connManager.setDefaultMaxPerRoute(6);
        
        // Default HTTP params
        HttpParams params = new BasicHttpParams();
        // The connect timeout is 5 s and the read timeout 30 s. Exceeding either surfaces in
        // ApiRequest.run as an IOException, reported as a network failure with status 0.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpConnectionParams.setSoReuseaddr(params, true);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        // Text is encoded and decoded as UTF-8 unless a response states otherwise, matching the
        // UTF-8 form bodies built above.
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        
        // Create an HttpClient with the pooling connection manager,
        // shared by the threads of the executor
        DefaultHttpClient client = new DefaultHttpClient(connManager, params);
        
        // HttpClient retry handler
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        
        // Disable cookie
        client.setCookieSpecs(null);
        // With no cookie spec and no store, cookies from responses are not kept, so each request
        // carries only the headers built by _requestAddHeaders.
        client.setCookieStore(null);
        
        // Follow redirects (but setting a custom redirect strategy)
        client.setRedirectStrategy(new ApiRedirectStrategy());

        // Setup caching
        CacheConfig cacheConfig = new CacheConfig();
        // Up to 250 responses of at most 32 KiB each are kept in memory.
        cacheConfig.setMaxCacheEntries(250);
        cacheConfig.setMaxObjectSize(32 * 1024);
        cacheConfig.setMaxUpdateRetries(3);
        // Non-shared means the cache acts as a private client cache rather than a shared proxy
        // cache.
        cacheConfig.setSharedCache(false);
                
        // The cache wraps the pooled client, and the decompressing layer returned below wraps the
        // cache, so decompression is applied to responses the cache returns.
        CachingHttpClient cachingHttpClient = new CachingHttpClient(client, new BasicHttpCacheStorage(cacheConfig), cacheConfig);
        
        // Setup HTTP compression output handling
        return new DecompressingHttpClient(cachingHttpClient);
    }
    
    //#endregion
    //--------------------------------------------------------------------------------
    
    //--------------------------------------------------------------------------------
    //#region Private classes
    //--------------------------------------------------------------------------------
    
    /**
     * Api request.
     */
    private final class ApiRequest<T> implements Runnable {

        /**
         * HTTP client.
         */
        private final HttpClient _client;
        
        /**
         * HTTP host.
         */
        private final HttpHost _host;
        
        /**
         * HTTP request.
         */
        private final HttpUriRequest _request;

        /**
         * API future.
         */
        private final ApiFutureImpl<T> _future;
        
        /**
         * Response API parser.
         */
        private final ApiResponseParser<T> _responseParser;
        
        /**
         * API error parser.
         */
        private final ApiErrorParser _errorParser;
        
        /**
         * Initialize.
         * 
         * @param client
         * @param host
         * @param request
         * @param responseParser
         * @param errorParser
         */
        public ApiRequest(HttpClient client, HttpHost host, HttpUriRequest request, ApiResponseParser<T> responseParser, ApiErrorParser errorParser) {
            // Assigned once and only read in run, which executes on a single worker thread.
            _client         = client;
            _host           = host;
            _request        = request;
            // The future is built from the request, so aborting through the future aborts this
            // HTTP request.
            _future         = new ApiFutureImpl<T>(request);
            _responseParser = responseParser;
            _errorParser    = errorParser;
        }

        /**
         * Get API future.
         * 
         * @return The future of this request.
         */
        public ApiFuture<T> getFuture() {
            // Returned to the caller by _enqueueRequest right after submission, before run starts.
            return _future;
        }
        
        /**
         * Execute HTTP request.
         */
        public void run() {
            
            // Every path through the block below ends in exactly one handleSuccess or
            // handleFailure call, including the exception paths.
            try {
                // The time logged below covers sending the request and reading the whole body.
                long beginTime = System.currentTimeMillis();
                
                // Execute HTTP request
                HttpResponse httpResponse = this._client.execute(_host, _request);

                // Get the response status code
                int httpStatusCode = httpResponse.getStatusLine().getStatusCode();

                // Get the response body (this also will release the HTTP response)
                String body = HttpClientUtil.processEntityAndReleaseResources(_request, httpResponse);

                // Log request
                String logMessage = "API Request: " + _request.getMethod() + " " + _request.getURI() + " status: " + httpStatusCode + " time: " + (System.currentTimeMillis() - beginTime) + "ms";
                
                // Server errors (5xx) are logged as warnings; every other status, 4xx included,
                // goes to info.
                if (httpStatusCode >= 500 && httpStatusCode < 600) {
                    ApiClient.logger.warn(logMessage);
                    
                } else {
                    ApiClient.logger.info(logMessage);
                }
                
                // Check if the request has been successful
                if (httpStatusCode >= 200 && httpStatusCode < 400) {
                    
                    // Parse the response
                    T data;

                    // Both 2xx and 3xx count as success. The parser gets all response headers plus
                    // the body and signals a parse failure by returning null.
                    if (_responseParser != null) {
                        data = _responseParser.parse(httpResponse.getAllHeaders(), body);
                    } else {
                        // With no parser, for example post(url), success carries null data.
                        data = null;
                    }
                    
                    // Check if the response has been parsed or not
                    if (_responseParser != null && data == null) {
                        // Only a failing parser reaches this; the message includes up to the first
                        // 30 characters of the body to help identify the unexpected content.
                        _future.handleFailure(new ApiError(500, "Unable to parse from API (status: " + httpStatusCode + ", body length: " + body.length() + ", body start with: " + body.substring(0, Math.min(30, body.length())) + ")"));
                        
                    } else {
                        // Reached either when the parser produced data or when no parser was set.
                        _future.handleSuccess(data);
                    }

                // Request error
                } else {
                    
                    // Parse the error
                    if (_errorParser != null) {
                        // The error parser builds the ApiError from the status code and raw body.
                        _future.handleFailure(_errorParser.parse(httpStatusCode, body));
                        
                    // Failure
                    } else {
                        // Only reachable through the get overload that accepts an explicit
                        // errorParser, when it is null.
                        _future.handleFailure(new ApiError(httpStatusCode));
                    }
                }
                
            // Handle IO error
            } catch (IOException e) {
                // IOException covers connection and read timeouts as well as network failures.
                ApiClient.logger.warn(String.format("Network error while executing request %s %s: %s", _request.getMethod(), _request.getURI(), e.getMessage()), e);
                // Status 0 marks a failure where no HTTP status was obtained.
                _future.handleFailure(new ApiError(0, "The network is currently unavailable or too slow"));

            // Handle error
            } catch (Exception e) {
                ApiClient.logger.warn(String.format("Unexpected error while executing request %s %s: %s", _request.getMethod(), _request.getURI(), e.getMessage()), e);
                // Catches anything else, including exceptions thrown by the response or error
                // parser, and reports it as status 400.
                _future.handleFailure(new ApiError(400, "An unexpected error occured while handling your request"));
            }
        }
    }
    
    /**
     * Static, holding no reference to the outer client; it only adds ApiFuture typing,
     * cancellation and progress to the generic future.
     */
    private static final class ApiFutureImpl<R> extends AsyncFutureImpl<R, ApiError> implements ApiFuture<R> {
        
        public ApiFutureImpl(HttpUriRequest request) {
            // The abort operation and the progress source are both derived from the request passed
            // in.
            super(_createOperation(request), _createProgressProvider(request));
        }
        
        public ApiFuture<R> notify(AsyncFutureGroup group) {
            // Narrows the return type so calls chained on an ApiFuture keep the ApiFuture type.
            return (ApiFuture<R>)super.notify(group);
        }
        
        public ApiFuture<R> notify(AsyncCallback<R, ApiError> callback) {
            return (ApiFuture<R>)super.notify(callback);
        }
        
        private static AsyncOperation _createOperation(final HttpUriRequest request) {
            return new AsyncOperation() {
                public void abort() {
                    // Cancelling through the future aborts the underlying HTTP request.
                    request.abort();
                }
            };
        }
        
        private static ProgressProvider _createProgressProvider(HttpUriRequest request) {
            
            // Real progress is used only when the request has a body and that body entity itself
            // implements ProgressProvider.
            if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() instanceof ProgressProvider) {
                return (ProgressProvider)((HttpEntityEnclosingRequest)request).getEntity();
                
            } else {
                // GET and DELETE requests, and bodies that do not report progress, get simulated
                // progress instead.
                return new SimulatedProgressProvider(2000);
            }
        }
    }
    
    //#endregion
    //--------------------------------------------------------------------------------
}
