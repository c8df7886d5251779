package com.obdaro.mlndata.content.utility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public enum AppSettings {;

    /**
     * Marks a String as the name of an app setting.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Key {
    }
}
