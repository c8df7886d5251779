package com.bradanor.velocityweather.Core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Query parameters of an API request, in the order they were given. */
public final class RequestParams {

    private final List<String[]> entries = new ArrayList<>();

    /** Sets the parameter, replacing any value it had. */
    public void put(final String key, final Object value) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i)[0].equals(key)) {
                entries.remove(i);
            }
        }
        add(key, value == null ? null : String.valueOf(value));
    }

    /** Adds one more value for the parameter. */
    public void add(final String key, final String value) {
        entries.add(new String[]{key, value});
    }

    String toQuery() {
        StringBuilder query = new StringBuilder();
        try {
            for (String[] entry : entries) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry[0], "UTF-8")).append('=')
                        .append(entry[1] == null ? "" : URLEncoder.encode(entry[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
