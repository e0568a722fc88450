/*
 * Fixed code 3, with a message saying the service could not be reached.
 */
package io.veldanix.lighthouse.exceptions;

public class GenericServerException extends LighthouseException {
    public GenericServerException() {
        super(3, "Could not reach the Lighthouse Service. Please try again later.");
    }
}
