/*
 * Keeps the server's code and prefixes the message, so "x" becomes "Error x".
 */
package io.veldanix.lighthouse.exceptions;

public class ServerErrorException extends LighthouseException {
    public ServerErrorException(int code, String message) {
        super(code, "Error " + message);
    }
}
