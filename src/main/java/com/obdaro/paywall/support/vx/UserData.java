/*
 * Profile fields from the access-check response; User builds its name from firstName and lastName
 * and its id from uid.
 */
package com.obdaro.paywall.support.vx;

import com.google.gson.annotations.SerializedName;

public class UserData {
    String uid;
    String email;
    @SerializedName("last_name")
    String lastName;
    @SerializedName("first_name")
    String firstName;
}
