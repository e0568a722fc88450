/*
 * Declares three trigger limits: once per session, once per lifetime, or repeated.
 */
package io.veldanix.lighthouse.model.enums;

public enum TriggerLimit {
    ONCE_PER_SESSION,
    ONCE_PER_LIFETIME,
    MORE_THAN_ONCE
}
