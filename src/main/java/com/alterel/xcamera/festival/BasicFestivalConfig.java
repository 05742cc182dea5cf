package com.alterel.xcamera.festival;

public class BasicFestivalConfig {

    @com.b.a.a.b(a = "name")
    private String mName;

    @Override
    public String toString() {
        return "BasicFestivalConfig{" +
                "mName='" + mName + '\'' +
                '}';
    }
}
