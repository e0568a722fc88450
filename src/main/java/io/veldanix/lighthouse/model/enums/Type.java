/*
 * Declares the five event action types: URL, NOTIFICATION, WEBHOOK, IMAGE and PASSBOOK.
 */
package io.veldanix.lighthouse.model.enums;

public enum Type {
    URL,
    NOTIFICATION,
    WEBHOOK,
    IMAGE,
    PASSBOOK
}
