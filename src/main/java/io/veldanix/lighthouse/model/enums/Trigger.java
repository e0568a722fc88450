/*
 * Declares the two trigger kinds, ENTER and EXIT, as plain constants.
 */
package io.veldanix.lighthouse.model.enums;

public enum Trigger {
    ENTER,
    EXIT
}
