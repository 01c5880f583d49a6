/*
 * Checked failure of a sync step, such as exporting results or reading workflow status.
 */
package com.dortevia.plugins.insights.data.exception;

public class FlowException extends Exception {

    public FlowException(String message) { super(message); }
}
