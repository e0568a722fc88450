/*
 * Code 1, which Lighthouse.getInstance logs while no instance exists.
 */
package io.veldanix.lighthouse.exceptions;

public class SetupNotCalledYetException extends LighthouseException {
    public SetupNotCalledYetException() {
        super(1, "Cannot access modules without calling Lighthouse.setup(token) beforehand.");
    }
}
