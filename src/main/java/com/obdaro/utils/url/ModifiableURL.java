/*
 * Splits a URL at its first '?' into a fixed base and an ordered list of decoded name/value pairs.
 * Callers can replace a placeholder value or append pairs, and toString then rebuilds the text
 * with every name and value encoded again. Because values are decoded and then encoded again, the
 * output can be spelled differently from the input; %20, for example, comes back as +.
 */
package com.obdaro.utils.url;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A URL whose query parameters can be filled in: placeholders in values are replaced, parameters added.
 */
public class ModifiableURL {
    private final String base;
    private final List<String[]> params = new ArrayList<>();

    private ModifiableURL(final String base) {
        this.base = base;
    }

    /**
     * Null when the text is not an http(s) URL.
     */
    public static ModifiableURL parse(final String url) {
        // The scheme matches without regard to case, and the host part must be at least one
        // character other than /, ? or #.
        if (url == null || !url.matches("(?i)https?://[^/?#]+.*")) {
            return null;
        }
        final int query = url.indexOf('?');
        final ModifiableURL result = new ModifiableURL(query < 0 ? url : url.substring(0, query));
        if (query >= 0) {
            for (final String pair : url.substring(query + 1).split("&")) {
                // Empty pairs from && or a trailing & are skipped, and a name without = gets an
                // empty value. Duplicate names are kept in order.
                if (!pair.isEmpty()) {
                    final int equals = pair.indexOf('=');
                    result.params.add(equals < 0
                            ? new String[]{decode(pair), ""}
                            : new String[]{decode(pair.substring(0, equals)), decode(pair.substring(equals + 1))});
                }
            }
        }
        return result;
    }

    /**
     * Sets the value of the first parameter whose value is the placeholder; false when none is.
     */
    public boolean replaceFirstMatchingValue(final String placeholder, final String value) {
        for (final String[] param : params) {
            // Values are compared after decoding, so a placeholder written as %7Bid%7D in the URL
            // matches {id}.
            if (param[1].equals(placeholder)) {
                param[1] = value;
                return true;
            }
        }
        return false;
    }

    public void addParam(final String name, final String value) {
        params.add(new String[]{name, value});
    }

    @Override
    public String toString() {
        final StringBuilder url = new StringBuilder(base);
        for (int i = 0; i < params.size(); i++) {
            url.append(i == 0 ? '?' : '&').append(encode(params.get(i)[0])).append('=').append(encode(params.get(i)[1]));
        }
        return url.toString();
    }

    private static String decode(final String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(final String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
