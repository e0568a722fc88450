/*
 * Stand-in for the beacon radio SDK's Region (com.estimote.sdk), which no registry here serves:
 * an identifier with the UUID, major and minor that it matches.
 */
package com.estimote.sdk;

import java.util.Objects;
import java.util.UUID;

public class Region {

    private final String mIdentifier;
    private final UUID mProximityUUID;
    private final Integer mMajor;
    private final Integer mMinor;

    public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        mIdentifier = identifier;
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Region)) {
            return false;
        }
        Region region = (Region) other;
        return mIdentifier.equals(region.mIdentifier) && Objects.equals(mProximityUUID, region.mProximityUUID)
                && Objects.equals(mMajor, region.mMajor) && Objects.equals(mMinor, region.mMinor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mIdentifier, mProximityUUID, mMajor, mMinor);
    }
}
