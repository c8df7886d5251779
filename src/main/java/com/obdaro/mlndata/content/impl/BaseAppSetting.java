/*
 * A plain name and value setting. parseSettingsData turns the settings JSON model into an
 * immutable list of these, in the order given.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.data.SettingsData;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BaseAppSetting implements AppSetting {
    private final String name;
    private final String value;

    public BaseAppSetting(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public static List<AppSetting> parseSettingsData(final SettingsData data) {
        final ImmutableList.Builder<AppSetting> builder = ImmutableList.builder();
        // A missing settings list gives an empty list rather than failing.
        if (data.getSettings() != null) {
            for (final SettingsData.Setting setting : data.getSettings()) {
                // Names and values are stored as given, including null.
                builder.add(new BaseAppSetting(setting.getName(), setting.getValue()));
            }
        }
        return builder.build();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
