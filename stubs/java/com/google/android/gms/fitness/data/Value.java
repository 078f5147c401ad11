/*
 * Stand-in for Google Fit (its client is not served and its servers can't be reached): sessions and
 * data sets kept in memory for each application. See README.md.
 */
package com.google.android.gms.fitness.data;

public final class Value {
    private final int format;
    private float floatValue;
    private int intValue;
    private String stringValue;

    Value(int format) {
        this.format = format;
    }

    public void setFloat(float value) {
        if (format != Field.FORMAT_FLOAT) throw new IllegalStateException("Value is not a float");
        floatValue = value;
    }

    public void setInt(int value) {
        if (format != Field.FORMAT_INT32) throw new IllegalStateException("Value is not an int");
        intValue = value;
    }

    void setString(String value) {
        stringValue = value;
    }

    /**
     * Unlike Google Fit, asFloat and asInt never check the format, which there throws
     * IllegalStateException.
     */
    public float asFloat() {
        return floatValue;
    }

    public int asInt() {
        return intValue;
    }

    public String asActivity() {
        return stringValue;
    }
}
