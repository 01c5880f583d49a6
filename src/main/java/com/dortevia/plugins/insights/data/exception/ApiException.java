/*
 * Checked failure of an HTTP call, with the method and URL in its message.
 */
package com.dortevia.plugins.insights.data.exception;

public class ApiException extends Exception {

    public ApiException(String message) { super(message); }
}
