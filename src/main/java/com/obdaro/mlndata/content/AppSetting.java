/*
 * One app setting, given as a name and a string value.
 */
package com.obdaro.mlndata.content;

public interface AppSetting {

    String getName();

    String getValue();
}
