/*
 * Holds one HTTP request: a URL is split into a base URL, a host and an ordered list of query
 * fields, and callers can add more text fields and file parts. The request can then be rendered as
 * a URL, as a raw or encoded query string, or as a multipart body written to a stream. Cache
 * flags, async mode, tag, callback, headers and the two cache-policy handlers come from the
 * builder or copy constructor and are only stored and read back. A non-empty override URL replaces
 * the built URL in getFullUrl. The filePartFailed flag is shared by the two multipart writers and
 * writeFilePart; it is reset at the start of each write call.
 */
package com.pf.common.utility;

import android.text.TextUtils;
import android.util.Pair;

import com.pf.common.cache.CachePolicies;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpRequest {

    /**
     * Collects settings and hands itself to the HttpRequest constructor, which copies the fields;
     * later builder changes do not affect a request already built.
     */
    public static class HttpRequestBuilder {
        private String url;
        private boolean useCache;
        private CachePolicies.CachePolicy successHandler;
        private CachePolicies.CachePolicy errorHandler;
        private boolean ignoreCache;
        private boolean async;
        private String tag;
        private ResponseCallback callback;
        private Map<String, String> headers;
        /**
         * Empty means "no override", so getFullUrl falls back to buildUrl.
         */
        private String urlOverride = "";

        public HttpRequestBuilder() {}

        public HttpRequestBuilder(String url) {
            this.url = url;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }

        public HttpRequestBuilder withTag(String tag) {
            this.tag = tag;
            return this;
        }

        public HttpRequestBuilder withSuccessHandler(CachePolicies.CachePolicy successHandler) {
            this.successHandler = successHandler;
            return this;
        }

        public HttpRequestBuilder withAsync(boolean aSync) {
            this.async = aSync;
            return this;
        }

        public HttpRequestBuilder withIgnoreCache(boolean ignoreCache) {
            this.ignoreCache = ignoreCache;
            return this;
        }

        public HttpRequestBuilder withUrlOverride(String urlOverride){
            this.urlOverride = urlOverride;
            return this;
        }
    }

    private boolean useCache;
    private boolean ignoreCache;
    private boolean async;
    private String baseUrl = "";
    private String host = "";
    private String tag = "";
    private String urlOverride = "";
    /**
     * Entries keep insertion order and may repeat a key; URL parsing, addFormField and the copy
     * constructor only add entries whose key and value are both non-empty.
     */
    private final ArrayList<Pair<String, String>> formFields = new ArrayList<>();
    private final ArrayList<Pair<String, FilePart>> fileParams = new ArrayList<>();
    private CachePolicies.CachePolicy successHandler;
    private CachePolicies.CachePolicy errorHandler;
    private ResponseCallback callback;
    private Map<String, String> headers;
    /**
     * Set by writeFilePart when the raw bytes fail to write, and read right after each part so the
     * loop can stop.
     */
    private boolean filePartFailed;

    /**
     * A null builder leaves every field at its default. The no-argument builder leaves url null;
     * parseUrl then fails on url.length() inside its own catch, so baseUrl and host stay empty.
     */
    public HttpRequest(HttpRequestBuilder builder) {
        if (builder != null) {
            parseUrl(builder.url);
            tag = builder.tag;
            useCache = builder.useCache;
            async = builder.async;
            successHandler = builder.successHandler;
            urlOverride = builder.urlOverride;
            callback = builder.callback;
            ignoreCache = builder.ignoreCache;
            errorHandler = builder.errorHandler;
            headers = builder.headers;
        }
    }

    // copy constructor
    public HttpRequest(HttpRequest sourceRequest) {
        if (sourceRequest != null) {
            baseUrl = sourceRequest.baseUrl;
            host = sourceRequest.host;
            tag = sourceRequest.tag;
            useCache = sourceRequest.useCache;
            async = sourceRequest.async;
            successHandler = sourceRequest.successHandler;
            urlOverride = sourceRequest.urlOverride;
            callback = sourceRequest.callback;
            ignoreCache = sourceRequest.ignoreCache;
            errorHandler = sourceRequest.errorHandler;

            // Headers are copied into a new map, so later edits to either request's map do not
            // reach the other. An empty source map becomes null here.
            if (sourceRequest.headers != null && !sourceRequest.headers.isEmpty()) {
                this.headers = new HashMap<String, String>(sourceRequest.headers);
            }

            // Each Pair is new, but a FilePart and its byte array are shared with the source.
            // Entries with an empty key or value are dropped.
            if (!CollectionUtils.isEmpty(sourceRequest.formFields)) {
                for (Pair<String, String> field : sourceRequest.formFields) {
                    if (!TextUtils.isEmpty(field.first) && !TextUtils.isEmpty(field.second)) {
                        formFields.add(new Pair<>(field.first, field.second));
                    }
                }
            }

            if (!CollectionUtils.isEmpty(sourceRequest.fileParams)) {
                for (Pair<String, FilePart> part : sourceRequest.fileParams) {
                    if (!TextUtils.isEmpty(part.first) && part.second != null) {
                        fileParams.add(new Pair<>(part.first, part.second));
                    }
                }
            }
        }
    }

    public HttpRequest(String url) {
        parseUrl(url);
    }

    /**
     * The override takes priority; with an empty override the URL is rebuilt from baseUrl and the
     * current form fields on every call.
     */
    public String getFullUrl () {
        return TextUtils.isEmpty(urlOverride) ? buildUrl() : urlOverride;
    }

    /**
     * Everything before the first '?' becomes baseUrl, and each "key=value" pair after it becomes
     * a form field. Example "p?a=1&c": baseUrl is "p", field a is kept with its value passed
     * through UrlUtils.decode, and c is dropped because it has no value. Keys are not decoded. Any
     * exception is printed and swallowed, leaving the fields parsed so far.
     */
    private void parseUrl(String url) {
        try {
            if (url.length() == 0) {
                return;
            }

            String pieces[] = url.split("\\?");
            // split drops trailing empty strings, so a URL made only of '?' characters yields no
            // pieces.
            if (pieces.length == 0) {
                return;
            }

            baseUrl = pieces[0];
            if (pieces.length > 1) {
                String paramPairs[] = pieces[1].split("&");
                for (String pair : paramPairs) {
                    // The limit of 2 keeps any further '=' inside the value.
                    String fields[] = pair.split("=", 2);
                    String key = fields[0];
                    String value = "";
                    if (fields.length == 2) {
                        value = UrlUtils.decode(fields[1]);
                    }
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        formFields.add(new Pair<>(key, value));
                    }
                }
            }

            // Runs after the fields are stored, so a base URL that java.net.URL rejects ("p" in
            // the example above) still keeps its fields; host just stays empty.
            URL urlObject = new URL(pieces[0]);
            host = urlObject.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setIgnoreCache(boolean ignoreCache) {
        this.ignoreCache = ignoreCache;
    }

    public boolean isIgnoreCache() {
        return ignoreCache;
    }

    public void setErrorHandler(CachePolicies.CachePolicy errorHandler) {
        this.errorHandler = errorHandler;
    }

    public CachePolicies.CachePolicy getErrorHandler() {
        return errorHandler;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isAsync() {
        return async;
    }

    public void setSuccessHandler(CachePolicies.CachePolicy successHandler) {
        this.successHandler = successHandler;
    }

    public CachePolicies.CachePolicy getSuccessHandler() {
        return successHandler;
    }

    public interface ResponseCallback {
        void onResponse(NetTask.NetTaskResponse response);
    }

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public ResponseCallback getCallback() {
        return this.callback;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public boolean hasFormFields() {
        return !CollectionUtils.isEmpty(formFields);
    }

    public boolean hasFileParams() {
        return !CollectionUtils.isEmpty(fileParams);
    }

    public boolean hasParams() {
        return hasFormFields() || hasFileParams();
    }

    /**
     * value.toString() is stored at call time, so later changes to a mutable value are not seen.
     * Repeated keys are appended, not replaced.
     */
    public<T> void addFormField(String key, T value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            formFields.add(new Pair<>(key, value.toString()));
        }
    }

    /**
     * The byte array is kept by reference, not copied. mimeType and fileName may be null and are
     * then written as the text "null" in the part headers.
     */
    public void addFileParam(String key, byte[] data, String mimeType, String fileName) {
        if (!TextUtils.isEmpty(key) && data != null) {
            FilePart part = new FilePart(data, mimeType, fileName);
            fileParams.add(new Pair<>(key, part));
        }
    }

    /**
     * Returns the first entry with this key, or null if there is none.
     */
    public String getFormField(String key) {
        for (Pair<String, String> data : formFields) {
            if (data.first.equals(key)) {
                return data.second;
            }
        }
        return null;
    }

    /**
     * Removes every entry with this key. It goes through the iterator because removing from the
     * list inside a for-each loop would throw ConcurrentModificationException.
     */
    public void removeFormField(String key) {
        for (Iterator<Pair<String, String>> iter = formFields.iterator(); iter.hasNext();) {
            Pair<String, String> data = iter.next();
            if (data.first.equals(key)) {
                iter.remove();
            }
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getHost() {
        return host;
    }

    /**
     * Keys and values are joined unencoded. Fields (a,"1") and (b,"x y") give "a=1&b=x y".
     */
    public String toQueryString() {
        String query = "";
        
        if (hasFormFields()) {
            boolean firstField = true;
            for (Pair<String, String> data : formFields) {
                String key = data.first;
                String value = data.second;
                if (key.isEmpty()) {
                    continue;
                }
                if (firstField) {
                    firstField = false;
                } else {
                    query += "&";
                }
                query += (key + "=" + value);
            }
        }
        
        return query;
    }

    /**
     * URLEncoder encodes spaces as '+', so each '+' is replaced with %20. A literal '+' in the
     * input is encoded as %2B first, so it is not affected. Fields (a,"1") and (b,"x y") give
     * "a=1&b=x%20y". Any failure is rethrown through Exceptions.propagate.
     */
    public String toEncodedQueryString() {
        String query = "";
        
        if (hasFormFields()) {
            boolean firstField = true;
            for (Pair<String, String> data : formFields) {
                try {
                    String key = data.first;
                    String value = data.second;
                    if (key.isEmpty()) {
                        continue;
                    }
                    if (firstField) {
                        firstField = false;
                    } else {
                        query += "&";
                    }
                    query += (URLEncoder.encode(key, "UTF-8").replaceAll("\\+", "%20") + "=" +
                              URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20"));
                } catch (Throwable t) {
                    throw Exceptions.propagate(t);
                }
            }
        }
        
        return query;
    }

    /**
     * Holds a reference to the caller's byte array together with the optional content type and
     * file name.
     */
    private class FilePart {
        public byte[] data;
        public String contentType;
        public String fileName;

        public FilePart(byte[] data, String contentType, String fileName) {
            this.data = data;
            this.contentType = contentType;
            this.fileName = fileName;
        }
    }

    /**
     * Writes every text field, then every file part, then the closing "--boundary--" line, and
     * closes the writer. Text fields are not filtered by name. Returns false, without the closing
     * line, when a file part's bytes fail to write; otherwise true.
     */
    public boolean writeMultipartBody(PrintWriter writer, OutputStream os, String boundary) {
        // Cleared so that a failure from an earlier call cannot end this one.
        filePartFailed = false;
        if (hasFormFields()) {
            for (Pair<String, String> field : formFields) {
                String name = field.first;
                String value = field.second;
                writeTextPart(writer, name, value, boundary);
            }
        }
        if (hasFileParams()) {
            for (Pair<String, FilePart> file : fileParams) {
                String name = file.first;
                FilePart part = file.second;

                if (name.isEmpty() || null == part) {
                    continue;
                }

                writeFilePart(writer, name, part, os, boundary);
                // The body is left without its closing boundary, and the writer is closed before
                // returning false.
                if (filePartFailed) {
                    writer.close();
                    return false;
                }
            }
        }

        writer.append("--").append(boundary).append("--").append("\r\n").flush();
        writer.close();
        
        return true;
    }

    /**
     * Writes only the file parts, each followed by the closing boundary. With no file parts it
     * writes nothing and returns true without closing the stream.
     */
    public boolean writeFileParts(OutputStream outStream, String boundary) {

        if (!hasFileParams()) {
            return true;
        }

        // Closing this PrintWriter also closes outStream, both on failure and after the closing
        // boundary.
        PrintWriter writer = new PrintWriter(outStream);
        filePartFailed = false;

        for (Pair<String, FilePart> file : fileParams) {
            String name = file.first;
            FilePart part = file.second;

            if (name.isEmpty() || null == part) {
                continue;
            }

            writeFilePart(writer, name, part, outStream, boundary);
            if (filePartFailed) {
                writer.close();
                return false;
            }
        }

        writer.append("--").append(boundary).append("--").append("\r\n").flush();
        writer.close();

        return true;
    }

    /**
     * Writes the boundary line, the Content-Disposition header, a blank line and the value.
     * PrintWriter does not throw on I/O errors, so a failed text write is not detected here.
     */
    private void writeTextPart(PrintWriter writer, String name, String value, String boundary) {
        try {
            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
            writer.append("\r\n");
            writer.append(value).append("\r\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The headers go through the writer, but the file bytes go straight to the stream.
     */
    private void writeFilePart(PrintWriter writer, String name, FilePart part, OutputStream stream, String boundary) {
        try {
            writer.append("--" + boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + part.fileName + "\"")
                    .append("\r\n");
            writer.append("Content-Type: " + part.contentType).append("\r\n");
            writer.append("\r\n");

            // Flushing pushes the buffered header text to the stream first; without it the raw
            // bytes could land ahead of their own headers.
            writer.flush();
            try {
                stream.write(part.data);
                stream.write("\r\n".getBytes());
                stream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                filePartFailed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike toEncodedQueryString, only values are encoded here; keys go in as they are. baseUrl
     * "p" with field (a,"x y") gives "p?a=x%20y". With an empty baseUrl the result starts with
     * '?'.
     */
    public String buildUrl() {
        String url = "";
        if (!"".equals(baseUrl)) {
            url = baseUrl;
        }
        
        if (hasFormFields()) {
            boolean firstField = true;
            for (Pair<String, String> data : formFields) {
                String key = data.first;
                String value = data.second;
                if (key.isEmpty()) {
                    continue;
                }
                if (firstField) {
                    url += "?";
                    firstField = false;
                } else {
                    url += "&";
                }
                try {
                    value = URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                url += (key + "=" + value);
            }
        }
        return url;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
