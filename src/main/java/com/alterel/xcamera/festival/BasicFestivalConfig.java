/*
 * Gson-mapped base config that holds a festival name from the JSON key "name" and prints it in
 * toString.
 */
package com.alterel.xcamera.festival;

import com.google.gson.annotations.SerializedName;

public class BasicFestivalConfig {

    @SerializedName("name")
    private String mName;

    @Override
    public String toString() {
        return "BasicFestivalConfig{" +
                "mName='" + mName + '\'' +
                '}';
    }
}
