/*
 * Gson model of the settings JSON: a list of name and value pairs.
 */
package com.obdaro.mlndata.content.data;

import java.util.List;

public class SettingsData {
    private List<Setting> settings;

    public List<Setting> getSettings() {
        // Unlike the other data models, this returns null when the JSON has no settings list;
        // parseSettingsData checks for that case.
        return settings;
    }

    public static class Setting {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
