package com.talrazo.log4j2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.function.BiFunction;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a log type's rules to records: masking, hashing, derived fields and the filter. The
 * config is the one Site24x7Appender.getLogTypeInfo built, with every rule's regex compiled.
 */
public class LogParser {

    // JDK 17's Pattern cannot list its named groups, so they are read from the pattern's text.
    private static final Pattern GROUP_NAME = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

    private final JSONObject logTypeInfo;

    public LogParser(JSONObject logTypeInfo) {
        this.logTypeInfo = logTypeInfo;
    }

    /**
     * Reads the reply body as UTF-8, from the error stream when the status is 400 or more.
     */
    public static String readInputStreamToString(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public long calculateLogSize(JSONArray logs) {
        return logs.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    public byte[] compress(String text, String encoding) throws IOException {
        if (Constants.CONTENT_ENCODING_GZIP.equals(encoding)) {
            return Site24x7Appender.gzipCompress(text);
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Replaces every match of each masking rule's regex in its field by the rule's "string".
     */
    public void applyMasking(JSONObject record) {
        replaceMatches(record, "masking", (rule, match) -> Matcher.quoteReplacement(rule.getString("string")));
    }

    /**
     * Replaces every match of each hashing rule's regex in its field by the match's SHA-256 in hex.
     */
    public void applyHashing(JSONObject record) throws NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        replaceMatches(record, "hashing", (rule, match) -> HexFormat.of().formatHex(
                sha256.digest(match.group().getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Adds the named groups of the first derived pattern that matches a field, name to text.
     */
    public void getDerivedFields(JSONObject record) {
        JSONObject derived = logTypeInfo.optJSONObject("derived");
        if (derived == null) {
            return;
        }
        for (String field : derived.keySet()) {
            if (!record.has(field)) {
                continue;
            }
            for (Object rule : derived.getJSONArray(field)) {
                Pattern pattern = (Pattern) rule;
                Matcher matcher = pattern.matcher(record.get(field).toString());
                if (matcher.find()) {
                    Matcher names = GROUP_NAME.matcher(pattern.pattern());
                    while (names.find()) {
                        String value = matcher.group(names.group(1));
                        // A group that took no part in the match adds nothing.
                        if (value != null) {
                            record.put(names.group(1), value);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * True when every "filterConfig" entry's "match" equals whether its field's whole text matches
     * "values"; a missing field does not match. True when there is no filterConfig.
     */
    public boolean isFilterMatched(JSONObject record) {
        JSONObject filterConfig = logTypeInfo.optJSONObject("filterConfig");
        if (filterConfig == null) {
            return true;
        }
        for (String field : filterConfig.keySet()) {
            JSONObject filter = filterConfig.getJSONObject(field);
            boolean matched = record.has(field)
                    && Pattern.matches(filter.getString("values"), record.get(field).toString());
            if (matched != filter.getBoolean("match")) {
                return false;
            }
        }
        return true;
    }

    // A field's rules are one rule object or an array of them, each applied in turn.
    private void replaceMatches(JSONObject record, String kind, BiFunction<JSONObject, MatchResult, String> replacement) {
        JSONObject fields = logTypeInfo.optJSONObject(kind);
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            if (!record.has(field)) {
                continue;
            }
            Object rules = fields.get(field);
            for (Object rule : rules instanceof JSONArray ? (JSONArray) rules : new JSONArray().put(rules)) {
                record.put(field, ((Pattern) ((JSONObject) rule).get("regex")).matcher(record.get(field).toString())
                        .replaceAll(match -> replacement.apply((JSONObject) rule, match)));
            }
        }
    }
}
