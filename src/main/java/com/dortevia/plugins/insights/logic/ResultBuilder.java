/*
 * Collects success and error messages and joins them into one result text.
 */
package com.dortevia.plugins.insights.logic;

import java.util.ArrayList;
import java.util.List;

/** The successes, then the errors, one a line. */
public class ResultBuilder {

    private final List<String> successes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public void appendSuccess(String message) { successes.add(message); }

    /**
     * The prefix is added here, so callers pass only the bare message.
     */
    public void appendError(String message) { errors.add("Error: " + message); }

    public String buildTaskResultMessage() {
        List<String> lines = new ArrayList<>(successes);
        lines.addAll(errors);
        // With no messages the result is an empty string. For example, success A plus error B
        // gives "A", a newline, then "Error: B".
        return String.join("\n", lines);
    }
}
