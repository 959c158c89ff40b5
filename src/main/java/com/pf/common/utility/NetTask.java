/*
 * Performs HTTP GET, POST and PUT requests over HttpURLConnection as PromisedTask steps, with
 * optional cached answers and per-request statistics. The static factory methods build one task
 * per attempt from a RequestOptions and a RetryOption, scaling timeouts and delays by attempt
 * index, and hand the list to PromisedTask.sequence. Each HttpTask's run goes to doRequest, which
 * first asks tryCache for a stored body; otherwise it opens the connection, lets the subclass
 * write a body, reads the response or error body, and records an HttpLogEntry in a shared LRU
 * stats map. A static handler thread enforces an overall deadline, and onComplete stores
 * successful bodies in CacheDatabase before delivering the result.
 */
package com.pf.common.utility;

import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.renvivel.model.Cache;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.cache.CachePolicies;
import com.pf.common.database.CacheDatabase;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Main interface to interact with server
 */

public class NetTask {
	/**
	 * Shared by every task and keyed by the id from HttpLogEntry.nextRequestId; it is created
	 * lazily with a limit of 100 entries.
	 */
	private static Map<Integer, HttpLogEntry> statsMap;

	/**
	 * Uses an access-ordered LinkedHashMap, so reads and puts move an entry to the end, and
	 * removeEldestEntry drops the least recently used entry once size exceeds maxEntries. For
	 * example, 100 gives an initial capacity of 150, and the 101st distinct id evicts the oldest.
	 * The map is wrapped for synchronized access because tasks on different threads write to it.
	 */
	private static <K, V> Map<K, V> createLruMap(final int maxEntries) {
		return Collections.synchronizedMap(
				new LinkedHashMap<K, V>(maxEntries * 3 / 2, 0.7f, true) {
					@Override
					protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
						return size() > maxEntries;
					}
				});
	}

	/**
	 * Replaces the map and discards all recorded entries; the argument is the entry limit, not
	 * only a starting size.
	 */
	public static void resetStatsMap(int initialCapacity) {
		statsMap = createLruMap(initialCapacity);
	}

	public static Map<Integer, HttpLogEntry> getStatsMap() {
		if (statsMap == null) {
			resetStatsMap(100);
		}
		return statsMap;
	}

	/**
	 * Called several times per request with the same id, each call replacing the earlier entry
	 * with a newly built one.
	 */
	public static void putStats(int id, HttpLogEntry.Builder builder) {
		if (statsMap == null) {
			resetStatsMap(100);
		}
		statsMap.put(id, builder.build());
	}

	public static PromisedTask<HttpRequest, Float, NetTaskResponse> postNoRetry() {
		return retryPost(RequestOptions.DEFAULT, RetryOption.NoRetry);
	}

	/**
	 * Builds the same single-attempt chain as postNoRetry.
	 */
	public static PromisedTask<HttpRequest, Float, NetTaskResponse> postNoRetryAgain() {
		return retryPost(RequestOptions.DEFAULT, RetryOption.NoRetry);
	}

	/**
	 * Three attempts starting at 3000 ms connect and read timeouts; see retryPost for how they
	 * grow.
	 */
	public static PromisedTask<HttpRequest, Float, NetTaskResponse> postWithRetry() {
		return retryPost(RequestOptions.SHORT_TIMEOUT, RetryOption.DefaultRetry);
	}

	public static PromisedTask<HttpRequest, Float, NetTaskResponse> getNoRetry() {
		return retryGet(RequestOptions.DEFAULT, RetryOption.NoRetry);
	}

	public static PromisedTask<HttpRequest, Float, NetTaskResponse> getWithRetry() {
		return retryGet(RequestOptions.SHORT_TIMEOUT, RetryOption.DefaultRetry);
	}

	/**
	 * Builds one task per attempt, in attempt order. With SHORT_TIMEOUT and DefaultRetry, attempt
	 * 0 uses 3000/3000 ms and no delay, attempt 1 uses 6000/6000 ms after 3000 ms, and attempt 2
	 * uses 12000/12000 ms after 6000 ms. writeTimeoutMs is copied unscaled.
	 */
	public static PromisedTask<HttpRequest, Float, NetTaskResponse> retryPost(RequestOptions option, RetryOption retry) {
		List<PromisedTask<HttpRequest, Float, NetTaskResponse>> tasks = new ArrayList<>();

		for (int i = 0; i < retry.maxCount; i++) {
			// Copies the options so that scaling never changes the shared DEFAULT or SHORT_TIMEOUT
			// constants.
			RequestOptions newOption = new RequestOptions(option);
			double scale = Math.pow(retry.retryTimeoutMultiple, i);
			newOption.connectTimeoutMs = (int) (option.connectTimeoutMs * scale);
			newOption.readTimeoutMs = (int) (option.readTimeoutMs * scale);
			// The attempt index becomes the stats tag, which doRequest records as the retry count.
			tasks.add(newPostTask(newOption).setStatsTag(i).delay((long) (retry.retryIntervalMs * i)));
		}

		return PromisedTask.sequence(tasks);
	}

	private static HttpTask newPostTask(RequestOptions options) {
		return new PostTask().setOptions(options);
	}

	/**
	 * Mirrors retryPost, but each attempt is a GetTask, so the query is built into the URL.
	 */
	public static PromisedTask<HttpRequest, Float, NetTaskResponse> retryGet(RequestOptions option, RetryOption retry) {
		List<PromisedTask<HttpRequest, Float, NetTaskResponse>> tasks = new ArrayList<>();

		for (int i = 0; i < retry.maxCount; i++) {
			RequestOptions newOption = new RequestOptions(option);
			double scale = Math.pow(retry.retryTimeoutMultiple, i);
			newOption.connectTimeoutMs = (int) (option.connectTimeoutMs * scale);
			newOption.readTimeoutMs = (int) (option.readTimeoutMs * scale);
			tasks.add(newGetTask(newOption).setStatsTag(i).delay((long) (retry.retryIntervalMs * i)));
		}
		return PromisedTask.sequence(tasks);
	}

	private static HttpTask newGetTask(RequestOptions options) {
		return new GetTask().setOptions(options);
	}

	/**
	 * Re-sends a request so that its cached body can be replaced by a fresh one.
	 */
	private static void refreshCache(final HttpRequest source, boolean getMethod) {
		// The flags below change only this copy, not the caller's request object.
		final HttpRequest request = new HttpRequest(source);
		request.setUseCache(true);
		// Marking the copy not async makes tryCache skip the cache, so the copy always goes to the
		// network.
		request.setAsync(false);
		request.setErrorHandler((CachePolicies.CachePolicy) null);
		request.setIgnoreCache(false);
		request.setSuccessHandler((CachePolicies.CachePolicy) null);

		PromisedTask<HttpRequest, Float, NetTaskResponse> task;
		if (getMethod) {
			task = getNoRetry();
		} else {
			task = postNoRetry();
		}

		task.execute(request)
				.then(new PromisedTask<NetTaskResponse, Void, Void>() {
					@Override
					protected Void run(NetTaskResponse netTaskResponse) throws TaskError {
						if (netTaskResponse.statusCode == 200) {
							CacheDatabase.getCacheDao().putDataFor(request, netTaskResponse.body);
						} else if (!(netTaskResponse.statusCode < 400 || netTaskResponse.statusCode >= 500)) {
							// client error, status code 4xx
							CacheDatabase.getCacheDao().deleteFor(request);
						}

						HttpRequest.ResponseCallback responseCallback = request.getCallback();
						if (responseCallback != null) {
							responseCallback.onResponse(netTaskResponse);
						}
						return null;
					}
				});
	}

	/**
	 * Holds per-attempt state: options, stats builder, a redirect target, the reader and a
	 * cancellation flag. One instance is meant to run one request, including its redirects.
	 */
	public abstract static class HttpTask extends PromisedTask {

		private final String method;
		protected RequestOptions options = RequestOptions.DEFAULT;
		/**
		 * Collects the streams opened for this request so that closeQuietly can close them all in
		 * the finally block of doRequest.
		 */
		protected Closer closer = Closer.create();
		private int statsId = -1;
		private HttpLogEntry.Builder statsBuilder;
		private int statsTag;
		/**
		 * Once set by a 301, 302 or 303 response, it is used instead of buildUrl for the recursive
		 * doRequest call.
		 */
		private String redirectUrl;
		/**
		 * Started once in the static initializer and shared by all tasks to run their timeoutTask
		 * callbacks.
		 */
		private static HandlerThread timeoutThread;
		protected static Handler timeoutHandler;
		// Closes the reader and fails the task when the write timeout elapses
		private final Runnable timeoutTask = new Runnable() {
			@Override
			public void run() {
				// Locks on cancelled, as openReader does, so a reader is either opened before this
				// runs and then closed here, or refused afterwards with TIMEOUT.
				synchronized (cancelled) {
					cancelled.set(true);
					if (reader != null) {
						try {
							// Closing the reader makes a read blocked on the response fail, so the
							// request thread stops waiting.
							reader.close();
						} catch (IOException e) {
						} catch (IllegalStateException ex) {
							Log.infoCode("HttpTask", "[Method]" + method + ", [Url]" + HttpTask.this.buildUrl(request) + ", [Exception]" + ex);
						}
					}
					fail(new TaskError().setErrorCode(ErrorCode.TIMEOUT.getCode()).setErrorMessage("timeout"));
					cancel();
				}
			}
		};

		/**
		 * Set only by timeoutTask and used as the lock shared with openReader; doRequest checks it
		 * at the end to tell a timeout from normal completion.
		 */
		private final AtomicBoolean cancelled = new AtomicBoolean(false);
		private InputStreamReader reader;

		static {
			Log.d("HttpTask", "static init mHandlerThread for Timeout");
			timeoutThread = new HandlerThread("HttpTaskHandlerThread");
			timeoutThread.start();
			timeoutHandler = new Handler(timeoutThread.getLooper());
		}

		HttpTask(String method) {
			this.method = method;
		}

		protected HttpTask setOptions(RequestOptions options) {
			this.options = options;
			return this;
		}

		HttpTask setStatsTag(int tag) {
			statsTag = tag;
			return this;
		}

		/**
		 * Tag applied with TrafficStats.setThreadStatsTag so that socket traffic from this thread
		 * is counted under it until clearThreadStatsTag in the finally block.
		 */
		private final int trafficTag = 0xf001;

		/**
		 * Returns a cached 200 response, or null to go to the network. Only async requests consult
		 * the cache.
		 */
		protected NetTaskResponse tryCache(HttpRequest request) {
			if (request.isAsync()) {
				boolean needUpdateCache = false;

				Cache cache = CacheDatabase.getCacheDao().getCacheFor(request);
				if (cache != null && !TextUtils.isEmpty(cache.data)) {
					CachePolicies.CachePolicy name = request.getSuccessHandler();
					// An entry is unusable when the request's success-handler policy reports it
					// expired for this URL; with no policy, it never expires here.
					boolean cacheExpired = (name != null && name.isExpired(cache.lastModified, request.getBaseUrl()));
					if (!cacheExpired) {
						// The data starts as fresh only when isIgnoreCache is true, and the
						// error-handler policy can still mark it stale. With isIgnoreCache false,
						// every cached answer also triggers refreshCache.
						boolean cacheIsFresh = request.isIgnoreCache();
						CachePolicies.CachePolicy cachePolicy = request.getErrorHandler();
						if (cacheIsFresh && cachePolicy != null && cachePolicy.isExpired(cache.lastModified, request.getBaseUrl())) {
							cacheIsFresh = false;
						}

						if (!cacheIsFresh) {
							refreshCache(request, method.equals("GET"));
						}
						// Stale but unexpired data is still returned at once, and the refresh
						// updates the stored entry for later calls.
						return new NetTaskResponse(200, cache.data);
					}
				}

				// No usable cache: drop it and store the next successful response
				CacheDatabase.getCacheDao().deleteFor(this.request);
				// This flag tells onComplete to store the next 200 body for this request.
				cacheHit = true;
			}
			return null;
		}

		/**
		 * Stores the body only for a 200 when tryCache found nothing usable. Calling
		 * super.deliverResult reaches PromisedTask's own delivery, so the override below does not
		 * recurse.
		 */
		protected synchronized void onComplete(NetTaskResponse netTaskResponse) {
			if (cacheHit) {
				if (netTaskResponse.statusCode == 200) {
					CacheDatabase.getCacheDao().putDataFor(request, netTaskResponse.body);
				}
			}
			super.deliverResult(netTaskResponse);
		}

		/**
		 * Throws TIMEOUT instead of opening a reader if timeoutTask has already run. Registering
		 * the stream with closer ensures it is closed at the end of doRequest.
		 */
		private void openReader(InputStream stream) throws TaskError, UnsupportedEncodingException {
			synchronized (cancelled) {
				if (cancelled.get()) {
					throw new TaskError().setErrorCode(ErrorCode.TIMEOUT.getCode());
				}
				reader = new InputStreamReader(closer.register(stream), "UTF-8");
			}
		}

		HttpRequest request;
		// Set when no usable cache was found, so a successful response gets stored
		boolean cacheHit;

		/**
		 * Runs one HTTP exchange and returns its response, or throws TaskError through the fail
		 * methods. An HTTP error status is still returned as a response with its error body, not
		 * thrown.
		 */
		protected final NetTaskResponse doRequest(HttpRequest request) throws TaskError {
			if (request == null) {
				failWithReason(ErrorCode.BAD_REQUEST,
						ErrorCode.BAD_REQUEST.getDescription());
				return null;
			}

			// Requests made with isUseCache set, such as refresh copies, are not logged here or in
			// the fail methods.
			if (!request.isUseCache()) {
				Log.d("HttpTask", String.format("Request, TryCache (%s): %s", String.valueOf(request.isAsync()), DeveloperUtils.isDeveloperMode() ? request.buildUrl() : request.getBaseUrl()));
			}

			// Stored before tryCache because tryCache and the fail methods read this.request.
			this.request = request;
			NetTaskResponse netTaskResponse = tryCache(request);
			if (netTaskResponse != null)  // return cache
			{
				return netTaskResponse;
			}

			NetTaskResponse response = new NetTaskResponse();
			String url = (redirectUrl != null) ? redirectUrl : buildUrl(request);
			// Each call, including each redirect hop, gets a new stats id and entry.
			statsId = HttpLogEntry.nextRequestId();
			statsBuilder = new HttpLogEntry.Builder(statsId);
			putStats(statsId, statsBuilder
					.setUri(Uri.parse(url))
					.setRetries(statsTag)
					.setCategory(method)
					.start());

			// The deadline covers the connection, the body upload and the response read. The
			// finally block removes it, and 0 or less disables it.
			if (options.writeTimeoutMs > 0) {
				timeoutHandler.postDelayed(timeoutTask, options.writeTimeoutMs);
			}
			response.uri = Uri.parse(url);

			// failWithReason always throws, so an empty URL never reaches openConnection.
			if (TextUtils.isEmpty(url)) {
				failWithReason(ErrorCode.BAD_REQUEST,
						ErrorCode.BAD_REQUEST.getDescription());
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(options.connectTimeoutMs);
				connection.setReadTimeout(options.readTimeoutMs);
				connection.setRequestMethod(method);
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				// Set after the connection object exists but before any bytes are sent, so the
				// upload is counted.
				TrafficStats.setThreadStatsTag(trafficTag);
				Map<String, String> headers = request.getHeaders();
				if (headers != null) {
					for (Map.Entry<String, String> entry : headers.entrySet()) {
						connection.setRequestProperty(entry.getKey(), entry.getValue());
					}
				}

				// Checked before writing the body so that a task cancelled during setup sends
				// nothing.
				checkCancelled();
				writeBody(connection, request);

				// getResponseCode sends the request if writeBody did not and waits for the status
				// line.
				response.statusCode = connection.getResponseCode();
				if (response.statusCode == 302 || response.statusCode == 301
						|| response.statusCode == 303) {
					// Follows the Location header by calling doRequest again on the same task. The
					// inner call's response is returned and its own finally block runs before this
					// one's.
					redirectUrl = connection.getHeaderField("Location");
					return doRequest(request);
				}
				onConnected(connection);
				// Records the status and the response-source header in the stats once headers
				// arrive, before the body is read.
				putStats(statsId, statsBuilder.setCode(response.statusCode).setName(connection.getHeaderField("X-Android-Response-Source")).finish());
				response.message = connection.getResponseMessage();
				checkCancelled();

				try {
					openReader(connection.getInputStream());
					response.body = CharStreams.toString(reader);
					statsBuilder.setContentLength((long) response.body.length());
				}
				// try get error string
				catch (TaskError e) {
					throw e;
				} catch (IOException e) {
					// HttpURLConnection throws from getInputStream for error statuses, and the
					// body then comes from the error stream.
					InputStream errorStream = connection.getErrorStream();
					if (errorStream == null) {
						// No error body: a dropped stream fails, while an error status sent
						// without a body is still an answer, with an empty body.
						if (response.statusCode < 400) {
							throw e;
						}
						errorStream = new ByteArrayInputStream(new byte[0]);
					}
					// For a 404 without an error stream, this reads an empty stream, so body
					// becomes "" and the response is returned with status 404.
					openReader(errorStream);
					response.body = CharStreams.toString(reader);
					Log.d("HttpTask", "[WebRequest] get error String, URL:" + request.buildUrl());
				}
				if (!request.isUseCache()) {
					Log.d("HttpTask", String.format("Request Done: %s", request.getBaseUrl()));
				}
			} catch (SocketTimeoutException e) {
				// The message is recorded but the response is discarded, since failWithCause
				// always throws.
				response.message = e.getClass().getSimpleName();
				failWithCause(ErrorCode.TIMEOUT, e);
				return null;
			} catch (IOException ex) {
				// Thread.interrupted also clears the interrupt flag, and an interrupted thread is
				// reported as CONNECT_CANCELLED instead of BAD_REQUEST.
				if (Thread.interrupted()) {
					failWithCause(ErrorCode.CONNECT_CANCELLED, ex);
				} else {
					failWithCause(ErrorCode.BAD_REQUEST, ex);
				}
				return null;
			} finally {
				TrafficStats.clearThreadStatsTag();
				if (connection != null) {
					connection.disconnect();
				}
				// Removed in every path so a late deadline cannot fail a task that has already
				// finished.
				timeoutHandler.removeCallbacks(timeoutTask);
				statsBuilder.markStreamed();
				// After a timeout, the stats entry gets the TIMEOUT code and elapsedMs stays 0.
				// Otherwise the measured duration is copied into the response.
				if (cancelled.get()) {
					statsBuilder.setBufferSize(ErrorCode.TIMEOUT.getCode());
				} else {
					response.elapsedMs = statsBuilder.durationMs;
				}
				HttpLogEntry.Builder builder = statsBuilder;
				putStats(statsId, builder);
				closeQuietly();
			}
			return response;
		}

		/**
		 * Called after the status is known and before the body is read; subclasses can inspect the
		 * connection here.
		 */
		protected void onConnected(HttpURLConnection connection) {
		}

		protected abstract String buildUrl(HttpRequest request);

		/**
		 * Runs after headers are set and before the response code is read; GET leaves the body
		 * empty.
		 */
		protected void writeBody(HttpURLConnection connection, HttpRequest request) throws IOException {
		}

		private void closeQuietly() {
			try {
				closer.close();
			} catch (IOException ignored) {
			}
		}

		/**
		 * Never returns normally: it records the code in the stats entry when one exists, logs,
		 * and throws a TaskError with that code and reason.
		 */
		protected void failWithReason(ErrorCode errorCode, String reason) throws TaskError {
			if (reason == null) {
				reason = "Unknown reason";
			}
			if (statsBuilder != null) {
				statsBuilder.setBufferSize(errorCode.getCode());
			}
			if (request != null && !request.isUseCache()) {
				Log.d("HttpTask", String.format("Request fail: %s, code (%s), reason (%s)", request.getBaseUrl(), errorCode.getDescription(), reason));
			}
			throw new TaskError().setErrorCode(errorCode.getCode()).setErrorMessage(reason);
		}

		/**
		 * Like failWithReason, but the TaskError wraps the cause and takes its message, which may
		 * be null.
		 */
		protected void failWithCause(ErrorCode errorCode, Throwable cause) throws TaskError {
			if (statsBuilder != null) {
				statsBuilder.setBufferSize(errorCode.getCode());
			}
			if (request != null && !request.isUseCache()) {
				Log.d("HttpTask", String.format("Request fail: %s, code (%s), reason (%s)", request.getBaseUrl(), errorCode.getDescription(), cause.getMessage()));
			}
			throw new TaskError(cause).setErrorCode(errorCode.getCode()).setErrorMessage(cause.getMessage());
		}

		void checkCancelled() throws TaskError {
			if (isCancelled()) {
				failWithReason(ErrorCode.CONNECT_CANCELLED,
						ErrorCode.CONNECT_CANCELLED.getDescription());
			}
		}

		@Override
		protected Object run(Object request) throws TaskError {
			return this.doRequest((HttpRequest) request);
		}

		@Override
		protected void deliverResult(Object response) {
			this.onComplete((NetTaskResponse) response);
		}
	}

	public static class BodyExtractTask extends PromisedTask<NetTaskResponse, Void, String> {

		@Override
		protected String run(NetTaskResponse response) throws TaskError {
			return (response != null ? response.body : null);
		}
	}

	public static class LoggingBodyTask extends BodyExtractTask {
		/**
		 * Kept so onNetworkError can read the message and URI of the response being handled.
		 */
		NetTaskResponse response;

		@Override
		protected String run(NetTaskResponse response) throws TaskError {
			this.response = response;
			if (response == null) {
				return super.run(null);
			} else {
				// Any 4xx or 5xx status is passed to notifyNetworkError, and the body is still
				// returned.
				if (response.statusCode >= 400 && response.statusCode < 600) {
					notifyNetworkError(response.statusCode);
				}
				return super.run(response);
			}
		}

		@Override
		protected void onNetworkError(int status) {
			// Responses served from cache have no uri, so their errors are not logged here.
			if (response != null && response.uri != null) {
				Log.e("NetTask", "Network Fail: " + status + " " + ((response.message != null) ? response.message : "null"));
			}
		}
	}

	public static class PostTask extends HttpTask {

		public PostTask() {
			super("POST");
		}

		@Override
		protected String buildUrl(HttpRequest request) {
			if (request == null) {
				return null;
			}
			return request.getBaseUrl();
		}

		@Override
		protected void writeBody(HttpURLConnection connection,
				HttpRequest request) throws IOException {
			// Multipart is used when the tag is anything other than the form content type and
			// there are parameters; otherwise the encoded query string is sent as the form body.
			if (!"application/x-www-form-urlencoded".equals(request.getTag()) && request.hasParams()) {
				// The boundary comes from the current time in hex so that it changes between
				// requests.
				String boundary = "====" + Long.toHexString(System.currentTimeMillis()) + "====";
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				connection.setDoOutput(true);
				DataOutputStream out = this.closer.register(new DataOutputStream(connection.getOutputStream()));
				if (!request.writeMultipartBody(new PrintWriter(out), out, boundary)) {
					// Reaches doRequest's IOException handler and fails the task with BAD_REQUEST.
					throw new IOException("A file part failed to write");
				}
			} else {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setDoOutput(true);
				DataOutputStream out = this.closer.register(new DataOutputStream(connection.getOutputStream()));
				// writeBytes writes the low byte of each char of the encoded string.
				out.writeBytes(request.toEncodedQueryString());
				out.flush();
			}
		}
	}

	public static class GetTask extends HttpTask {

		public GetTask() {
			super("GET");
		}

		@Override
		protected String buildUrl(HttpRequest request) {
			if (request == null) {
				return null;
			}
			return request.buildUrl();
		}
	}

	public static class NetTaskResponse {
		public int statusCode;
		public String body;
		public Uri uri;
		public String message;
		/**
		 * Copied from the stats duration only when the request was not ended by the deadline;
		 * cached responses keep 0.
		 */
		public long elapsedMs;

		public NetTaskResponse() {
		}

		public NetTaskResponse(int status, String body) {
			this.statusCode = status;
			this.body = body;
		}
	}

	public static class RequestOptions {
		/**
		 * Connect, read and overall deadlines of 30000 ms each, from the builder defaults.
		 */
		public static final RequestOptions DEFAULT = new RequestOptions.RequestOptionsBuilder().build();
		public static final RequestOptions SHORT_TIMEOUT =
				new RequestOptions.RequestOptionsBuilder()
						.setConnectTimeout(3000)
						.setReadTimeout(3000)
						.setWriteTimeout(15000)
						.build();
		int connectTimeoutMs;
		int readTimeoutMs;
		int writeTimeoutMs;

		RequestOptions(RequestOptions.RequestOptionsBuilder builder) {
			this.connectTimeoutMs = builder.connectTimeoutMs;
			this.readTimeoutMs = builder.readTimeoutMs;
			this.writeTimeoutMs = builder.writeTimeoutMs;
		}

		/**
		 * Copy constructor used by the retry builders so each attempt can scale its own timeouts.
		 */
		RequestOptions(RequestOptions options) {
			this.connectTimeoutMs = options.connectTimeoutMs;
			this.readTimeoutMs = options.readTimeoutMs;
			this.writeTimeoutMs = options.writeTimeoutMs;
		}

		public static class RequestOptionsBuilder {
			private int connectTimeoutMs;
			private int readTimeoutMs;
			private int writeTimeoutMs;

			public RequestOptionsBuilder() {
				this.resetDefaults();
			}

			private NetTask.RequestOptions.RequestOptionsBuilder resetDefaults() {
				this.connectTimeoutMs = 30000;
				this.readTimeoutMs = 30000;
				this.writeTimeoutMs = 30000;
				return this;
			}

			public NetTask.RequestOptions.RequestOptionsBuilder setConnectTimeout(int ms) {
				this.connectTimeoutMs = ms;
				return this;
			}

			public NetTask.RequestOptions.RequestOptionsBuilder setReadTimeout(int ms) {
				this.readTimeoutMs = ms;
				return this;
			}

			public NetTask.RequestOptions.RequestOptionsBuilder setWriteTimeout(int ms) {
				this.writeTimeoutMs = ms;
				return this;
			}

			public NetTask.RequestOptions build() {
				return new NetTask.RequestOptions(this);
			}
		}
	}

	/**
	 * Negative codes used as TaskError error codes, so they cannot clash with HTTP status values.
	 */
	public static class ErrorCode {
		public static final ErrorCode CONNECT_FAIL = create(-1, "E_CONNECT_FAIL");
		public static final ErrorCode BAD_REQUEST = create(-2, "E_BAD_REQUEST");
		public static final ErrorCode NOT_INITIALIZED = create(-3, "E_NOT_INITIALIZED");
		public static final ErrorCode EMPTY_RESPONSE = create(-4, "E_EMPTY_RESPONSE");
		public static final ErrorCode CONNECT_CANCELLED = create(-5, "E_CONNECT_CANCELLED");
		public static final ErrorCode TIMEOUT = create(-6, "E_TIMEOUT");
		public static final ErrorCode ILLEGAL_PARAMETER = create(-7, "E_ILLEGAL_PARAMETER");
		private final int code;
		private final String description;

		private ErrorCode(int code, String description) {
			this.code = code;
			this.description = description;
		}

		public static ErrorCode create(int code, String description) {
			return new ErrorCode(code, description);
		}

		public int getCode() {
			return this.code;
		}

		public String getDescription() {
			return this.description;
		}
	}

	public enum RetryOption {
		/**
		 * Constructor arguments are count, interval and multiple: NoRetry makes one attempt with
		 * no delay and unscaled timeouts.
		 */
		NoRetry(1, 0, 1.f),
		/**
		 * Three attempts, 3000 ms apart per index step, with timeouts doubling each attempt.
		 */
		DefaultRetry(3, 3000, 2.f);

		private final int maxCount;
		private final float retryTimeoutMultiple;
		private final int retryIntervalMs;

		RetryOption(int maxCount, int retryIntervalMs, float retryTimeoutMultiple) {
			this.maxCount = maxCount;
			this.retryIntervalMs = retryIntervalMs;
			this.retryTimeoutMultiple = retryTimeoutMultiple;
		}
	}

	/**
	 * Uploads part or all of a file as a PUT body, streaming it in 1 KB chunks. It logs the ids of
	 * uploads in progress, taken from a process-wide counter.
	 */
	public static class FileUploadTask extends HttpTask {
		private final static AtomicLong idCounter = new AtomicLong();
		/**
		 * Guarded by its own lock; each id is added in writeBody and removed on completion,
		 * cancellation or error.
		 */
		private final static List<Long> activeIds = new ArrayList<>();
		/**
		 * Left at the count reached when the upload stops, so onError can log how far it got.
		 */
		long bytesWritten;
		protected final long taskId = idCounter.getAndIncrement();
		private final File file;
		private final long offset; // Offset for upload, file position to start upload
		private long maxLength;

		@Override
		protected void deliverResult(Object response) {
			this.onComplete((NetTaskResponse) response);
		}

		/**
		 * @param file      file to upload
		 * @param offset    file position to start upload
		 * @param maxLength maximum number of bytes to upload, 0 for no limit
		 */
		public FileUploadTask(File file, long offset, long maxLength) {
			super("PUT");
			this.file = file;
			this.offset = offset;
			this.maxLength = maxLength;
		}

		/**
		 * @param file Upload the entire file
		 */
		public FileUploadTask(File file) {
			this(file, 0, 0);
		}

		@Override
		protected String buildUrl(HttpRequest request) {
			return (request == null) ? null : request.buildUrl();
		}

		@Override
		protected void writeBody(HttpURLConnection connection, HttpRequest request) throws IOException {
			// The body length is the file size minus offset, capped by maxLength when positive.
			// For example, a 10000-byte file with offset 4000 and maxLength 5000 gives min(6000,
			// 5000) = 5000.
			long length = file.length();
			if (offset > 0) {
				length -= offset;
			}
			if (maxLength > 0) {
				length = Math.min(length, maxLength);
			}
			synchronized (activeIds) {
				activeIds.add(taskId);
				Log.infoCode("[", taskId, "] Start: {", offset, "; ", length, "}; ", activeIds);
			}
			connection.setDoOutput(true);
			// Fixed-length streaming sends the declared length as Content-Length and avoids
			// buffering the whole file in memory.
			connection.setFixedLengthStreamingMode(length);
			OutputStream dataOutputStream = closer.register(connection.getOutputStream());

			InputStream in = closer.register(new FileInputStream(file));
			if (offset > 0) {
				// A short skip is only logged, and the upload continues from wherever the stream
				// is.
				long skipped = in.skip(offset);
				if (skipped != offset) {
					Log.infoCode("[", taskId, "] SKIP DIFF: ", offset, ":", skipped);
				}
			}

			bytesWritten = 0;
			byte buffer[] = new byte[1024];
			// Each read asks for at most the remaining bytes. The loop ends on cancellation, end
			// of file, or once length bytes are written; a zero-byte read simply retries.
			while (!isCancelled() && bytesWritten < length) {
				int r = in.read(buffer, 0, (int) Math.min((long) buffer.length, length - bytesWritten));
				if (r == -1) {
					break;
				} else if (r == 0) {
					continue;
				}
				bytesWritten += r;
				dataOutputStream.write(buffer, 0, r);
			}
			Log.infoCode("[", taskId, "][", bytesWritten, "] Flush");
			dataOutputStream.flush();
		}

		@Override
		protected synchronized void onComplete(NetTaskResponse netTaskResponse) {
			synchronized (activeIds) {
				Log.infoCode("[", taskId, "] End");
				// Long.valueOf selects remove(Object), so the id is removed by value and not as a
				// list index.
				activeIds.remove(Long.valueOf(taskId));
			}
			super.onComplete(netTaskResponse);
		}

		@Override
		protected void onCancelled() {
			synchronized (activeIds) {
				Log.infoCode("[", taskId, "] Cancel");
				activeIds.remove(Long.valueOf(taskId));
			}

			super.onCancelled();
		}

		@Override
		protected void onError(TaskError error) {
			synchronized (activeIds) {
				Log.infoCode("[", taskId, "][", bytesWritten, "] Error: ", error);
				activeIds.remove(Long.valueOf(taskId));
			}
			super.onError(error);
		}
	}
}
