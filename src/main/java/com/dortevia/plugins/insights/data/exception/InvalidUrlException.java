/*
 * Raised when a query has no usable signed upload URL.
 */
package com.dortevia.plugins.insights.data.exception;

public class InvalidUrlException extends Exception {

    public InvalidUrlException(String message) { super(message); }
}
