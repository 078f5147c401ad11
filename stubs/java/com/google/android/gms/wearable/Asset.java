/*
 * Stand-in for Google Play services (not on these machines): the Wear OS Data Layer, kept in
 * memory for each application. See README.md.
 */
package com.google.android.gms.wearable;

public class Asset {
    final byte[] bytes;

    private Asset(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Asset createFromBytes(byte[] bytes) {
        return new Asset(bytes.clone());
    }
}
