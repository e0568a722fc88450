/*
 * Declares four beacon proximity values: UNKNOWN, IMMEDIATE, NEAR and FAR.
 */
package io.veldanix.lighthouse.model.enums;

public enum Proximity {
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR
}
