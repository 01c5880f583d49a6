/*
 * Carries a run's result text as its message, which the tests read.
 */
package com.dortevia.plugins.insights.data.exception;

public class TaskResultException extends Exception {

    public TaskResultException(String message) { super(message); }
}
