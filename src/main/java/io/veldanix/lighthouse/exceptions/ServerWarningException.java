/*
 * Keeps the server's code and prefixes the message, so "x" becomes "Warning x".
 */
package io.veldanix.lighthouse.exceptions;

public class ServerWarningException extends LighthouseException {
    public ServerWarningException(int code, String message) {
        super(code, "Warning " + message);
    }
}
