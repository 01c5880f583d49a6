/*
 * Subclass of ApiException, so handlers for that class also catch it; raised when a provisioned
 * account gets no token.
 */
package com.dortevia.plugins.insights.data.exception;

public class TokenException extends ApiException {

    public TokenException(String message) { super(message); }
}
