/*
 * Runs one HTTP GET or POST on a NetworkTaskManager pool thread and turns the body into a result
 * with a caller-supplied converter. compute takes an HttpRequest from the provider, fetchWithRetry
 * tries it with growing timeouts, and fetch dispatches by method and notifies the listener, while
 * the GET and POST paths record each request in HttpLogEntry stats. Between network steps the code
 * calls checkAbort, so a cancel or pause ends the attempt with an exception. RequestTaskBuilder
 * applies defaults, can bind the task to an activity, and can enqueue it directly as a Single.
 */
package com.pf.common.network;

import android.app.Activity;
import android.net.TrafficStats;
import android.net.Uri;
import android.util.Pair;

import com.google.common.collect.ImmutableList;
import com.pf.common.base.Preconditions2;
import com.pf.common.io.IO;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpLogEntry;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

/**
 * A long running task such as to fetch page content from a web server which runs on a thread
 * pool. A task can be cancelled manually by {@link #cancel(boolean)} or automatically when the
 * {@link android.app.Activity Activity} that it is bound to is destroyed.
 */
public final class RequestTask<Result> extends NetworkTask<Result> {

    /**
     * Connect and read timeouts in milliseconds for the retried attempts; fetchWithRetry adds a
     * final 21000 ms attempt after them.
     */
    private static final List<Integer> RETRY_TIMEOUTS = ImmutableList.of(3000, 6000);
	/**
	 * Tag applied to this thread's socket traffic through TrafficStats while a POST runs.
	 */
	private final int trafficTag = 0xf003;
    private static final ResponseListener NO_OP_LISTENER = new ResponseListener() {
        @Override
        public void onRespond(String url, String response) {}
    };

	/**
	 * Asked once per compute call, so every retry in that run reuses the same request object.
	 */
	private final ValueProvider<HttpRequest> urlProvider;
    private final Converter<Result> responseConverter;
    private final RequestMethod requestMethod;
    private final List<Pair<String, String>> headers;
    private final ResponseListener listener;

	/**
	 * Construct a request task
	 */
    private RequestTask(final RequestTaskBuilder<Result> builder) {
        super(builder.priority);
		urlProvider = builder.urlProvider;

        responseConverter = builder.converter;
        requestMethod = builder.method;
        headers = builder.headers.build();
        listener = builder.listener;
    }

	@Override
	protected Result compute() {
		try {
			// The converter sees only a fully read body; any exception, conversion errors
			// included, is rethrown through Exceptions.propagate so NetworkTask.run can record it
			// on the future.
			return responseConverter.convert(fetchWithRetry(urlProvider.get()));
		} catch (Throwable e) {
			throw Exceptions.propagate(e);
		}
	}

	public HttpRequest buildRequest() {
		return urlProvider.get();
	}

	/**
	 * Up to three attempts: a first try with 3000 ms timeouts fails and is logged at debug, a
	 * second with 6000 ms fails, and a last with 21000 ms either returns or is logged as an error
	 * and rethrown. A pause abort skips all remaining attempts at once.
	 */
	private String fetchWithRetry(HttpRequest url) {
		for (Integer timeout : RETRY_TIMEOUTS) {
			try {
				return fetch(url, timeout);
			} catch (NetworkTask.AbortByPausedException e) {
				throw Exceptions.propagate(e);
			} catch (Throwable th) {
				Log.d("RequestTask", "retry " + url.buildUrl() + " with error", th);
			}
		}

        try {
			return fetch(url, 21 * 1000);
        } catch (Throwable th) {
            Log.e("RequestTask", "URL:" + url.buildUrl() + ", failed with exception", th);
            throw Exceptions.propagate(th);
        }
    }
	
	private String fetch(HttpRequest request, int timeout) {
        String response;

        switch (requestMethod) {
            case POST:
                response = fetchPost(request, timeout);
				break;
            case GET:
                response = fetchGet(request, timeout);
				break;
            default:
                throw new AssertionError();
        }

        // The listener only hears about successful fetches, because a failed attempt throws before
        // reaching this line.
        listener.onRespond(request.buildUrl(), response);
        return response;
    }

    /**
     * Download text content from input post url as String
     */
	private String fetchPost(HttpRequest url, int timeout) {
        // Checked before any work, so a task paused or cancelled between retries opens no new
        // connection.
        checkAbort();
        

        int httpId = HttpLogEntry.nextRequestId();
        InputStream inputStream = null;
        HttpURLConnection c = null;
        DataOutputStream wr = null;
        HttpLogEntry.Builder builder = new HttpLogEntry.Builder(httpId);

        try {
            if (url == null) {
                throw new RuntimeException("Input HttpRequest is null");
            }

            String postUrl = url.getBaseUrl();

            if (postUrl == null) {
                throw new RuntimeException("Bad post url");
            }

            // Cleared in finally, so the tag does not carry over to the next task this pool thread
            // runs.
            TrafficStats.setThreadStatsTag(trafficTag);

	        HttpLogEntry.Builder entry = builder.setUri(Uri.parse(url.buildUrl()))
			        .setRetries(0)
			        .setCategory(requestMethod.name)
			        .start();

	        NetTask.putStats(httpId, entry);

            // Multipart mode needs both the form-data tag and file parameters; it posts to the
            // full built URL and streams file parts, while the other branch posts to the base URL
            // with the parameters as a URL-encoded UTF-8 body.
            if (url.getTag().equals("multipart/form-data") && url.hasFileParams()) {
                URL obj = new URL(url.buildUrl());
                c = (HttpURLConnection) obj.openConnection();

                c.setConnectTimeout(timeout);
                c.setReadTimeout(timeout);

                System.setProperty("http.maxConnections", String.valueOf(10));
                checkAbort();

                c.setRequestMethod(requestMethod.name);
                c.setRequestProperty("User-Agent", "Mozilla/5.0");
                // The boundary is built from the current time in hex, and the same value goes into
                // the header and to writeFileParts so the server can split the parts.
                String boundary = "====" + Long.toHexString(System.currentTimeMillis()) + "====";
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                for (Pair<String, String> defaultHeader : headers) {
                    c.addRequestProperty(defaultHeader.first, defaultHeader.second);
                }

                c.setDoOutput(true);
                wr = new DataOutputStream(c.getOutputStream());
                // writeFileParts reports failure by returning false; it becomes an IOException so
                // the attempt fails and can be retried.
                if (!url.writeFileParts(wr, boundary)) {
                    throw new IOException("A file part failed to write");
                }
            } else {
                URL obj = new URL(postUrl);
                c = (HttpURLConnection) obj.openConnection();

                c.setConnectTimeout(timeout);
                c.setReadTimeout(timeout);

                System.setProperty("http.maxConnections", String.valueOf(10));
                checkAbort();

                c.setRequestMethod(requestMethod.name);
                c.setRequestProperty("User-Agent", "Mozilla/5.0");

                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                for (Pair<String, String> defaultHeader : headers) {
                    c.addRequestProperty(defaultHeader.first, defaultHeader.second);
                }

                c.setDoOutput(true);
                String urlParameters = url.toEncodedQueryString();
                wr = new DataOutputStream(c.getOutputStream());
                wr.write(urlParameters.getBytes("UTF-8"));
                wr.flush();
                wr.close();
            }

            // getResponseCode sends the request and waits for the status; the
            // X-Android-Response-Source header gives the log entry its name.
            entry = builder.setCode(c.getResponseCode())
		            .setName(c.getHeaderField("X-Android-Response-Source"))
		            .finish();
	        NetTask.putStats(httpId, entry);

            if(NetworkTaskManager.isVerbose()){
                Log.d("RequestTask", "POST URL:" + url.buildUrl());
            }

            // Unlike fetchGet there is no explicit status check; HttpURLConnection.getInputStream
            // throws an IOException for error statuses, which fails the attempt.
            inputStream = c.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String result;
            StringBuilder responseBody = new StringBuilder();

            // readLine drops line terminators, so lines are joined without them: a body of a,
            // newline, b becomes ab with content length 2, counted in characters rather than
            // bytes. checkAbort runs per line so a long body can be stopped.
            while ((result = in.readLine()) != null) {
                checkAbort();
                responseBody.append(result);
            }

            long length = responseBody.length();
            builder.setContentLength(length);

            in.close();

            checkAbort();
            String ret = responseBody.toString();

            if (NetworkTaskManager.isVerbose()) {
                Log.d("RequestTask", "POST URL:" + url.buildUrl() + ", response = " + ret);
            }

            return ret;
        } catch (Throwable ex) {
            throw Exceptions.propagate(ex);
        } finally {
            TrafficStats.clearThreadStatsTag();
            
            // Mirrors the early null guard; otherwise the log entry gets markStreamed on success
            // and failure alike.
            if (url != null) {
	            NetTask.putStats(httpId, builder.markStreamed());
            }

            // Streams are closed quietly so a close error cannot replace the original exception,
            // and the connection is disconnected last.
            IO.closeQuietly(inputStream);
            IO.closeQuietly(wr);

            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Download text content from input get url as String
     */
	private String fetchGet(HttpRequest url, int timeout) {

        if (url == null) {
            throw new RuntimeException("Input HttpRequest is null");
        }

        String getUrl = url.buildUrl();

        if (getUrl == null) {
            throw new RuntimeException("Bad get url");
        }

        int httpId = HttpLogEntry.nextRequestId();
        InputStream inputStream = null;
        HttpURLConnection c = null;
        HttpLogEntry.Builder builder = new HttpLogEntry.Builder(httpId);

        try {
	        // Only the logged URI is decoded for readability; the request itself uses the encoded
	        // getUrl.
	        HttpLogEntry.Builder entry = builder.setUri(Uri.parse(URLDecoder.decode(getUrl)))
			        .setRetries(0)
			        .setCategory(requestMethod.name)
			        .start();
	        NetTask.putStats(httpId, entry);

            if(NetworkTaskManager.isVerbose()){
                Log.d("RequestTask", "request url #" + httpId + "::" + getUrl);
            }

            URL obj = new URL(getUrl);
            c = (HttpURLConnection) obj.openConnection();
            checkAbort();
            c.setRequestMethod(requestMethod.name);
            c.setRequestProperty("User-Agent", "Mozilla/5.0");

            for (Pair<String, String> defaultHeader : headers) {
                c.addRequestProperty(defaultHeader.first, defaultHeader.second);
            }

            // Timeouts are set before getResponseCode, the call that actually connects, so they
            // still apply.
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            int responseCode = c.getResponseCode();

            if(NetworkTaskManager.isVerbose()){
                Log.d("RequestTask", "response code #" + httpId + "::" + responseCode);
            }

	        entry = builder.setCode(responseCode)
			        .setName(c.getHeaderField("X-Android-Response-Source"))
			        .finish();
	        NetTask.putStats(httpId, entry);

            // Client and server errors become an exception carrying the status message; a 404, for
            // example, fails this attempt and lets fetchWithRetry try again.
            if (responseCode >= 400 && responseCode < 600) {
                throw  new RuntimeException(c.getResponseMessage() +
                        ", url=" + getUrl + ", responseCode=" + responseCode);
            }

            inputStream = c.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String result;
            StringBuilder responseBody = new StringBuilder();

            while((result = in.readLine()) != null) {
                checkAbort();
                responseBody.append(result);
            }

            long length = responseBody.length();
            builder.setContentLength(length);

            in.close();

            checkAbort();
            String ret = responseBody.toString();

            if (NetworkTaskManager.isVerbose()) {
                Log.d("RequestTask", "POST URL:" + url.buildUrl() + ", response = " + ret);
            }

            return ret;
        } catch(Throwable ex){
            throw Exceptions.propagate(ex);
        } finally{
            
            // Runs on every exit, including the bad-status throw above.
            NetTask.putStats(httpId, builder.markStreamed());

            IO.closeQuietly(inputStream);

            if(c != null){
                c.disconnect();
            }
        }
    }

    public static final class RequestTaskBuilder<Result> {
        private final ImmutableList.Builder<Pair<String, String>> headers = ImmutableList.builder();
		private final ValueProvider<HttpRequest> urlProvider;
        /**
         * Defaults are HIGH priority, POST and a listener that ignores responses; with no activity
         * set, the task is not bound to any lifecycle.
         */
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.HIGH;
        private final Converter<Result> converter;
        private RequestMethod method = RequestMethod.POST;
        private ResponseListener listener = NO_OP_LISTENER;
        private Activity activity;

				/**
				 * Constructor
				 *
				 * @param urlProvider Provides the request to send
				 */
        public RequestTaskBuilder(ValueProvider<HttpRequest> urlProvider, Converter<Result> converter) {
			this.urlProvider = Preconditions2.checkNotNull(urlProvider, "urlUtils can't be null");
            this.converter = Preconditions2.checkNotNull(converter, "responseConverter can't be null");
        }

        public RequestTaskBuilder<Result> setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = Preconditions2.checkNotNull(priority, "priority can't be null");
            return this;
        }

        public RequestTaskBuilder<Result> setActivity(Activity activity) {
            this.activity = Preconditions2.checkNotNull(activity, "lifecycleActivity can't be null");
            return this;
        }

        public RequestTaskBuilder<Result> setMethod(RequestMethod method) {
            this.method = Preconditions2.checkNotNull(method, "requestMethod can't be null");
            return this;
        }

        public RequestTaskBuilder<Result> setListener(ResponseListener listener) {
            this.listener = Preconditions2.checkNotNull(listener);
            return this;
        }

        /**
         * Binding is posted to the main thread, so it may take effect after the caller has
         * enqueued the task; if the activity is gone by then, the task is cancelled.
         */
        public RequestTask<Result> build() {
            RequestTask<Result> task = new RequestTask<>(this);

            if (activity != null) {
                NetworkLifecycleFragment.bindTask(task, activity);
            }

            return task;
        }

        /**
         * Unlike build, this also submits the task right away through enqueueRx; subscribing to
         * the returned Single only waits for the result.
         */
        public Single<Result> buildRx(NetworkTaskManager networkTaskManager, Scheduler scheduler) {
            RequestTask<Result> task = new RequestTask<>(this);

            if (activity != null) {
                NetworkLifecycleFragment.bindTask(task, activity);
            }

            return networkTaskManager.enqueueRx(task, scheduler);
        }
    }

    public static enum RequestMethod {
        POST("POST"),
        GET("GET");

        /**
         * Passed as is to setRequestMethod and used as the log category.
         */
        final String name;

        RequestMethod(final String name) {
            this.name = name;
        }
    }

    /**
     * Called on the pool thread with the built URL and the raw body after each successful fetch.
     */
    public static interface ResponseListener {
        void onRespond(String url, String resp);
    }
}
