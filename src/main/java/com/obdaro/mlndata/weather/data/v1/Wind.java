/*
 * Gson-mapped wind reading: a Speed object plus a direction string read from the JSON key "dir".
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Wind {
    @SerializedName("speed")
    @Expose
    private Speed speed;
    @SerializedName("dir")
    @Expose
    private String dir;

    /**
     * @return The speed
     */
    public Speed getSpeed() {
        return speed;
    }


    /**
     * Returns the raw "dir" string as given in the JSON.
     */
    public String getDirection() {
        return dir;
    }

}
