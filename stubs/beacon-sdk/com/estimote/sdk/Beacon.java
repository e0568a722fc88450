/*
 * Stand-in for the beacon radio SDK's Beacon (com.estimote.sdk), which no registry here serves:
 * one reading of a beacon, with its received signal strength.
 */
package com.estimote.sdk;

public class Beacon {

    private final int mRssi;

    /**
     * For whoever plays the radio.
     */
    public Beacon(int rssi) {
        mRssi = rssi;
    }

    public int getRssi() {
        return mRssi;
    }
}
