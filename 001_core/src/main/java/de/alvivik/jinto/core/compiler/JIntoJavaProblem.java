/*
 * Holds one missing-key report in the form JDT expects from a compilation participant, filled with
 * the values given to the constructor. It reports itself in the NLS category under MARKER_ID, so
 * it is shown as a marker of that type. isError and isWarning compare the stored severity with
 * JIntoCore's constants.
 */
package de.alvivik.jinto.core.compiler;

import de.alvivik.jinto.core.JIntoCore;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.compiler.CategorizedProblem;

public class JIntoJavaProblem extends CategorizedProblem {

    public final static String MARKER_ID = "de.alvivik.jinto.core.java.problem";

    private char[] fOriginatingFileName;
    private int fProblemId;
    private int fSeverity;
    private String fMessage;
    private int fSourceStart;
    private int fSourceEnd;
    private int fLineNumber;
    private String[] fArgs;

    public JIntoJavaProblem(IFile iFile, int id, int severity, String message,
            int startPosition, int endPosition, int lineNumber,
            String[] arguments) {
        // Only the simple file name is kept, not the workspace path.
        this.fOriginatingFileName = iFile.getName().toCharArray();
        this.fProblemId = id;
        this.fSeverity = severity;
        this.fMessage = message;
        // Positions go through the public setters, which also let them be changed after
        // construction.
        this.setSourceStart(startPosition);
        this.setSourceEnd(endPosition);
        this.setSourceLineNumber(lineNumber);
        this.fArgs = arguments;
    }

    public int getCategoryID() {
        return CAT_NLS;
    }

    public String getMarkerType() {
        return MARKER_ID;
    }

    public String[] getArguments() {
        return fArgs;
    }

    public int getID() {
        return fProblemId;
    }

    public String getMessage() {
        return fMessage;
    }

    public char[] getOriginatingFileName() {
        return fOriginatingFileName;
    }

    public boolean isError() {
        return hasSeverity(JIntoCore.SEVERITY_ERROR);
    }

    public boolean isWarning() {
        return hasSeverity(JIntoCore.SEVERITY_WARNING);
    }

    /**
     * A severity that matches neither constant makes both isError and isWarning false.
     */
    private boolean hasSeverity(int severity) {
        if (this.fSeverity == severity) { return true; }
        return false;
    }

    /**
     * @return the fSourceEnd
     */
    public int getSourceEnd() {
        return fSourceEnd;
    }

    public int getSourceLineNumber() {
        return fLineNumber;
    }

    public int getSourceStart() {
        return fSourceStart;
    }

    public void setSourceEnd(int sourceEnd) {
        fSourceEnd = sourceEnd;
    }

    public void setSourceLineNumber(int lineNumber) {
        fLineNumber = lineNumber;
    }

    public void setSourceStart(int sourceStart) {
        fSourceStart = sourceStart;
    }

}
