/*
 * Runs Site24x7Appender end to end against a local Site24x7Stub server that all tests share. Each
 * test first registers an API key and log type with serve, together with the config to hand out,
 * then builds an appender, either through Log4j from XML or through newBuilder. It appends events,
 * stops the appender so that the remaining records are sent, and inspects the JSON arrays the
 * server recorded under that key. Every test uses its own key, so the shared server never mixes
 * one test's batches with another's.
 */
package com.talrazo.log4j2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Site24x7Stub;

/**
 * Runs the appender as Log4j builds it against the stand-in in stubs/, which the JVM reaches
 * through its proxy properties. Each test ships under its own API key.
 */
class Site24x7AppenderTest {

    /**
     * Shared by every test; the per-test API keys keep its recorded batches apart.
     */
    private static Site24x7Stub stub;

    @BeforeAll
    static void startStub() throws IOException {
        // Port 0 lets the OS choose a free port, and port() reads back the port it chose.
        stub = new Site24x7Stub(0);
        // HttpURLConnection sends plain http requests through these proxy settings, so requests to
        // the host in token() reach the local server, which routes them by path.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    @Test
    void log4jBuildsItFromAConfigAndShipsRecordsWithTheirFieldsOnStop() throws Exception {
        // serve has to come first: it also creates the batch list, and the server answers 401 to
        // an upload for a key and log type it has not registered.
        stub.serve("key-config", "app", "{}");
        // The XML below refers to these values as $SITE24X7_TEST_TOKEN and $SITE24X7_TEST_REGION,
        // and the region assert expects "eu", so the test expects them to be resolved from system
        // properties.
        System.setProperty("SITE24X7_TEST_TOKEN", token("key-config", "app"));
        System.setProperty("SITE24X7_TEST_REGION", "eu");
        // The batch size of 10 is more than the two events logged here, and the drain time of 60
        // seconds is longer than the test runs, so nothing should be sent before stop.
        String xml = "<Configuration status='error'><Appenders>"
                + "<Site24x7Appender name='s247' site24x7Token='$SITE24X7_TEST_TOKEN' drainTimeoutSec='60'"
                + " connectTimeoutMs='3000' socketTimeoutMs='3000' batchSize='10' debug='false'"
                + " addHostname='true' additionalFields='env=dev;region=$SITE24X7_TEST_REGION'"
                + " ignoreExceptions='true' compressRequests='true' logParsingEnabled='true'/>"
                + "</Appenders><Loggers><Root level='info'><AppenderRef ref='s247'/></Root></Loggers></Configuration>";
        // A LoggerContext of its own keeps this configuration out of the global context used by
        // the other tests.
        LoggerContext context = new LoggerContext("site24x7-test");
        context.start(new XmlConfiguration(context,
                new ConfigurationSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
        Logger logger = context.getLogger("com.example.App");
        // The context map holds user=bob only while the first event is logged; the second record
        // is asserted to lack "user".
        ThreadContext.put("user", "bob");
        logger.error(MarkerManager.getMarker("AUDIT"), "payment failed", new IllegalStateException("boom"));
        ThreadContext.clearMap();
        // The non-ASCII "é" goes through gzip, and the server compares Log-Size with the byte
        // length of the decompressed body, so the size has to be counted in UTF-8 bytes.
        logger.info("café opened");
        assertTrue(stub.batches("key-config", "app").isEmpty());
        // Stopping the context stops the appender, and both records are expected to arrive in that
        // final send.
        context.stop();

        List<JSONArray> batches = stub.batches("key-config", "app");
        assertEquals(1, batches.size());
        JSONObject first = batches.get(0).getJSONObject(0);
        assertEquals("ERROR", first.getString("LogLevel"));
        assertEquals("payment failed", first.getString("message"));
        assertEquals("com.example.App", first.getString("logger"));
        assertEquals(Thread.currentThread().getName(), first.getString("thread"));
        assertEquals("AUDIT", first.getString("marker"));
        // The exception field holds the throwable's toString followed by its stack frames, each
        // line beginning with a tab and "at ".
        assertTrue(first.getString("exception").startsWith("java.lang.IllegalStateException: boom\n\tat "));
        assertEquals("bob", first.get("user"));
        assertEquals("dev", first.getString("env"));
        assertEquals("eu", first.getString("region"));
        assertTrue(first.has("s247agentuid"));
        // _zl_timestamp is epoch milliseconds and has to equal DateTime read as an ISO-8601
        // instant.
        assertEquals(first.getLong("_zl_timestamp"), Instant.parse(first.getString("DateTime")).toEpochMilli());
        JSONObject second = batches.get(0).getJSONObject(1);
        assertEquals("café opened", second.getString("message"));
        assertFalse(second.has("user"));
    }

    @Test
    void aFullBatchGoesAtOnceAndTheTimerDrainsTheRest() throws Exception {
        stub.serve("key-batch", "app", "{}");
        // With a batch size of 2 and a drain time of 1 second, the third event waits for the
        // timer.
        Site24x7Appender appender = Site24x7Appender.newBuilder()
                .setSite24x7Token(token("key-batch", "app")).setBatchSize(2).setDrainTimeoutSec(1).build();
        appender.start();
        for (String message : new String[] {"one", "two", "three"}) {
            appender.append(event(Level.INFO, message));
        }
        // The list belongs to the server and grows as uploads arrive. It is checked with no wait,
        // so the full batch of two must already have been sent before the third append returned.
        List<JSONArray> batches = stub.batches("key-batch", "app");
        assertEquals(1, batches.size());
        assertEquals(2, batches.get(0).length());
        awaitBatches(batches, 2);
        assertEquals("three", batches.get(1).getJSONObject(0).getString("message"));
        appender.stop();
    }

    @Test
    void maskingAppliesEveryRuleOfAFieldAndSkipsFieldsTheRecordLacks() throws Exception {
        // Each field's rules go in as JSON text inside a string. Worked example: "\\d{4}-\\d{4}"
        // turns both 1234-5678 and 9999-0000 into XXXX, then "pin \\d+" turns "pin 42" into "pin
        // $". The "$" stays literal because LogParser quotes the replacement.
        JSONObject config = new JSONObject().put("masking", new JSONObject()
                .put("message", new JSONArray().put(rule("\\d{4}-\\d{4}", "XXXX")).put(rule("pin \\d+", "pin $")).toString())
                .put("absent", rule(".*", "masked").toString()));
        JSONObject record = shipOne("key-mask", config, "card 1234-5678 and 9999-0000 pin 42");
        assertEquals("card XXXX and XXXX pin $", record.getString("message"));
        assertFalse(record.has("absent"));
    }

    @Test
    void hashingReplacesEachMatchByItsSha256() throws Exception {
        // Passing null for "string" makes org.json leave that key out; hashing never reads it.
        JSONObject config = new JSONObject().put("hashing", new JSONObject()
                .put("message", rule("user=\\w+", null).toString()));
        JSONObject record = shipOne("key-hash", config, "login user=bob ok");
        // The whole match "user=bob" is hashed and spliced into the message as lowercase hex, and
        // the text around it is kept.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("user=bob".getBytes(StandardCharsets.UTF_8)));
        assertEquals("login " + hash + " ok", record.getString("message"));
    }

    @Test
    void derivedFieldsComeFromTheFirstPatternThatMatches() throws Exception {
        // Trace for "login user=bob": "zzz" does not match, so the second pattern is tried. It
        // matches and adds user=bob. Its optional id group took no part in the match, so no id is
        // added. The third pattern is never tried.
        JSONObject config = new JSONObject().put("derived", new JSONObject().put("message", new JSONArray()
                .put("(?<never>zzz)")
                .put("user=(?<user>\\w+)(?: id=(?<id>\\d+))?")
                .put("(?<other>.+)")));
        JSONObject record = shipOne("key-derived", config, "login user=bob");
        assertEquals("bob", record.getString("user"));
        assertFalse(record.has("id"));
        assertFalse(record.has("never"));
        assertFalse(record.has("other"));
    }

    @Test
    void theFilterKeepsOnlyRecordsWhoseFieldsMatchAsConfigured() throws Exception {
        // Each value must match the field's whole text. LogLevel must be ERROR or WARN, and
        // message must not start with "heartbeat". The record has no "absent" field, which counts
        // as not matching, so match=false holds for it on every event.
        JSONObject config = new JSONObject().put("filterConfig", new JSONObject()
                .put("LogLevel", new JSONObject().put("match", true).put("values", "ERROR|WARN"))
                .put("message", new JSONObject().put("match", false).put("values", "heartbeat.*"))
                .put("absent", new JSONObject().put("match", false).put("values", ".*")));
        stub.serve("key-filter", "app", config.toString());
        Site24x7Appender appender = Site24x7Appender.newBuilder().setSite24x7Token(token("key-filter", "app")).build();
        appender.start();
        // The outcomes are: kept, dropped because of INFO, dropped because the whole message
        // matches heartbeat.*, and kept because "a heartbeat" does not begin with "heartbeat".
        appender.append(event(Level.ERROR, "disk full"));
        appender.append(event(Level.INFO, "started"));
        appender.append(event(Level.WARN, "heartbeat missed"));
        appender.append(event(Level.WARN, "a heartbeat"));
        appender.stop();
        JSONArray records = stub.batches("key-filter", "app").get(0);
        assertEquals(2, records.length());
        assertEquals("disk full", records.getJSONObject(0).getString("message"));
        assertEquals("a heartbeat", records.getJSONObject(1).getString("message"));
    }

    @Test
    void withLogParsingDisabledNoRuleApplies() throws Exception {
        // A masking rule that would replace the digits is served, so an unchanged "order 42" shows
        // that no rule ran.
        stub.serve("key-raw", "app", new JSONObject().put("masking", new JSONObject()
                .put("message", rule("\\d+", "#").toString())).toString());
        Site24x7Appender appender = Site24x7Appender.newBuilder()
                .setSite24x7Token(token("key-raw", "app")).setLogParsingEnabled(false).build();
        appender.start();
        appender.append(event(Level.INFO, "order 42"));
        appender.stop();
        assertEquals("order 42", stub.batches("key-raw", "app").get(0).getJSONObject(0).getString("message"));
    }

    @Test
    void startNeedsAUsableTokenAndFallsBackToDefaultsForAnUnknownLogType() throws Exception {
        // A null token and one that is not a URL should both leave the appender unstarted. After
        // that, append and stop are only required not to throw.
        for (String token : new String[] {null, "not-a-url"}) {
            Site24x7Appender appender = Site24x7Appender.newBuilder().setSite24x7Token(token).build();
            appender.start();
            assertFalse(appender.isStarted());
            appender.append(event(Level.INFO, "dropped"));
            appender.stop();
        }

        // A null config makes the server answer the log type request with 404 while still
        // accepting uploads, and the appender is expected to start anyway and send the message
        // unchanged.
        stub.serve("key-unknown", "app", null);
        Site24x7Appender appender = Site24x7Appender.newBuilder().setSite24x7Token(token("key-unknown", "app")).build();
        appender.start();
        assertTrue(appender.isStarted());
        appender.append(event(Level.INFO, "order 42"));
        appender.stop();
        assertEquals("order 42", stub.batches("key-unknown", "app").get(0).getJSONObject(0).getString("message"));
    }

    @Test
    void theLogTypeInfoCanBeFetchedAgainAfterStart() throws Exception {
        stub.serve("key-again", "app", new JSONObject().put("derived", new JSONObject()).toString());
        Site24x7Appender appender = Site24x7Appender.newBuilder().setSite24x7Token(token("key-again", "app")).build();
        appender.start();
        assertNotNull(appender.getLogTypeInfo("key-again", "app"));
        appender.stop();
    }

    @Test
    void theConfigsUploadDomainReceivesTheBatch() throws Exception {
        // The second server only needs a batch list to accept the upload; its null config is never
        // requested.
        Site24x7Stub other = new Site24x7Stub(0).serve("key-domain", "app", null);
        try {
            // uploadDomain in the served config redirects uploads to the second server, and the
            // first server is asserted to have received nothing.
            stub.serve("key-domain", "app", new JSONObject()
                    .put("uploadDomain", "http://localhost:" + other.port() + "/upload").toString());
            Site24x7Appender appender = Site24x7Appender.newBuilder().setSite24x7Token(token("key-domain", "app")).build();
            appender.start();
            appender.append(event(Level.INFO, "elsewhere"));
            appender.stop();
            assertEquals(1, other.batches("key-domain", "app").size());
            assertTrue(stub.batches("key-domain", "app").isEmpty());
        } finally {
            other.stop();
        }
    }

    @Test
    void twoAppendersShipUnderTheirOwnTokens() throws Exception {
        // Only the first log type masks "secret", so an unmasked message from the second appender
        // and one record per batch show that the appenders do not share config or records.
        stub.serve("key-first", "app", new JSONObject().put("masking", new JSONObject()
                .put("message", rule("secret", "***").toString())).toString());
        stub.serve("key-second", "web", "{}");
        Site24x7Appender first = Site24x7Appender.newBuilder()
                .setName("first").setSite24x7Token(token("key-first", "app")).build();
        Site24x7Appender second = Site24x7Appender.newBuilder()
                .setName("second").setSite24x7Token(token("key-second", "web")).build();
        first.start();
        second.start();
        first.append(event(Level.INFO, "first secret"));
        second.append(event(Level.INFO, "second secret"));
        first.stop();
        second.stop();
        assertEquals("first ***", stub.batches("key-first", "app").get(0).getJSONObject(0).getString("message"));
        assertEquals("second secret", stub.batches("key-second", "web").get(0).getJSONObject(0).getString("message"));
        assertEquals(1, stub.batches("key-first", "app").get(0).length());
        assertEquals(1, stub.batches("key-second", "web").get(0).length());
    }

    /**
     * Registers the config, starts a default appender, appends a single INFO event and stops the
     * appender to send it. It returns the first record of the first batch.
     */
    private static JSONObject shipOne(String apiKey, JSONObject config, String message) {
        stub.serve(apiKey, "app", config.toString());
        Site24x7Appender appender = Site24x7Appender.newBuilder().setSite24x7Token(token(apiKey, "app")).build();
        appender.start();
        appender.append(event(Level.INFO, message));
        appender.stop();
        return stub.batches(apiKey, "app").get(0).getJSONObject(0);
    }

    /**
     * A null string makes org.json omit the "string" key, which leaves only "regex".
     */
    private static JSONObject rule(String regex, String string) {
        return new JSONObject().put("regex", regex).put("string", string);
    }

    /**
     * The token is an upload URL whose token parameter is the Base64 of "apiKey/logType", for
     * example "key-config/app". The server looks configs up by deviceKey and logType query
     * parameters and uploads by X-DeviceKey and X-LogType headers, so the appender has to derive
     * these from the token.
     */
    private static String token(String apiKey, String logType) {
        return "http://logc.site24x7.test/upload?token="
                + Base64.getEncoder().encodeToString((apiKey + "/" + logType).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only the logger name, level and message are set; the other fields keep Log4jLogEvent's
     * defaults.
     */
    private static LogEvent event(Level level, String message) {
        return Log4jLogEvent.newBuilder().setLoggerName("com.example.App").setLevel(level)
                .setMessage(new SimpleMessage(message)).build();
    }

    /**
     * Polls the live list every 50 ms for up to 100 rounds, about 5 seconds, then asserts the
     * exact count, so a batch too many fails just as one too few does.
     */
    private static void awaitBatches(List<JSONArray> batches, int count) throws InterruptedException {
        for (int i = 0; i < 100 && batches.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, batches.size());
    }
}
