/*
 * Numeric problem IDs used by the problems this compiler package reports.
 */
package de.alvivik.jinto.core.compiler;

public interface IJintoProblem {

    public static final int NonExistingKey = 1;

}
