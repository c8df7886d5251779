/*
 * Contract for looking up app settings by key, either as the raw string or converted by a mapper,
 * with absence expressed as Optional.
 */
package com.obdaro.mlndata;

import com.obdaro.mlndata.content.utility.AppSettings;
import com.google.common.base.Optional;

import rx.functions.Func1;

/**
 * Used to retrieve settings.
 */
public interface SettingRetriever {

    Optional<String> getSettingForKey(@AppSettings.Key final String key);

    <T> Optional<T> getSettingForKey(final @AppSettings.Key String key, Func1<String, T> mapper);
}
