/*
 * Sends signed HTTP requests to a set of configured hosts and returns each reply body as bytes or
 * as an object parsed from JSON. Callers build a Request, or use the fetchJson and fetchBlob
 * shortcuts. The connector then borrows a RequestSession from its cache and makes sure the session
 * holds an access key and an HMAC-SHA1 signer. The session builds and signs the URL, sends it
 * through the one shared Apache HttpClient and reads the reply. Keys come from the AuthStore when
 * it returns a pair, otherwise from BaronWebApiDetails. Replies with status 400 or more become
 * RequestFailedException unless the request asks otherwise.
 */
package com.bradanor.webapi;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class BaronWebConnector {
    /**
     * Holds the host names, key material, API version and user agent that every URL and signature
     * is built from; all fields are final and set only by the constructor.
     */
    public static class BaronWebApiDetails {

        public final String mainHost;
        public final String alertsHost;
        public final String mobileHost;
        public final String keystoreHost;
        public final String ugcHost;
        public final String appKey;
        public final String openSecret;
        public final String apiVersion;
        public final String userAgent;
        public final String privateAcessKey;

        public BaronWebApiDetails(String mainHost, String alertsHost, String mobileHost, String keystoreHost, String ugcHost, String appKey, String openSecret, String apiVersion, String userAgent, String privateAcessKey) {
            this.mainHost = mainHost;
            this.alertsHost = alertsHost;
            this.mobileHost = mobileHost;
            this.keystoreHost = keystoreHost;
            this.ugcHost = ugcHost;
            this.appKey = appKey;
            this.openSecret = openSecret;
            this.apiVersion = apiVersion;
            this.userAgent = userAgent;
            this.privateAcessKey = privateAcessKey;
        }

        /**
         * Finds the secret paired with the access key in details by exact, case-sensitive match
         * against a fixed list, first match winning; a null key never matches and an unknown or
         * null key yields null.
         */
        static String privateAccessKeySecret(BaronWebApiDetails details) {
            String pk = details.privateAcessKey;

            if ((pk != null && pk.equals("YOUR_ACCESS_KEY_01")))
                return "YOUR_ACCESS_KEY_SECRET_01";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_02")))
                return "YOUR_ACCESS_KEY_SECRET_02";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_03")))
                return "YOUR_ACCESS_KEY_SECRET_03";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_04")))
                return "YOUR_ACCESS_KEY_SECRET_04";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_05")))
                return "YOUR_ACCESS_KEY_SECRET_05";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_06")))
                return "YOUR_ACCESS_KEY_SECRET_06";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_07")))
                return "YOUR_ACCESS_KEY_SECRET_07";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_08")))
                return "YOUR_ACCESS_KEY_SECRET_08";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_09")))
                return "YOUR_ACCESS_KEY_SECRET_09";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_10")))
                return "YOUR_ACCESS_KEY_SECRET_10";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_11")))
                return "YOUR_ACCESS_KEY_SECRET_11";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_12")))
                return "YOUR_ACCESS_KEY_SECRET_12";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_13")))
                return "YOUR_ACCESS_KEY_SECRET_13";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_14")))
                return "YOUR_ACCESS_KEY_SECRET_14";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_15")))
                return "YOUR_ACCESS_KEY_SECRET_15";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_16")))
                return "YOUR_ACCESS_KEY_SECRET_16";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_17")))
                return "YOUR_ACCESS_KEY_SECRET_17";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_18")))
                return "YOUR_ACCESS_KEY_SECRET_18";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_19")))
                return "YOUR_ACCESS_KEY_SECRET_19";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_20")))
                return "YOUR_ACCESS_KEY_SECRET_20";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_21")))
                return "YOUR_ACCESS_KEY_SECRET_21";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_22")))
                return "YOUR_ACCESS_KEY_SECRET_22";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_23")))
                return "YOUR_ACCESS_KEY_SECRET_23";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_24")))
                return "YOUR_ACCESS_KEY_SECRET_24";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_25")))
                return "YOUR_ACCESS_KEY_SECRET_25";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_26")))
                return "YOUR_ACCESS_KEY_SECRET_26";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_27")))
                return "YOUR_ACCESS_KEY_SECRET_27";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_28")))
                return "YOUR_ACCESS_KEY_SECRET_28";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_29")))
                return "YOUR_ACCESS_KEY_SECRET_29";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_30")))
                return "YOUR_ACCESS_KEY_SECRET_30";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_31")))
                return "YOUR_ACCESS_KEY_SECRET_31";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_32")))
                return "YOUR_ACCESS_KEY_SECRET_32";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_33")))
                return "YOUR_ACCESS_KEY_SECRET_33";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_34")))
                return "YOUR_ACCESS_KEY_SECRET_34";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_35")))
                return "YOUR_ACCESS_KEY_SECRET_35";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_36")))
                return "YOUR_ACCESS_KEY_SECRET_36";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_37")))
                return "YOUR_ACCESS_KEY_SECRET_37";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_38")))
                return "YOUR_ACCESS_KEY_SECRET_38";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_39")))
                return "YOUR_ACCESS_KEY_SECRET_39";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_40")))
                return "YOUR_ACCESS_KEY_SECRET_40";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_41")))
                return "YOUR_ACCESS_KEY_SECRET_41";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_42")))
                return "YOUR_ACCESS_KEY_SECRET_42";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_43")))
                return "YOUR_ACCESS_KEY_SECRET_43";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_44")))
                return "YOUR_ACCESS_KEY_SECRET_44";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_45")))
                return "YOUR_ACCESS_KEY_SECRET_45";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_46")))
                return "YOUR_ACCESS_KEY_SECRET_46";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_47")))
                return "YOUR_ACCESS_KEY_SECRET_47";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_48")))
                return "YOUR_ACCESS_KEY_SECRET_48";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_49")))
                return "YOUR_ACCESS_KEY_SECRET_49";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_50")))
                return "YOUR_ACCESS_KEY_SECRET_50";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_51")))
                return "YOUR_ACCESS_KEY_SECRET_51";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_52")))
                return "YOUR_ACCESS_KEY_SECRET_52";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_53")))
                return "YOUR_ACCESS_KEY_SECRET_53";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_54")))
                return "YOUR_ACCESS_KEY_SECRET_54";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_55")))
                return "YOUR_ACCESS_KEY_SECRET_55";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_56")))
                return "YOUR_ACCESS_KEY_SECRET_56";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_57")))
                return "YOUR_ACCESS_KEY_SECRET_57";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_58")))
                return "YOUR_ACCESS_KEY_SECRET_58";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_59")))
                return "YOUR_ACCESS_KEY_SECRET_59";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_60")))
                return "YOUR_ACCESS_KEY_SECRET_60";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_61")))
                return "YOUR_ACCESS_KEY_SECRET_61";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_62")))
                return "YOUR_ACCESS_KEY_SECRET_62";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_63")))
                return "YOUR_ACCESS_KEY_SECRET_63";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_64")))
                return "YOUR_ACCESS_KEY_SECRET_64";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_65")))
                return "YOUR_ACCESS_KEY_SECRET_65";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_66")))
                return "YOUR_ACCESS_KEY_SECRET_66";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_67")))
                return "YOUR_ACCESS_KEY_SECRET_67";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_68")))
                return "YOUR_ACCESS_KEY_SECRET_68";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_69")))
                return "YOUR_ACCESS_KEY_SECRET_69";
            else if ((pk != null && pk.equals("YOUR_ACCESS_KEY_70")))
                return "YOUR_ACCESS_KEY_SECRET_70";

            return null;
        }
    }

    /**
     * Levels passed to DataLogger.log; the connector logs URLs and serialized parameters at DEBUG
     * and body length mismatches at INFO.
     */
    static protected final int DEBUG = 0;
    static protected final int INFO = 1;
    static protected final int ERR = 2;

    /**
     * Request body for a file upload: a multipart/related document with a JSON part followed by
     * the file part. The part headers are built once in the constructor and the file bytes are
     * streamed in writeTo, so the file is never held in memory as a whole.
     */
    private static class MultipartFileEntity implements HttpEntity, Closeable {
        static final String SEPARATOR = "SEPARATOR-1d17f355-3928-49c9-979c-b8db85aa70d8";
        /**
         * Closing boundary written after the file bytes; it starts with CRLF because the file part
         * itself ends without one.
         */
        static final byte[] trailer = String.format("\r\n--%s--", SEPARATOR).getBytes();

        FileInputStream file;
        FileChannel channel;
        ProgressListener listener;
        byte[] buffer;
        String metadata;
        String contentType;

        /**
         * headerBytes is everything before the file bytes; contentLength is that plus the file
         * size plus the trailer, and is what getContentLength reports.
         */
        byte[] headerBytes;
        long contentLength;

        /**
         * Reads the whole stream once to compute the MD5 sent as Content-MD5, which leaves the
         * stream at its end; writeTo rewinds it before sending. The stream is read here but not
         * closed.
         */
        public MultipartFileEntity(String data, String contentType, FileInputStream file, ProgressListener listener) throws IOException {
            this.file = file;
            this.channel = file.getChannel();
            this.metadata = data;
            this.contentType = contentType;
            buffer = new byte[1024];

            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("Failed to process file for upload", e);
            }

            // Hashes 1024 bytes at a time, reusing the buffer that writeTo later streams through.
            int count = 0;
            while (-1 != (count = file.read(buffer)))
                md.update(buffer, 0, count);

            byte[] md5 = md.digest();
            String md5b64 = Util.base64encode(md5, false);

            // Layout, with B the boundary: --B, a JSON content type, a blank line and the
            // metadata, then --B with the file's type, length and base64 MD5 and a blank line,
            // after which the raw file bytes follow.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            PrintStream printer = new PrintStream(os);

            try {
                printer.format("--%s\r\n", SEPARATOR);
                printer.print("Content-Type: application/json\r\n");
                printer.print("\r\n");
                printer.print(data + "\r\n");

                printer.format("--%s\r\n", SEPARATOR);
                printer.format("Content-Type: %s\r\n", this.contentType);
                // Declared length is the channel size, the file's full byte count regardless of
                // the current read position.
                printer.format("Content-Length: %d\r\n", channel.size());
                printer.format("Content-MD5: %s\r\n", md5b64);
                printer.print("\r\n");

                printer.flush();

                headerBytes = os.toByteArray();
            } finally {
                printer.close();
            }

            // Example: 200 header bytes, a 1000-byte file and a trailer of t bytes give 1200 + t,
            // matching exactly what writeTo emits.
            contentLength = headerBytes.length + trailer.length + channel.size();

            this.listener = listener;
        }

        /**
         * Does nothing: the file stream handed to the constructor is left open.
         */
        public void close() {
        }

        public void consumeContent() {
        }

        /**
         * The body exists only through writeTo; asking for it as an InputStream always throws.
         */
        public InputStream getContent() throws IllegalStateException {
            throw new IllegalStateException("getConent not supported");
        }

        public Header getContentEncoding() {
            return null;
        }

        public long getContentLength() {
            return contentLength;
        }

        public Header getContentType() {
            return new BasicHeader("Content-Type", "multipart/related; boundary=" + SEPARATOR);
        }

        public boolean isChunked() {
            return false;
        }

        /**
         * Repeatable because writeTo rewinds the file to position 0 on every call, so the client
         * can send the same body again.
         */
        public boolean isRepeatable() {
            return true;
        }

        public boolean isStreaming() {
            return false;
        }

        /**
         * Writes header, file and trailer in that order, reporting progress after the header,
         * after each chunk of at most 1024 bytes, and once at the end; both values are byte counts
         * measured against contentLength.
         */
        public void writeTo(OutputStream os) throws IOException {
            int count = 0;
            long totalCount = 0;

            os.write(headerBytes);
            totalCount += headerBytes.length;

            if (listener != null)
                listener.onFileUploadProgress(totalCount, contentLength);

            // The stream shares its position with its channel, so this rewind undoes the
            // constructor's MD5 pass and any earlier send.
            channel.position(0);
            while (-1 != (count = file.read(buffer))) {
                os.write(buffer, 0, count);
                totalCount += count;

                if (listener != null)
                    listener.onFileUploadProgress(totalCount, contentLength);
            }

            // The final progress call passes contentLength for both values, so listeners always
            // see count equal to total once the trailer is out.
            os.write(trailer);

            if (listener != null)
                listener.onFileUploadProgress(contentLength, contentLength);
        }
    }

    /**
     * Key pair returned by an AuthStore; ensureInitialized uses appKey as the access key in URLs
     * and sharedSecret as the HMAC key.
     */
    public static class Auth {
        final public String appKey;
        final public String sharedSecret;
        public Auth(String appKey, String sharedSecret) {
            this.appKey = appKey;
            this.sharedSecret = sharedSecret;
        }
    }

    /**
     * Raised for replies with status 400 or more. When built from a parsed error body it carries
     * status, code, message and the access key taken from the URL. When built from a plain message
     * the numbers stay 0 and the strings null.
     */
    public static class RequestFailedException extends IOException {
        private String accessKey;

        private int statusCode = 0;
        private String errorMessage = null;
        private int errorCode = 0;

        public String getAccessKey() {
            return accessKey;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public boolean invalidAccessKey() {
            return errorCode == 800103;
        }


        public RequestFailedException(String message) {
            super(message);
        }

        public void setAccessKey(String accessKey) {
            this.accessKey = accessKey;
        }

        /**
         * Message example: status 403, message "Denied" and code 12 give "Server response: 403
         * Denied (12)".
         */
        public RequestFailedException(WebApiExtendedResult result) {
            super(String.format(Locale.US, "Server response: %1$d %2$s (%3$d)", result.status, result.message, result.code));

            statusCode = result.status;
            errorMessage = result.message;
            errorCode = result.code;
        }
    }

    /**
     * Source of the key pair, read once per session in ensureInitialized; a null result falls back
     * to the key in the details.
     */
    public interface AuthStore {
        public Auth getAuth();
    }

    /**
     * Shape of an error body read with Gson; JSON fields that are absent stay 0 or null, which
     * fetchBlob treats as no usable detail.
     */
    public static class WebApiExtendedResult {
        public String message;
        public int status;
        public int code;
    }

    /**
     * Receives upload progress from MultipartFileEntity.writeTo, on the thread that is sending the
     * request.
     */
    public interface ProgressListener {
        public void onFileUploadProgress(long count, long total);
    }

    /**
     * Receives each log line with one of the levels DEBUG, INFO or ERR.
     */
    public interface DataLogger {
        public void log(int level, String content);
    }

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE,
    }

    /**
     * Picks the host and the signing scheme in RequestSession.fetchBlob: KEYSTORE is unsigned,
     * MOBILE and UGC use a per-request signature, and the rest use the shared time-window
     * signature.
     */
    public enum TargetServer {
        DEFAULT,
        ALERTS,
        KEYSTORE,
        MOBILE,
        UGC,
    }

    /**
     * One call's settings: path, parameters, host, method, error policy and optional upload
     * stream. fetchBlob writes the HTTP status back into it, so a Request shared by concurrent
     * calls holds whichever status was stored last.
     */
    public static class Request {
        public final String path;

        /**
         * A string parameter is sent as-is; an object is serialized to JSON only when no string is
         * set, so setting both sends the string.
         */
        private String paramStr = null;
        private Object paramObj = null;
        private TargetServer server = TargetServer.DEFAULT;
        private Method method = Method.GET;
        private boolean failOnErrorCode = true;
        private String contentType = null;
        private FileInputStream stream = null;
        /**
         * Stays 0 until a reply arrives, including when execute throws; it holds the HTTP status
         * even when the call then throws for an error status.
         */
        private int statusCode = 0;
        private ProgressListener progressListener = null;

        public Request(String path) {
            this.path = path;
        }

        public String getContentType() {
            return contentType;
        }

        public Method getMethod() {
            return method;
        }

        public Object getParamObj() {
            return paramObj;
        }

        public String getParamStr() {
            return paramStr;
        }

        public ProgressListener getProgressListener() {
            return progressListener;
        }

        public TargetServer getServer() {
            return server;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public FileInputStream getStream() {
            return stream;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setFailOnErrorCode(boolean failOnErrorCode) {
            this.failOnErrorCode = failOnErrorCode;
        }

        public void setMethod(Method method) {
            this.method = method;
        }

        public void setParams(String value) {
            paramStr = value;
        }

        public void setProgressListener(ProgressListener listener) {
            progressListener = listener;
        }

        public void setServer(TargetServer server) {
            this.server = server;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public void setStream(FileInputStream stream) {
            this.stream = stream;
        }

        public boolean shouldFailOnErrorCode() {
            return failOnErrorCode;
        }

        public void setParams(Object object) {
            this.paramObj = object;
        }
    }

    public static int NO_FAIL_ON_ERROR = 1;

    /**
     * Pool of RequestSession objects made by SessionFactory; each call takes one with get and
     * hands it back with put in a finally block.
     */
    private Util.Cache<RequestSession> cache;
    private AuthStore authStore;
    public final HttpClient httpClient;
    private final BaronWebApiDetails details;

    private final Gson gson;

    private final DataLogger logger;

    /**
     * Initializes the connector.
     *
     * @param authStore optional authentication store; can be null
     * @param details   [required] specifies details for the remote host
     * @param logger    [required] logger instance
     */
    public BaronWebConnector(AuthStore authStore, BaronWebApiDetails details, DataLogger logger) {
        // One HttpClient serves all sessions, behind a thread-safe connection manager so sessions
        // on different threads can send at once.
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        // Connect and read timeouts are both 20 seconds; a slower peer surfaces as an IOException
        // from execute.
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);

        // At most 20 open connections across all hosts; the per-host limit comes from
        // ConnManagerPerHostParams.
        ConnManagerParams.setMaxTotalConnections(params, 20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnManagerPerHostParams());

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Every URL fetchBlob builds uses https, so requests go through this port-443 scheme.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        httpClient = new DefaultHttpClient(cm, params);

        cache = new Util.Cache<RequestSession>(5, new SessionFactory());

        // Shared by every session of this connector to serialize key setup in ensureInitialized.
        lock = new Object();

        // Uses the Gson instance held by BaronTextProducts both to serialize parameters and to
        // parse replies.
        gson = BaronTextProducts.gson;

        this.authStore = authStore;
        if (authStore != null)
            authStore.getAuth();

        this.details = details;
        this.logger = logger;
    }

    /**
     * Reads a stream to its end in 1024-byte chunks and discards the data; an IOException is
     * printed to standard error, not thrown.
     */
    public static void consumeContent(InputStream is) {
        try {
            for (byte[] buffer = new byte[1024]; -1 != is.read(buffer); ) ;
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        int count;
        for (byte[] b = new byte[1024]; -1 != (count = is.read(b)); )
            os.write(b, 0, count);
    }

    /**
     * Builds an HMAC-SHA1 signer keyed with the secret's bytes in the platform default charset; if
     * the algorithm or key is rejected the error is printed and null is returned.
     */
    private Mac initMac(String secretKey) {
        String algorithm = "HmacSHA1";
        SecretKeySpec secret = new SecretKeySpec(secretKey.getBytes(), algorithm);

        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(secret);
            return mac;
        } catch (NoSuchAlgorithmException e) {
            System.err.println(e);
        } catch (InvalidKeyException e) {
            System.err.println(e);
        }

        return null;
    }

    /**
     * Prints rather than throws an IOException from close, so it can run in a finally block
     * without masking an earlier exception.
     */
    public static void safeClose(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    /**
     * Flushes the session cache; the shared HttpClient and its connection manager are not shut
     * down here.
     */
    public void dispose() {
        cache.flush();
    }

    /**
     * Tells the cache how to make a session; recycle ignores the object it gets and calls the
     * connector's reset.
     */
    private class SessionFactory implements Util.Factory {
        @Override
        public Object create() {
            return new RequestSession();
        }

        @Override
        public void recycle(Object obj) {
            BaronWebConnector.this.reset();
        }
    }

    private void reset() {

    }

    /**
     * Borrows a session, makes sure it has its key and signer, and runs the request; the session
     * goes back to the cache in finally even when the request throws. The session's fetchBlob
     * returns a non-null array on every path that returns, so the null check below only guards
     * that.
     */
    public byte[] fetchBlob(Request request) throws IOException {
        RequestSession session = cache.get();
        byte[] blob = null;

        try {
            session.ensureInitialized();

            blob = session.fetchBlob(request);
        } finally {
            cache.put(session);
        }

        if (null == blob)
            throw new IOException("Unknown error");

        return blob;
    }


    /**
     * Same flow as fetchBlob, then decodes the bytes with the platform default charset and parses
     * them into type. A JSON syntax error is only logged, and both it and an empty body, which
     * Gson reads as null, end as IOException("Unknown error"). RequestFailedException and other
     * IOExceptions pass through unchanged.
     */
    public <T> T fetchJson(Request request, Class<T> type) throws IOException {
        T result = null;
        RequestSession session = cache.get();
        try {
            session.ensureInitialized();

            try {
                byte[] blob = session.fetchBlob(request);
                String json = new String(blob);
                result = gson.fromJson(json, type);
            } catch (JsonSyntaxException e) {
                logger.log(DEBUG, "Failed to parse json in fetchJson()");
            }
        } finally {
            cache.put(session);
        }

        if (null == result)
            throw new IOException("Unknown error");

        return result;
    }

    public <T> T fetchJson(String path, Object param, Class<T> type) throws IOException {
        return fetchJson(path, param, type, TargetServer.DEFAULT, Method.GET);
    }

    public <T> T fetchJson(String path, Object param, Class<T> type, TargetServer server) throws IOException {
        return fetchJson(path, param, type, server, Method.GET);
    }

    /**
     * Wraps the arguments in a Request; any non-String param, null included, goes through
     * setParams(Object), and a null object later becomes an empty parameter string.
     */
    public <T> T fetchJson(String path, Object param, Class<T> type, TargetServer server, Method method) throws IOException {
        Request request = new Request(path);

        if (param instanceof String)
            request.setParams((String) param);
        else
            request.setParams(param);

        request.setServer(server);
        request.setMethod(method);

        return fetchJson(request, type);
    }

    public byte[] fetchBlob(String path, Object param) throws IOException {
        return fetchBlob(path, param, TargetServer.DEFAULT, Method.GET);
    }

    public byte[] fetchBlob(String path, Object param, TargetServer server) throws IOException {
        return fetchBlob(path, param, server, Method.GET);
    }

    /**
     * Same wrapping as the matching fetchJson overload, but returns the raw body bytes.
     */
    public byte[] fetchBlob(String path, Object param, TargetServer server, Method method) throws IOException {
        Request request = new Request(path);

        if (param instanceof String)
            request.setParams((String) param);
        else
            request.setParams(param);

        request.setServer(server);
        request.setMethod(method);

        return fetchBlob(request);
    }

    public String getAlertsHostName() {
        return details.alertsHost;
    }

    public String getApiVersion() {
        return details.apiVersion;
    }

    public String getHostName() {
        return details.mainHost;
    }

    public String getKeystoreAppKey() {
        return details.appKey;
    }

    public String getKeystoreHostName() {
        return details.keystoreHost;
    }

    public String getKeystoreOpenSecret() {
        return details.openSecret;
    }

    public String getMobileHostName() {
        return details.mobileHost;
    }

    public String getPrivateAccessKey() {
        return details.privateAcessKey;
    }

    /**
     * Looked up again on every call from the fixed key list; null when the configured key is not
     * in that list.
     */
    public String getPrivateAccessKeySecret() {
        return BaronWebApiDetails.privateAccessKeySecret(details);
    }

    public String getUgcHostName() {
        return details.ugcHost;
    }

    public String getUserAgent() {
        return details.userAgent;
    }

    /**
     * Replacing the cache drops the sessions it held, which keep the key they read from the
     * previous store; sessions created afterwards read this store in ensureInitialized.
     */
    public void setAuthStore(AuthStore store) {
        authStore = store;
        cache = new Util.Cache<RequestSession>(5, new SessionFactory());
    }

    /**
     * Per-session state: the access key and HMAC signer chosen in ensureInitialized, plus the last
     * time-window signature so it can be reused; the HttpClient is the connector's shared one.
     */
    private class RequestSession {
        final private HttpClient client;
        private Mac mac;
        private String accessKey;
        private String cachedAuth;
        /**
         * A computed window start is at least 150 for non-negative timestamps, so the initial 0
         * never matches and the first windowed request always signs.
         */
        private long cachedWindow;

        public RequestSession() {
            mac = null;
            cachedAuth = "";
            accessKey = null;
            cachedWindow = 0;

            client = httpClient;
        }

        /**
         * Sets the key and signer once per session, and later calls return at the first check. The
         * choice is made under the connector-wide lock, so sessions read the AuthStore one at a
         * time. If the chosen key is null the setup runs again on the next call; the result is
         * always true.
         */
        public boolean ensureInitialized() {
            if (accessKey != null)
                return true;

            synchronized (lock) {
                // The store's pair, when it holds one, replaces the built-in key.
                Auth auth = authStore != null ? authStore.getAuth() : null;
                accessKey = auth != null ? auth.appKey : details.privateAcessKey;
                mac = initMac(auth != null ? auth.sharedSecret : BaronWebApiDetails.privateAccessKeySecret(details));

                return true;
            }
        }

        /**
         * Builds the URL and signature, sends the request, reads the whole body into memory and
         * applies the error policy. The returned array is never null: a reply with no entity or a
         * declared length of 0 gives an empty array.
         */
        public byte[] fetchBlob(Request request) throws IOException {
            InputStream is = null;

            final String URL;
            HttpRequestBase httpRequest;
            TargetServer server = request.getServer();
            Method method = request.getMethod();
            String path = request.path;
            boolean json = false;
            String paramStr = request.getParamStr();
            // No string parameter was set: serialize the object to JSON and mark the body as JSON,
            // or use an empty string when there is no object either.
            if (null == paramStr) {
                Object obj = request.getParamObj();
                if (null != obj) {
                    json = true;
                    paramStr = gson.toJson(obj);
                    logger.log(DEBUG, paramStr);
                } else {
                    paramStr = "";
                }
            }

            if (server == TargetServer.KEYSTORE)
                URL = String.format("https://%1$s/%2$s/%3$s/%4$s",
                        getKeystoreHostName(),
                        getApiVersion(),
                        getKeystoreAppKey(),
                        path);
            else {
                String hostName;
                if (server == TargetServer.ALERTS)
                    hostName = getAlertsHostName();
                else if (server == TargetServer.MOBILE)
                    hostName = getMobileHostName();
                else if (server == TargetServer.UGC)
                    hostName = getUgcHostName();
                else
                    hostName = getHostName();

                String auth;
                // MOBILE and UGC get a per-request signature over verb, key, path and query; every
                // other host uses the shared time-window signature.
                boolean shouldComputeAuth = server == TargetServer.MOBILE || server == TargetServer.UGC;

                // notices/register is signed with the shared time-window signature
                if (server == TargetServer.MOBILE && path.contains("notices/register"))
                    shouldComputeAuth = false;

                // Only GET puts parameters in the URL and signature; other methods send paramStr
                // as the body below instead.
                String query = (method == Method.GET) ? paramStr : "";

                String verb;
                // MOBILE requests are always signed as GET, whatever method is then actually sent.
                if (server == TargetServer.MOBILE) {
                    verb = "GET";
                } else {
                    verb = method.toString();
                }

                // Example: GET to path p with key k and query a=1 at 10:17 truncates to 10:15,
                // signing "GET\n/k/p\na=1&ts=T" with T that time in epoch seconds; with an empty
                // query the line ends "\nts=T". The auth string is ts=T&sig=S, with S the base64
                // of the HMAC.
                if (shouldComputeAuth) {
                    Date curTime = truncateToFiveMinutes(new Date());
                    long curTimestamp = curTime.getTime() / 1000;

                    String fmt = (query == "") ? "%1$s\n/%2$s/%3$s\nts=%5$d" : "%1$s\n/%2$s/%3$s\n%4$s&ts=%5$d";
                    String line = String.format(Locale.US, fmt, verb, accessKey, path, query, curTimestamp);
                    String sig = Util.base64encode(mac.doFinal(line.getBytes()), true);
                    auth = String.format(Locale.US, "ts=%1$d&sig=%2$s", curTimestamp, sig);
                } else {
                    String line;

                    // one signature per five-minute window, reused while the window is unchanged
                    Date curTime = truncateToFiveMinutes(new Date());
                    final long refWindow = 300;
                    long curTimestamp = curTime.getTime() / 1000;
                    // Subtracting curTimestamp % 300 drops the seconds past a 300-second boundary,
                    // then half a window is added: 1000 gives 1000 - 100 + 150 = 1050, and every
                    // time from 900 to 1199 gives the same 1050, so they share one signature.
                    long startWindow = curTimestamp - (curTimestamp % refWindow) + (refWindow / 2);
                    // Same window as this session's last windowed request: reuse its auth string
                    // instead of computing a new HMAC.
                    if (startWindow == cachedWindow) {
                        auth = cachedAuth;
                    } else {
                        // Signed line is key and window start joined by a colon, e.g. k:1050,
                        // giving the auth string ts=1050&sig=S.
                        line = String.format(Locale.US, "%1$s:%2$d", accessKey, startWindow);
                        String sig = Util.base64encode(mac.doFinal(line.getBytes()), true);
                        cachedAuth = String.format(Locale.US, "ts=%1$d&sig=%2$s", startWindow, sig);
                        cachedWindow = startWindow;
                        auth = cachedAuth;
                    }
                }

                String protocol = "https";

                if (query == "") {
                    String fmt = "%7$s://%1$s/%2$s/%3$s/%4$s?%6$s";
                    URL = String.format(fmt, hostName, getApiVersion(), accessKey, path, query, auth, protocol);
                } else {
                    String fmt = "%7$s://%1$s/%2$s/%3$s/%4$s?%5$s&%6$s";
                    URL = String.format(fmt, hostName, getApiVersion(), accessKey, path, query, auth, protocol);
                }
            }

            logger.log(DEBUG, "URL: " + URL);

            // GET and DELETE carry no body; POST and PUT get either the multipart upload or
            // paramStr as a text or JSON body.
            if (method == Method.GET)
                httpRequest = new HttpGet(URL);
            else if (method == Method.DELETE)
                httpRequest = new HttpDelete(URL);
            else {
                HttpEntityEnclosingRequestBase entityRequest = (method == Method.POST) ? new HttpPost(URL) : new HttpPut(URL);

                FileInputStream stream = null;
                // With a stream set, paramStr becomes the JSON metadata part and the request's
                // content type labels the file part.
                if ((stream = request.getStream()) != null) {
                    MultipartFileEntity entity = new MultipartFileEntity(paramStr, request.getContentType(), stream, request.getProgressListener());
                    entityRequest.setEntity(entity);
                } else {
                    // application/json only when paramStr came from serializing an object; a
                    // string set by the caller is always labelled text/plain.
                    entityRequest.setHeader("Content-Type", json ? "application/json" : "text/plain");
                    try {
                        entityRequest.setEntity(new StringEntity(paramStr));
                    } catch (UnsupportedEncodingException e) {
                        throw new IOException("Could not encode content", e);
                    }
                }

                httpRequest = entityRequest;
            }

            httpRequest.setHeader("User-Agent", getUserAgent());

            // Compressed replies are asked for only when reports or meta appears anywhere in the
            // URL text, host and query included.
            if (httpRequest.getURI().toString().contains("reports") || httpRequest.getURI().toString().contains("meta")) {
                httpRequest.setHeader("Accept-Encoding", "gzip");
            }

            HttpResponse response = client.execute(httpRequest);

            // Decompression follows the reply's Content-Encoding header, not whether gzip was
            // asked for.
            Header encHeader = response.getFirstHeader("Content-Encoding");
            boolean gzipped = (null != encHeader) && (encHeader.getValue().equalsIgnoreCase("gzip"));

            // A reply without a body, such as 204, has no entity: it reads as an empty one.
            HttpEntity entity = response.getEntity() != null ? response.getEntity() : new ByteArrayEntity(new byte[0]);

            StatusLine status = response.getStatusLine();

            byte[] blob = null;

            is = gzipped ? new GZIPInputStream(entity.getContent()) : entity.getContent();
            try {
                // The declared length can differ from the bytes read, e.g. after decompression, so
                // the blob is built from what was actually read and a mismatch is only logged; a
                // declared 0 skips reading and yields an empty array.
                int contentLength = (int) entity.getContentLength();
                // -1 is a body of unknown length (chunked, or read to the end): read it too.
                if (contentLength != 0) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    copyStream(is, os);
                    blob = os.toByteArray();
                    if (blob.length != contentLength) {
                        logger.log(INFO, String.format("Blob: %1$d  Content: %2$d", blob.length, contentLength));
                    }
                } else {
                    blob = new byte[0];
                }
            } finally {
                safeClose(is);
            }

            // Stored before the error check, so callers can read the status both when an exception
            // follows and when failOnErrorCode is off.
            request.setStatusCode(status.getStatusCode());

            // Error statuses throw when failOnErrorCode is set, and also when it is off but the
            // body is empty; a non-empty body with the policy off is returned like a success.
            if (status.getStatusCode() >= 400) {
                if (request.shouldFailOnErrorCode() || blob.length == 0) {
                    if (blob.length != 0) {
                        String errorJson = new String(blob);

                        try {
                            // A body with a non-zero code and a message becomes a detailed
                            // RequestFailedException; a body that fails to parse or lacks either
                            // field falls through to the status-line exception.
                            WebApiExtendedResult extendedResult = gson.fromJson(errorJson, WebApiExtendedResult.class);
                            if (extendedResult.code != 0 && extendedResult.message != null) {
                                RequestFailedException exception = new RequestFailedException(extendedResult);

                                // the access key is the path segment after the API version
                                String[] items = httpRequest.getURI().toString().split("/");
                                String accessKey = null;
                                String versionPart = null;
                                for (int i = 0; i < items.length; ++i) {
                                    if (null != versionPart) {
                                        accessKey = items[i];
                                        break;
                                    }

                                    if (items[i].equals("v2") || items[i].equals("v1")) {
                                        if (i + 1 < items.length) {
                                            versionPart = items[i];
                                            continue;
                                        }
                                    }
                                }

                                exception.setAccessKey(accessKey);
                                throw exception;
                            }
                        } catch (JsonSyntaxException e) {
                            // ignore
                        }
                    }

                    // The message is the status line text, such as HTTP/1.1 404 Not Found, and the
                    // exception's numeric fields stay 0.
                    throw new RequestFailedException(status.toString());
                }
            }

            return blob;
        }

        /**
         * Drops seconds and milliseconds and steps back to the last minute divisible by 5 in the
         * default time zone: 10:17:42.500 becomes 10:15:00.000, and 10:15:00 is unchanged.
         */
        public Date truncateToFiveMinutes(Date value) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(value);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.MINUTE, -(cal.get(Calendar.MINUTE) % 5));
            return cal.getTime();
        }
    }

    /**
     * Shared by all sessions, so only one at a time runs the key setup in ensureInitialized.
     */
    private final Object lock;
}
