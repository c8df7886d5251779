/*
 * Holds conversion helpers for RxJava pipelines: parsers that turn text into booleans and numbers,
 * Gson mappers that use one shared Gson unless another is passed, and adapters that let RxJava
 * Func1 functions serve where Guava Predicate or Function is expected.
 */
package com.obdaro.mlndata.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.gson.Gson;

import java.io.Reader;

import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

/**
 * An enum with no constants cannot be instantiated, so it only holds static members.
 */
public enum RxDataUtils {;

    private static final Gson GSON = new Gson();

    /**
     * "1", "true" (any case) and any other non-zero integer are true.
     */
    public static final Func1<String, Boolean> STRING_AS_BOOLEAN = new Func1<String, Boolean>() {
        @Override
        public Boolean call(final String value) {
            // Both tests trim the value. For example " 2 " fails parseBoolean but passes the
            // integer test, while "0", "yes" or a number beyond int range gives false.
            return Boolean.parseBoolean(value.trim()) || StringUtils.testIntegerTruth(value);
        }
    };

    /**
     * Null when the value is not an integer.
     */
    public static final Func1<String, Integer> STRING_AS_INTEGER = new Func1<String, Integer>() {
        @Override
        public Integer call(final String value) {
            try {
                // The value is trimmed before parsing, so " 12 " gives 12. "1.5" and values
                // outside int range throw NumberFormatException and give null.
                return Integer.valueOf(value.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    /**
     * Null when the value is not a number.
     */
    public static final Func1<String, Double> STRING_AS_DOUBLE = new Func1<String, Double>() {
        @Override
        public Double call(final String value) {
            try {
                // Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity".
                return Double.valueOf(value.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    public static Gson gson() {
        return GSON;
    }

    /**
     * Reads each response's body as JSON of the given type; a body that is not such JSON is an error.
     */
    public static <T> Observable.Transformer<Response, T> responseAsType(final Class<T> type) {
        return new Observable.Transformer<Response, T>() {
            @Override
            public Observable<T> call(final Observable<Response> responses) {
                return responses.map(new Func1<Response, T>() {
                    @Override
                    public T call(final Response response) {
                        // try-with-resources closes the reader after each body is read. A read
                        // failure is wrapped with the request URL and, like a Gson parse error,
                        // reaches subscribers through onError.
                        try (Reader reader = response.body().charStream()) {
                            return GSON.fromJson(reader, type);
                        } catch (java.io.IOException e) {
                            throw new RuntimeException("Failed to read " + response.request().url(), e);
                        }
                    }
                });
            }
        };
    }

    public static <T> Func1<String, T> mapJsonFromString(final Class<T> type) {
        return mapJsonFromString(GSON, type);
    }

    public static <T> Func1<String, T> mapJsonFromString(final Gson gson, final Class<T> type) {
        return new Func1<String, T>() {
            @Override
            public T call(final String json) {
                return gson.fromJson(json, type);
            }
        };
    }

    public static <T> Predicate<T> filterAsPredicate(final Func1<? super T, Boolean> filter) {
        return new Predicate<T>() {
            @Override
            public boolean apply(final T input) {
                // A null result and a false result from the filter both count as not matching.
                return Boolean.TRUE.equals(filter.call(input));
            }
        };
    }

    public static <F, T> Function<F, T> funcAsFunction(final Func1<? super F, ? extends T> func) {
        return new Function<F, T>() {
            @Override
            public T apply(final F input) {
                return func.call(input);
            }
        };
    }
}
