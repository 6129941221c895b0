/*
 * Shared constants for the package: two regex key strings, a 1000-character line cap, a static
 * string map, and the gzip encoding name.
 */
package com.talrazo.log4j2;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    public static Map<String,String> regexTypeMap;

    static {
        regexTypeMap = new HashMap<>();
    }

    public static final String REGEX_KEY_WITH_DATE = "regEx";
    public static final String REGEX_KEY_WITHOUT_DATE = "regExWtDate";
    public static final int MAX_LOG_LINE_LENGTH = 1000;
    public static final String CONTENT_ENCODING_GZIP = "gzip"; 
}
