/*
 * Log4j2 appender plugin that turns each log event into a JSON object, buffers it, and uploads
 * buffered batches as gzip-compressed JSON arrays over HTTP. On start, the configured token is
 * parsed as a URL, which yields an upload address, a config address, an API key and a log type.
 * The fetched log-type config, with its regexes compiled, feeds a LogParser. When parsing is
 * enabled, that parser masks, hashes, derives fields and filters each event. Events flow from
 * append through formatMessageAsJsonObject into the shared BatchBuffer. sendBatch empties that
 * buffer when it fills, on a fixed schedule, and once more at stop, and every buffer access holds
 * the buffer's monitor.
 */
package com.talrazo.log4j2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;
import org.apache.logging.log4j.core.util.Log4jThreadFactory;
import org.apache.logging.log4j.status.StatusLogger;
import org.apache.logging.log4j.util.ReadOnlyStringMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the class as a Log4j2 core plugin named Site24x7Appender, so a configuration element
 * of that name is built through newBuilder and Builder.build.
 */
@Plugin(name = "Site24x7Appender", category = "Core", elementType = "appender", printObject = true)
public class Site24x7Appender extends AbstractAppender {

    private static final String TIMESTAMP = "DateTime";
    private static final String LOGLEVEL = "LogLevel";
    private static final String MARKER = "marker";
    private static final String MESSAGE = "message";
    private static final String LOGGER = "logger";
    private static final String THREAD = "thread";
    private static final String EXCEPTION = "exception";
    private static final String CLASSNAME = "className";
    private static final String ZL_TIMESTAMP = "_zl_timestamp";
    private static final String S247AGENTUID = "s247agentuid";
    /**
     * Log-type settings and credentials shared by parsing and upload. start replaces it with the
     * fetched config or an empty object, then adds the logType and apiKey keys that
     * sendLogsToSite24x7 reads back.
     */
    private JSONObject logTypeInfo = null;
    /**
     * Names that additional fields may not use. Only these seven are rejected, so an additional
     * field named _zl_timestamp, for example, is accepted and, being put last, replaces the
     * event's millisecond time.
     */
    private static final Set<String> reservedFields = new HashSet<>(Arrays.asList(
        TIMESTAMP,
        LOGLEVEL,
        MARKER,
        MESSAGE,
        LOGGER,
        THREAD,
        EXCEPTION));

    // Status logger for Log4j2 internal logging
    private static Logger statusLogger = StatusLogger.getLogger();

    /**
     * Full token URL after $-variable resolution; start parses it and refuses to run when it is
     * null or empty.
     */
    private final String site24x7Token;
    /**
     * Period in seconds of the scheduled send, also used as its first delay. A value of 0 or less
     * makes scheduleAtFixedRate throw, which start catches, leaving isRunning false.
     */
    private final int drainTimeoutSec;
    /**
     * Connect and read timeouts apply only to upload requests; the config fetch uses its own fixed
     * 4000 and 30000 ms.
     */
    private final int connectTimeoutMs;
    private final int socketTimeoutMs;
    /**
     * Capacity of the buffer. A negative value throws when the buffer is allocated. With 0, add
     * always returns false, so the retry in append also fails and no message is kept.
     */
    private final int batchSize;
    /**
     * Read only in the constructor, to print the parsed additional fields.
     */
    private final boolean debug;
    private final boolean addHostname;
    private final boolean compressRequests;
    /**
     * When false, formatMessageAsJson skips masking, hashing, derived fields and filtering and
     * returns every event.
     */
    private final boolean logParsingEnabled;
    /**
     * Extra key/value pairs copied into every message after the standard fields. They are filled
     * in the constructor and, for the host address, in start.
     */
    private final Map<String, String> additionalFieldsMap;
    /**
     * Used by logging threads and the scheduler thread; its own monitor is the lock for every read
     * and write of it.
     */
    private final BatchBuffer<JSONObject> logBuffer;
    /**
     * Created in start; stop treats null here as a start that never reached scheduling and skips
     * the flush.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Set only after start completes every step, so append drops events while it is false,
     * including after a failed start.
     */
    private boolean isRunning = false;
    /**
     * Default upload address: the token's scheme and host plus /upload. An uploadDomain in the
     * fetched config takes its place.
     */
    private String upload_url;
    /**
     * Config address derived in start. It must be set before getLogTypeInfo, which builds its
     * request from it.
     */
    private String plus_url;
    /**
     * Built in start from logTypeInfo. formatMessageAsJson and sendBatch use it, and both are
     * reached only after start has created it.
     */
    private LogParser logParser;

    /**
     * Entry point Log4j2 uses to configure the appender; Builder fields marked as plugin
     * attributes receive the matching config values.
     */
    @PluginBuilderFactory
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Defaults here apply when the configuration omits an attribute. site24x7Token is marked
     * required, so configuration fails without it.
     */
    public static class Builder implements org.apache.logging.log4j.core.util.Builder<Site24x7Appender> {
        @PluginBuilderAttribute
        String name = "Site24x7Appender";

        @PluginElement("Filter")
        private Filter filter;

        @PluginBuilderAttribute
        @Required
        String site24x7Token;

        @PluginBuilderAttribute
        int drainTimeoutSec = 15;

        @PluginBuilderAttribute
        int connectTimeoutMs = 10000;

        @PluginBuilderAttribute
        int socketTimeoutMs = 10000;

        @PluginBuilderAttribute
        int batchSize = 500;

        @PluginBuilderAttribute
        boolean debug = false;

        @PluginBuilderAttribute
        boolean addHostname = false;

        /**
         * Semicolon-separated key=value pairs, parsed in the constructor.
         */
        @PluginBuilderAttribute
        String additionalFields;

        @PluginBuilderAttribute
        private boolean ignoreExceptions = true;

        @PluginBuilderAttribute
        boolean compressRequests = true;

        @PluginBuilderAttribute
        boolean logParsingEnabled = true;

        /**
         * Passes values through as given; token and additional-field values are resolved against
         * environment variables and properties in the constructor.
         */
        @Override
        public Site24x7Appender build() {
            return new Site24x7Appender(name, filter, ignoreExceptions,
                    site24x7Token, drainTimeoutSec, connectTimeoutMs, socketTimeoutMs,
                    batchSize, debug, addHostname, additionalFields, compressRequests, logParsingEnabled);
        }

        // Setters for configuration
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public Builder setSite24x7Token(String site24x7Token) {
            this.site24x7Token = site24x7Token;
            return this;
        }

        public Builder setDrainTimeoutSec(int drainTimeoutSec) {
            this.drainTimeoutSec = drainTimeoutSec;
            return this;
        }

        public Builder setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Builder setSocketTimeoutMs(int socketTimeoutMs) {
            this.socketTimeoutMs = socketTimeoutMs;
            return this;
        }

        public Builder setBatchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setAddHostname(boolean addHostname) {
            this.addHostname = addHostname;
            return this;
        }

        public Builder setAdditionalFields(String additionalFields) {
            this.additionalFields = additionalFields;
            return this;
        }

        public Builder setIgnoreExceptions(boolean ignoreExceptions) {
            this.ignoreExceptions = ignoreExceptions;
            return this;
        }

        public Builder setCompressRequests(boolean compressRequests) {
            this.compressRequests = compressRequests;
            return this;
        }

        public Builder setLogParsingEnabled(boolean logParsingEnabled) {
            this.logParsingEnabled = logParsingEnabled;
            return this;
        }
    }

    /**
     * Resolves the token, parses additional fields and allocates the buffer; no network work
     * happens until start.
     */
    private Site24x7Appender(String name, Filter filter, boolean ignoreExceptions,
                             String token, int drainTimeout,
                             int connectTimeout, int socketTimeout, int batchSize, boolean debug, boolean addHostname,
                             String additionalFields, boolean compressRequests, boolean logParsingEnabled) {
        super(name, filter, null, ignoreExceptions);
        this.site24x7Token = getValueFromSystemEnvironment(token);
        this.drainTimeoutSec = drainTimeout;
        this.connectTimeoutMs = connectTimeout;
        this.socketTimeoutMs = socketTimeout;
        this.batchSize = batchSize;
        this.debug = debug;
        this.addHostname = addHostname;
        this.compressRequests = compressRequests;
        this.additionalFieldsMap = new HashMap<>();
        this.logBuffer = new BatchBuffer<>(batchSize);
        this.logParsingEnabled = logParsingEnabled;
        // Example input: "env=prod; team = core;flag". This yields key env with value prod, and
        // key "team " with value " core". flag has no '=' and is skipped, and only the whitespace
        // around each whole pair is trimmed.
        if (additionalFields != null) {
            Arrays.stream(additionalFields.split(";"))
                    .map(String::trim)
                    .filter(s -> s.contains("="))
                    .forEach(s -> {
                        // A limit of 2 keeps any later '=' inside the value, so a=b=c gives key a
                        // and value b=c.
                        String[] parts = s.split("=", 2);
                        String k = parts[0];
                        String v = parts[1];
                        if (reservedFields.contains(k)) {
                            statusLogger.warn("Field name '{}' is reserved and will not be added to log messages", k);
                        } else {
                            // A value starting with $ is looked up as an environment variable or
                            // system property.
                            additionalFieldsMap.put(k, getValueFromSystemEnvironment(v));
                        }
                    });
            if (debug) {
                statusLogger.debug("Additional fields: {}", additionalFieldsMap);
            }
        }
    }

    @Override
    public void start() {
        // A missing token returns before super.start, so the appender never reaches the started
        // state and append ignores all events.
        if (site24x7Token == null || site24x7Token.isEmpty()) {
            statusLogger.error("No Site24x7 token provided. Site24x7Appender will not start.");
            return;
        }

        try {
            // Reset before the fetch so apiKey and logType are still stored when the config fetch
            // fails.
            logTypeInfo = new JSONObject();
            // URI.create throws IllegalArgumentException for an invalid token; the catch below
            // logs it and start ends without running.
            URI parsedUrl = URI.create(site24x7Token);
            String[] hostParts = parsedUrl.getHost().split("\\.");
            // Replaces the host's first label with plus, so host x.y.z gives plus.y.z. A
            // single-label host gives just "plus.".
            plus_url = "plus." + String.join(".", Arrays.copyOfRange(hostParts, 1, hostParts.length));
            plus_url = parsedUrl.getScheme() + "://" + plus_url + "/applog/logtype";
            upload_url = parsedUrl.getScheme() + "://" + parsedUrl.getHost() + "/upload";
            // Takes the text after the first '=' in the query, up to any next '=', and
            // Base64-decodes it using the platform default charset.
            String decodedToken = new String(Base64.getDecoder().decode(parsedUrl.getQuery().split("=")[1]));

            // The decoded text must hold at least two '/'-separated parts, the API key first and
            // the log type second. Fewer parts throw and abort start.
            String apiKey = decodedToken.split("/")[0];
            String logType = decodedToken.split("/")[1];
            // Relies on plus_url being assigned above, since the request URL is built from it.
            JSONObject typeInfo = getLogTypeInfo(apiKey, logType);
            // On a failed fetch the empty object from above is kept, so the parser gets no rules
            // but uploads still carry the key and type.
            if (typeInfo != null) {
                logTypeInfo = typeInfo;
            }

            logTypeInfo.put("logType", logType);
            logTypeInfo.put("apiKey", apiKey);

            // The parser receives the same object that sendLogsToSite24x7 later reads, so config
            // and credentials come from one place.
            logParser = new LogParser(logTypeInfo);
            // Runs before the scheduler and isRunning are set, so the host address is already in
            // the map before any event is formatted.
            setRemoteIp();

            // Create scheduler for batch processing using Log4j's thread factory
            scheduler = Executors.newScheduledThreadPool(1,
                    Log4jThreadFactory.createDaemonThreadFactory(this.getClass().getSimpleName()));
            // One daemon thread sends the buffer every drainTimeoutSec seconds (15 by default),
            // first after one full period.
            scheduler.scheduleAtFixedRate(this::sendBatch, drainTimeoutSec, drainTimeoutSec, TimeUnit.SECONDS);

            // Set last, so append accepts events only once the parser and scheduler exist.
            isRunning = true;
            super.start();
            statusLogger.info("Site24x7Appender started");

        } catch (NoClassDefFoundError e) {
            statusLogger.error("Missing required JSON library dependency. Please ensure org.json is in the classpath: {}", e.getMessage());
        } catch (Exception e) {
            statusLogger.error("Failed to start Site24x7Appender: {}", e.getMessage(), e);
        }
    }

    /**
     * Runs the base stop without its own state change (false), then flushes and shuts the
     * scheduler down, and marks the appender stopped only at the end.
     */
    @Override
    public boolean stop(long timeout, TimeUnit timeUnit) {
        setStopping();
        boolean stopped = super.stop(timeout, timeUnit, false);

        // Skipped when start failed before creating the scheduler. Otherwise the remaining
        // messages are sent on this thread before shutdown. Because both paths take the buffer
        // lock, this waits for any scheduled send already in progress.
        if (scheduler != null) {
            // Send any remaining batch
            sendBatch();

            // Shutdown scheduler with proper timeout handling
            scheduler.shutdown();
            try {
                // Ensure we have at least 1 second for the scheduler to terminate
                long timeoutInSeconds = Math.max(1, timeUnit.toSeconds(timeout));

                // A timeout under one second, such as 500 ms, truncates to 0 and is raised to 1.
                // After that wait, shutdownNow interrupts the worker and 2 more seconds are
                // allowed.
                if (!scheduler.awaitTermination(timeoutInSeconds, TimeUnit.SECONDS)) {
                    statusLogger.warn("Scheduler did not terminate gracefully within {} seconds. Forcing shutdown.", timeoutInSeconds);
                    scheduler.shutdownNow();

                    // Wait a bit more for forced shutdown
                    if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                        statusLogger.error("Scheduler did not terminate after forced shutdown within 2 seconds.");
                    } else {
                        statusLogger.info("Scheduler terminated after forced shutdown.");
                    }
                } else {
                    statusLogger.debug("Scheduler terminated gracefully within {} seconds.", timeoutInSeconds);
                }
            } catch (InterruptedException e) {
                statusLogger.warn("Interrupted while waiting for scheduler termination. Forcing shutdown.");
                scheduler.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so the caller still
                // sees it.
                Thread.currentThread().interrupt();
            }
        }

        // Set after the flush and shutdown, so append keeps accepting events until this point.
        isRunning = false;
        setStopped();
        statusLogger.info("Site24x7Appender stopped");
        return stopped;
    }

    /**
     * Formats the event outside the lock and holds the buffer monitor only to store it, so
     * formatting runs in parallel across logging threads.
     */
    @Override
    public void append(LogEvent logEvent) {
        // Events arriving before a successful start, or after stop, are dropped without error.
        if (!isRunning) {
            return;
        }

        try {
            JSONObject logMessage = formatMessageAsJsonObject(logEvent);
            if (logMessage == null) {
                // Log was filtered out, return immediately
                return;
            }
            // Synchronize buffer access for thread safety
            synchronized (logBuffer) {
                // When buffer is full, send the batch and add the message to the emptied buffer
                boolean addedToBuffer = logBuffer.add(logMessage);

                // A full buffer is sent synchronously on the logging thread. With batchSize 500,
                // the 501st message triggers the send of the first 500, then becomes the first
                // entry of the fresh buffer.
                if (!addedToBuffer) {
                    sendBatch();
                    // Try to add to buffer
                    logBuffer.add(logMessage);
                }

            }
        } catch (Exception e) {
            // Errors go to the status logger and are not rethrown to the logging caller.
            statusLogger.error("Error appending log event: {}", e.getMessage(), e);
        }
    }

    /**
     * Fetches the log-type config with a GET, then replaces each masking, hashing and derived
     * regex string with a compiled Pattern for the parser. Returns the config only when a 200
     * response gives a non-empty object. Any other status, an empty object or any error, including
     * a bad regex, yields null.
     */
    public JSONObject getLogTypeInfo(String apiKey, String logType) {

        JSONObject logtypeConfig = new JSONObject();
        HttpURLConnection httpsconnection = null;

        try {
            try {
                // The key and type taken from the token become the deviceKey and logType query
                // parameters.
                URL server = new URL(plus_url + "?deviceKey=" + apiKey + "&logType=" + logType);
                httpsconnection = (HttpURLConnection) server.openConnection();

                httpsconnection.setRequestMethod("GET");
                httpsconnection.setDoInput(true);
                httpsconnection.setDoOutput(true);
                // Redirects are not followed, so a 3xx status counts as a failure and ends in
                // null.
                httpsconnection.setInstanceFollowRedirects(false);
                httpsconnection.setConnectTimeout(4000);
                httpsconnection.setReadTimeout(30000);


                // getResponseCode sends the request. The body text is read whatever the status and
                // appears in the error log when the status is not 200.
                int statusCode = httpsconnection.getResponseCode();
                String responseMessage = LogParser.readInputStreamToString(httpsconnection);

                if (statusCode == 200) {
                    logtypeConfig = new JSONObject(responseMessage);
                } else {
                    statusLogger.error("Problem in gettnig log type info from site24x7 server response code : " + statusCode + " responseMessage : " + responseMessage);
                }

            } catch (IOException e) {
                // Wrapped so the outer catch logs it and the method falls through to return null.
                throw new RuntimeException(e);
            }

            // Reached with the empty object when the status was not 200, so that case also returns
            // null.
            if (logtypeConfig != null && !logtypeConfig.isEmpty()) {

                // Each masking value is a JSON string holding either one rule object or an array
                // of rule objects. The object form is tried first, and a JSONException selects the
                // array form. In both, each rule's regex text is swapped for a compiled Pattern,
                // and the parsed value replaces the string under the same key.
                if (logtypeConfig.has("masking")) {
                    JSONObject masking = logtypeConfig.getJSONObject("masking");
                    Iterator<String> it = masking.keys();
                    while (it.hasNext()) {
                        String fieldName = it.next();
                        try {
                            JSONObject regex = new JSONObject(masking.getString(fieldName));
                            regex.put("regex", Pattern.compile(regex.getString("regex")));
                            logtypeConfig.getJSONObject("masking")
                                    .put(fieldName, regex);
                        } catch (JSONException exception) {
                            JSONArray regexArray = new JSONArray(masking.getString(fieldName));
                            for (int i = 0; i < regexArray.length(); i++) {
                                JSONObject obj = regexArray.getJSONObject(i);
                                obj.put("regex", Pattern.compile(obj.getString("regex")));
                            }

                            logtypeConfig.getJSONObject("masking")
                                    .put(fieldName, regexArray);
                        }
                    }
                }

                // Same two forms as masking. Here the array form re-parses the text from
                // get(...).toString(), which works for a stored array as well as for a string.
                if (logtypeConfig.has("hashing")) {
                    JSONObject hashing = logtypeConfig.getJSONObject("hashing");
                    Iterator<String> it = hashing.keys();
                    while (it.hasNext()) {
                        String fieldName = it.next();
                        try {
                            JSONObject regex = new JSONObject(hashing.getString(fieldName));
                            regex.put("regex", Pattern.compile(regex.getString("regex")));
                            logtypeConfig.getJSONObject("hashing")
                                    .put(fieldName, regex);
                        } catch (JSONException exception) {
                            JSONArray regexArray = new JSONArray(hashing.get(fieldName).toString());
                            for (int i = 0; i < regexArray.length(); i++) {
                                JSONObject obj = regexArray.getJSONObject(i);
                                obj.put("regex", Pattern.compile(obj.getString("regex")));
                            }

                            logtypeConfig.getJSONObject("hashing")
                                    .put(fieldName, regexArray);
                        }
                    }
                }

                // Each derived field maps to an array of regex strings, compiled in order into a
                // new object that replaces the whole derived entry. For example, a field with two
                // regexes becomes an array of two Patterns.
                if (logtypeConfig.has("derived")) {
                    JSONObject compiledDfieldRegex = new JSONObject();
                    Iterator<String> it = logtypeConfig.getJSONObject("derived").keys();
                    while (it.hasNext()) {
                        String fieldName = it.next();
                        JSONArray dRules = new JSONArray();
                        for (int i = 0; i < logtypeConfig.getJSONObject("derived").getJSONArray(fieldName).length(); i++) {
                            dRules.put(Pattern.compile(logtypeConfig.getJSONObject("derived")
                                    .getJSONArray(fieldName).getString(i)));
                        }
                        compiledDfieldRegex.put(fieldName, dRules);
                    }
                    logtypeConfig.put("derived", compiledDfieldRegex);
                }

                return logtypeConfig;
            }

        } catch (Exception e) {
            // Logged at info level; every failure path here ends in the null return below.
            statusLogger.info("Problem in getLogTypeInfo", e);
        } finally {
            if (httpsconnection != null) {
                // Runs on every path, releasing the connection whether the fetch succeeded or not.
                httpsconnection.disconnect();
                statusLogger.info("HTTP Connection Closed");
            }
        }

        statusLogger.info("Unable to get Log Type Info ");
        return null;
    }

    /**
     * Drains the buffer into one request: copies the waiting messages, empties the buffer,
     * serializes them as a JSON array, gzips the text and posts it. The lock is held through the
     * whole upload, so appends from other threads wait until the request finishes or times out.
     */
    private void sendBatch() {
        synchronized (logBuffer) {
            if (logBuffer.isEmpty()) {
                return;
            }

            try {
                // Get JSONObject[] batch from BatchBuffer
                JSONObject[] logs = logBuffer.getBatch(JSONObject.class);
                // Guards the case where the isEmpty check above passed but the copy came back
                // empty.
                if (logs.length == 0) {
                    return;
                }

                // Clear the current batch from buffer
                logBuffer.clearBatch();

                // The buffer was emptied just above, before the upload, so these messages are not
                // kept whatever the upload's outcome.
                JSONArray logJsonArr = new JSONArray(Arrays.asList(logs));
                // The size measured from the uncompressed array goes into the Log-Size header
                // alongside the gzip body.
                long logSize = logParser.calculateLogSize(logJsonArr);
                // Compressed with the gzip encoding named in Constants, matching the
                // Content-Encoding header set on the request.
                byte[] parsedLogBytes = logParser.compress(logJsonArr.toString(), Constants.CONTENT_ENCODING_GZIP);
                sendLogsToSite24x7(parsedLogBytes, logSize);

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                statusLogger.debug("Log sending interrupted during shutdown");
            } catch (Exception e) {
                statusLogger.error("Error sending logs to Site24x7: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * Sends logs to Site24x7 endpoint and logs the outcome
     * @param parsedLogBytes compressed log data
     * @param logSize original log size
     * @throws InterruptedException if thread is interrupted during execution
     */
    private void sendLogsToSite24x7(byte[] parsedLogBytes, long logSize) throws InterruptedException {
        // The interrupt check is the only point that raises InterruptedException; network and HTTP
        // errors are logged here and never reach sendBatch.
        HttpURLConnection connection = null;
        try {
            // Check for interruption before starting
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Thread interrupted before sending logs");
            }

            // These keys are put in start; if they are missing, empty strings are sent as the
            // headers.
            String apiKey = logTypeInfo.optString("apiKey", "");
            String logType = logTypeInfo.optString("logType", "");
            // An uploadDomain in the fetched config is used as the full upload URL in place of the
            // token-derived one.
            String uploadUrl = logTypeInfo.optString("uploadDomain",upload_url);

            URL url = new URL(uploadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(socketTimeoutMs);

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-DeviceKey", apiKey);
            connection.setRequestProperty("X-LogType", logType);
            connection.setRequestProperty("X-StreamMode", "1");
            connection.setRequestProperty("Log-Size", String.valueOf(logSize));
            connection.setRequestProperty("Content-Encoding", Constants.CONTENT_ENCODING_GZIP);
            connection.setRequestProperty("User-Agent", "Log4j2-Site24x7-Appender/1.0");
            // Content-Length is the compressed byte count, unlike Log-Size, which describes the
            // uncompressed array.
            connection.setRequestProperty("Content-Length", String.valueOf(parsedLogBytes.length));

            // Closing the stream completes the body before getResponseCode reads the reply.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(parsedLogBytes);
                outputStream.flush();
            }


            int statusCode = connection.getResponseCode();
            // The server's upload id, or N/A when absent, prefixes each outcome message.
            String uploadId = connection.getHeaderField("x-uploadid");
            uploadId = uploadId != null ? uploadId : "N/A";

            // Any 2xx counts as success. Other statuses log the response body, and the batch is
            // not sent again.
            if (statusCode >= 200 && statusCode < 300) {
                statusLogger.info("{}: All logs are uploaded to site24x7", uploadId);
            } else {
                String responseBody = LogParser.readInputStreamToString(connection);
                statusLogger.error("{}: Problem in uploading to site24x7 status {}, Reason: {}",
                        uploadId, statusCode, responseBody);
            }
        } catch (InterruptedException e) {
            // Re-throw interrupted exceptions to be handled by caller
            throw e;
        } catch (Exception e) {
            statusLogger.error("Error sending logs to Site24x7: {}", e.getMessage(), e);
        } finally {
            if (connection != null) {
                // Releases the connection on every path, including failed writes.
                connection.disconnect();
            }
        }
    }

    /**
     * Adds the local host address to the additional fields map when enabled.
     */
    private void setRemoteIp() {
        if (addHostname) {
            try {
                // Stores the local host's IP address text under s247agentuid, once at start, so
                // every later message carries it. A resolve failure leaves the field out.
                String remoteIp = InetAddress.getLocalHost().getHostAddress();
                additionalFieldsMap.put(S247AGENTUID, remoteIp);
            } catch (UnknownHostException e) {
                statusLogger.warn("Could not resolve remote IP: {}", e.getMessage());
            }
        }
    }

    /**
     * Compresses the input string using GZIP
     */
    static byte[] gzipCompress(String input) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the GZIP stream through try-with-resources writes the trailer before bos is
        // read; reading inside the block would give incomplete output.
        try (GZIPOutputStream gzipOS = new GZIPOutputStream(bos)) {
            gzipOS.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    /**
     * Formats the log message as JSON
     */
    private JSONObject formatMessageAsJson(LogEvent loggingEvent) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, NoSuchAlgorithmException {
        // Field precedence follows put order: MDC entries first, then standard fields, then
        // additional fields, so each later put replaces an earlier key.
        JSONObject logMessage = new JSONObject();

        // Add context data (MDC)
        ReadOnlyStringMap mdcProperties = loggingEvent.getContextData();
        if (mdcProperties != null) {
            // Standard fields put afterwards replace MDC keys with the same names.
            mdcProperties.toMap().forEach((k, v) -> {
                // Null MDC values are skipped; others are stored as their string form.
                if (v != null) {
                    logMessage.put(k, v.toString());
                }
            });
        }

        // Add standard fields
        logMessage.put(TIMESTAMP, new Date(loggingEvent.getTimeMillis()).toInstant().toString());
        logMessage.put(LOGLEVEL, loggingEvent.getLevel().toString());
        logMessage.put(MESSAGE, loggingEvent.getMessage().getFormattedMessage());
        logMessage.put(LOGGER, loggingEvent.getLoggerName());
        logMessage.put(THREAD, loggingEvent.getThreadName());
        // Same instant as DateTime, but as epoch milliseconds; DateTime holds the ISO-8601 UTC
        // text from Instant.toString.
        logMessage.put(ZL_TIMESTAMP, loggingEvent.getTimeMillis());

        // Add marker if present
        Marker marker = loggingEvent.getMarker();
        if (marker != null) {
            logMessage.put(MARKER, marker.toString());
        }

        // Add exception/throwable if present
        Throwable throwable = loggingEvent.getThrown();
        if (throwable != null) {
            StringBuilder stackTrace = new StringBuilder();
            // Text is built by appendThrowableAsString rather than taken from any rendering the
            // event already carries.
            appendThrowableAsString(throwable, stackTrace);
            logMessage.put(EXCEPTION, stackTrace.toString());
        }

        // Add additional fields
        additionalFieldsMap.forEach(logMessage::put);

        // Additional fields are already in the message, so the rules and the filter see them too.
        // Each step receives the message as changed by the step before.
        if (logParsingEnabled) {
            logParser.applyMasking(logMessage);
            logParser.applyHashing(logMessage);
            logParser.getDerivedFields(logMessage);
            // A message the filter rejects becomes null, which append treats as dropped.
            return logParser.isFilterMatched(logMessage) ? logMessage : null;
        }

        return logMessage;
    }

    /**
     * Formats the log message as JSONObject
     */
    private JSONObject formatMessageAsJsonObject(LogEvent loggingEvent) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, NoSuchAlgorithmException {
        JSONObject logMessage = formatMessageAsJson(loggingEvent);
        // Serializes and reparses the finished message, so the buffered object is a new JSONObject
        // built from its text, not the instance the parser changed.
        return logMessage != null ? new JSONObject(logMessage.toString()) : null;
    }

    /**
     * Recursively appends throwable information to a StringBuilder
     */
    private void appendThrowableAsString(Throwable throwable, StringBuilder builder) {
        // Writes the class name and, when present, ": message", then a newline.
        builder.append(throwable.getClass().getName());
        if (throwable.getMessage() != null) {
            builder.append(": ").append(throwable.getMessage());
        }
        builder.append("\n");

        // Every frame is written as a tab-indented "at" line; no frames are elided and suppressed
        // exceptions are not included.
        for (StackTraceElement element : throwable.getStackTrace()) {
            builder.append("\tat ").append(element).append("\n");
        }

        // Recurses into each cause under a "Caused by: " prefix, so a chain of three throwables
        // yields three blocks in order.
        if (throwable.getCause() != null) {
            builder.append("Caused by: ");
            appendThrowableAsString(throwable.getCause(), builder);
        }
    }

    /**
     * Values starting with $ name a variable: "$KEY" returns environment variable KEY, else system
     * property KEY, else the literal "$KEY". Other values, and null, come back unchanged.
     */
    private String getValueFromSystemEnvironment(String value) {
        if (value == null) return null;

        if (value.startsWith("$")) {
            String envValue = System.getenv(value.substring(1));
            return envValue != null ? envValue : System.getProperty(value.substring(1), value);
        }
        return value;
    }

    /**
     * Fixed-size array buffer with no locking of its own; the appender guards it with its monitor.
     * Entries occupy slots 0 to index-1.
     */
    private static class BatchBuffer<T> {
        private T[] buffer;
        private int index;
        private final int batchSize;

        @SuppressWarnings("unchecked")
        public BatchBuffer(int batchSize) {
            this.index = 0;
            this.batchSize = batchSize;
            this.buffer = (T[]) new Object[batchSize];
        }

        /**
         * Returns false instead of growing when full, leaving the caller to drain it first.
         */
        public boolean add(T item) {
            if (index >= batchSize) {
                return false;
            }
            buffer[index++] = item;
            return true;
        }

        @SuppressWarnings("unchecked")
        public T[] getBatch(Class<T> clazz) {
            // The backing array is Object[], so a reflection-made array of the requested class is
            // needed to return a real JSONObject[]. The copy holds only the index filled slots.
            T[] result = (T[]) Array.newInstance(clazz, index);
            System.arraycopy(buffer, 0, result, 0, index);
            return result;
        }

        /**
         * Clears the current batch by replacing the buffer and resetting the index
         */
        @SuppressWarnings("unchecked")
        public void clearBatch() {
            // Create a new buffer instead of modifying the existing one
            // Once replaced, the old batch entries are no longer referenced by the buffer.
            this.buffer = (T[]) new Object[batchSize];
            this.index = 0;
        }

        /**
         * An index of 0 means nothing is waiting, which lets sendBatch skip building a request.
         */
        public boolean isEmpty() {
            return index == 0;
        }
    }
}
