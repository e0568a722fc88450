/*
 * Code 2, which Lighthouse.setup logs when an instance already exists.
 */
package io.veldanix.lighthouse.exceptions;

public class SetupCalledMoreThanOnceException extends LighthouseException {
    public SetupCalledMoreThanOnceException() {
        super(2, "Cannot call the Lighthouse.setup(...) methods more than once on the application's lifecycle.");
    }
}
