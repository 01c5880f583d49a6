/*
 * Raised when uploading a result file to its signed URL fails.
 */
package com.dortevia.plugins.insights.data.exception;

public class SignedUploadException extends Exception {

    public SignedUploadException(String message) { super(message); }
}
