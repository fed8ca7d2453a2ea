/*
 * Wraps one shared Apache HttpClient that sends RestRequest subclasses to the service, either
 * blocking on the caller's thread through execute or on the supplied Executor through
 * executeAsync. Each request builds its HttpRequestBase in createRequest and gets API-key and
 * device-uid headers. Interceptors add the client version and gzip headers. Only a 200 response
 * reaches parseResponse, and gzip bodies are unwrapped before that. Afterwards the response entity
 * is consumed so that the pooled connection returns to the manager. buildUri reads the base
 * address on every call from the static, mutable baseUri.
 */
package com.norlavik.service.rest;

import android.net.Uri;

import com.norlavik.device.DeviceSession;
import com.norlavik.library.DebugSettings;
import com.norlavik.service.ClientSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {
    private static final Logger LOG = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * Public and static: changing it affects every later buildUri call, including queued async
     * requests whose createRequest has not run yet.
     */
    public static ServerUri baseUri = ServerUri.BASE_URI;
    /**
     * Read once when the class loads, and prepended to every relative path that buildUri receives.
     */
    private static final String serverPath = DebugSettings.getServerPath("/indoors/rest/");

    private final DefaultHttpClient httpClient;
    private final ThreadSafeClientConnManager connManager;
    public ObjectMapper mapper;
    private Executor executor;

    public RestClient(Executor executor) {
        this.executor = executor;
        mapper = new ObjectMapper();

        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        // Both the connect and socket-read timeouts are 60000 ms, so a stalled server fails a
        // request after one minute.
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        X509HostnameVerifier verifier;
        if (DebugSettings.getServerUrl() != null) {
            verifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        } else {
            verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        }
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(verifier);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 80)); // fallback port
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(connManager, params);
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                // Every request sent through this client carries the platform and library version.
                request.addHeader("x-indoors-version", "android;2.4.0_20");
            }
        });
        // request gzip
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(
                    final HttpRequest request,
                    final HttpContext context) {
                // Only added when absent, so a request that sets its own Accept-Encoding keeps it.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });
        // decode gzip
        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {

            public void process(
                    final HttpResponse response,
                    final HttpContext context) {
                HttpEntity entity = response.getEntity();
                // a response without a body, such as 204, has no entity
                Header ceheader = entity == null ? null : entity.getContentEncoding();
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    // Wraps on the first gzip codec and returns at once, so the entity is never
                    // wrapped twice.
                    for (HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public Executor getExecutor() {
        return executor;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Decompresses lazily: each getContent call wraps the underlying stream in a new
     * GZIPInputStream.
     */
    private static class GzipEntity extends HttpEntityWrapper {
        public GzipEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent()
                 {
            try {
                return new GZIPInputStream(wrappedEntity.getContent());
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public long getContentLength() {
            // The Content-Length header counts compressed bytes, so the decompressed length is
            // reported as unknown (-1).
            return -1;
        }

    }

    /**
     * The cast to T is erased, so a checked exception is thrown without being declared. The method
     * never returns, but its RuntimeException return type lets callers write throw sneakyThrow(t)
     * so the compiler treats the statement as ending the flow.
     */
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * session must not be null. The uid is read from the DeviceSession singleton each time a
     * request is sent.
     */
    private void addAuthHeaders(HttpRequestBase request, ClientSession session) {

        request.addHeader("x-indoors-api-key", session.getApiKey());
        request.addHeader("x-indoors-uid", "" + DeviceSession.INSTANCE.uid);
    }

    /**
     * Runs on the caller's thread and returns parseResponse's value without touching the callback.
     * Any non-200 status, even 204, becomes an HttpResponseException. That is an IOException, so
     * it is rethrown unchecked like network errors. parseResponse runs before finally consumes the
     * entity, so parsers must finish reading the body inside it.
     */
    public <T> T execute(ClientSession session, RestRequest<T> request) {
        HttpRequestBase req = request.createRequest();
        addAuthHeaders(req, session);
        HttpResponse response = null;
        try {
            response = httpClient.execute(req);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            }
            return request.parseResponse(response);
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            // consumeContent releases the connection to the ThreadSafeClientConnManager. Without
            // it the connection would stay leased and the pool could run dry.
            if (response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    LOG.error("consume content", e);
                }
            }
        }
    }

    /**
     * Results go only to the request's callback, on an executor thread. If the executor rejects
     * the task, onError runs at once on the calling thread.
     */
    public void executeAsync(final ClientSession session, final RestRequest<?> request) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpRequestBase req = request.createRequest();
                        addAuthHeaders(req, session);
                        HttpResponse response = null;
                        try {
                            response = httpClient.execute(req);
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                request.deliverResponse(response);
                            } else {
                                HttpResponseException ex = new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                                request.onError(ex);
                            }
                        } finally {
                            if (response != null && response.getEntity() != null) {
                                try {
                                    response.getEntity().consumeContent();
                                } catch (IOException e) {
                                    LOG.error("consume content", e);
                                }
                            }
                        }
                    } catch (UnknownHostException ex) {
                        request.onError(ex);
                    } catch (SocketTimeoutException ex) {
                        request.onError(ex);
                    } catch (IOException ex) {
                        request.onError(ex);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            LOG.error("check http requests, executor overloaded!", e);
            request.onError(e);
        }
    }

    /**
     * Subclasses supply createRequest and parseResponse. Both are package-private, so only classes
     * in this package can implement them. The callback may be null, in which case results are
     * dropped and only errors are logged.
     */
    public static abstract class RestRequest<T> {
        /**
         * Written only by deliverResponse and holds the last parsed value.
         */
        private T result;
        private final ResultCallback<T> callback;

        public RestRequest(ResultCallback<T> callback) {
            this.callback = callback;
        }

        abstract T parseResponse(HttpResponse response);

        abstract HttpRequestBase createRequest();

        /**
         * Called only from executeAsync. An exception from parseResponse, or from
         * callback.onSuccess itself, ends in onError, so a failing onSuccess also triggers onError
         * for the same request.
         */
        private void deliverResponse(HttpResponse response) {
            try {
                result = parseResponse(response);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            } catch (Exception e) {
                onError(e);
            }
        }

        /**
         * Logs a warning with the exception class and message before forwarding, so errors are
         * recorded even without a callback.
         */
        public void onError(Exception e) {
            LOG.warn(e.getClass().getName() + ": " + e.getMessage());
            if (callback != null) {
                callback.onError(e);
            }
        }

        public interface ResultCallback<T> {
            public void onSuccess(T result);

            public void onError(Exception e);
        }
    }

    /**
     * path() replaces the base Uri's path and keeps its scheme and authority. For example, with
     * serverPath /indoors/rest/ and path accounts, the result path is /indoors/rest/accounts on
     * the base host.
     */
    public static Uri buildUri(String path) {
        return baseUri.getUri().buildUpon().path(serverPath + path).build();
    }

    /**
     * Enum values are built once, when the class first loads, so a debug URL set after that has no
     * effect on them.
     */
    public enum ServerUri {
        BASE_URI(Uri.parse("https://api.locationservice.example:443/")),
        BASE_URI_FALLBACK_80(Uri.parse("http://api.locationservice.example:80/")),
        BASE_URI_FALLBACK_SECURE_80(Uri.parse("https://secureapi.locationservice.example:80/"));

        private final Uri uri;

        /**
         * The uri parameter is reassigned before the field is stored. When
         * DebugSettings.getServerUrl returns non-null, all three entries end up with that same
         * Uri.
         */
        private ServerUri(Uri uri) {
            String debugUrl = DebugSettings.getServerUrl();
            if (debugUrl != null) {
                uri = Uri.parse(debugUrl);
            }
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
