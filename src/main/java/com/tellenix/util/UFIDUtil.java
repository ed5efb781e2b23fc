/*
 * Converts ufids between a long and an upper-case base-36 string, and splits that string into a
 * letter prefix and a signed number. getTxidFromUfidNum keeps the number only when the prefix is
 * "T": for example, 1354395 is "T123" in base 36, which splits into ("T", 123) and gives txid 123.
 */
package com.tellenix.util;

import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UFIDUtil {
    private static final Pattern ufidPattern = Pattern.compile("^([a-zA-Z]+)(-?[0-9]+)$");

    public static long longValue(String ufid) {
        return Long.valueOf(ufid, 36);
    }

    public static String fromLong(long ufid) {
        return Long.toString(ufid, 36).toUpperCase();
    }

    public static Pair<String, Long> split(String ufidString) {
        Matcher m = ufidPattern.matcher(ufidString);
        // Strings that are not letters followed by digits, such as "123" or "T", throw a
        // RuntimeException.
        if (m.find()) {
            return Pair.create(m.group(1).toUpperCase(), Long.valueOf(m.group(2)));
        } else {
            throw new RuntimeException("Unable to split ufid string " + ufidString);
        }
    }

    public static Number getTxidFromUfidNum(Long ufidNum) {
        Pair<String, Long> parsed = split(fromLong(ufidNum));
        if (parsed.first.equals("T")) {
            return parsed.second;
        } else {
            return null;
        }
    }
}
