package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's value that crosses between the app and the extension.
 */
public class FREObject {

    private final String value;

    private FREObject(String value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public String getAsString() {
        return value;
    }
}
