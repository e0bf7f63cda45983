package de.alvivik.jinto.ui.editor;

import de.alvivik.jinto.core.JIntoBundleMarker;
import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Background job that checks the editor's bundle model for empty keys, empty values, keys with
 * surrounding whitespace and rows whose content is equal in every bundle file. It then brings the
 * problem markers on the resource in line with what it found.
 */
public class ProblemsCheckingJob extends Job {

    /**
     * The respource data model of the currently selected editor.
     */
    private ResourceBundleModel resourceDataModel;


    /**
     * Initializes the job.
     *
     * @param editor The editor to check.
     */
    public ProblemsCheckingJob(ResourceEditor editor) {

        super(Messages.getString("editor.autoCheck.title"));

        // The model is read once here, so every run of this job checks this same instance.
        this.resourceDataModel = editor.getResourceDataModel();
        //only one check per editor at one time allowed (to prevent concurrent access to model)
        this.setRule(new SuccessiveSchedulingRule(editor));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected IStatus run(IProgressMonitor monitor) {

        /*
         * Increments the progress monitor
         * one time for synchronizing the problem markers
         * and
         * for every item to be checked
         * (each checking method increments the
         * progress monitor one time for a full
         * iteration over the data model. The methods
         * will stop working when the monitor was canceled)
         */

        IEclipsePreferences preferences = JIntoCore.getPreferences();

        // Each severity falls back to the constant's default when it is not set. SEVERITY_IGNORE
        // turns the check off, and its work units are then left out of the total.
        int keyEmptyCheckSeverity = getInt(preferences, IPreferenceConstants.PROBLEMS_EMPTY_KEY);
        int valueEmptyCheckSeverity = getInt(preferences, IPreferenceConstants.PROBLEMS_EMPTY_VALUE);
        int keysLeadingTrailingSpacesCheckSeverity = getInt(preferences, IPreferenceConstants.PROBLEMS_LEADING_TRAILING_SPACES);
        int equalContentCheckSeverity = getInt(preferences, IPreferenceConstants.PROBLEMS_EQUAL_CELL_CONTENT);


        // One unit is for marker synchronization, plus rowCount for each enabled check. For
        // example, 50 rows with all four checks enabled gives 1 + 4 * 50 = 201.
        int workAmount = 1;
        int rowCount = resourceDataModel.getRowCount();

        //check for empty keys and values
        workAmount += keyEmptyCheckSeverity == JIntoCore.SEVERITY_IGNORE ? 0 : rowCount;
        workAmount += valueEmptyCheckSeverity == JIntoCore.SEVERITY_IGNORE ? 0 : rowCount;
        //check for keys with leading and trailing spaces
        workAmount += keysLeadingTrailingSpacesCheckSeverity == JIntoCore.SEVERITY_IGNORE ? 0 : rowCount;
        //check for equal content
        workAmount += equalContentCheckSeverity == JIntoCore.SEVERITY_IGNORE ? 0 : rowCount;

        monitor.beginTask("", workAmount);

        // Problems are only collected here; markers are touched after all checks finish. A
        // canceled run therefore leaves the existing markers as they were.
        LinkedList<Map<String, Object>> problems = new LinkedList<Map<String, Object>>();

        //check for empty keys and values
        if (!(keyEmptyCheckSeverity == JIntoCore.SEVERITY_IGNORE && valueEmptyCheckSeverity == JIntoCore.SEVERITY_IGNORE)) {
            // A canceled check ends the run before syncMarkers, so no marker is added or deleted.
            if (checkForEmptyKeysAndValues(problems, monitor, keyEmptyCheckSeverity, valueEmptyCheckSeverity) == Status.CANCEL_STATUS) {

                return Status.CANCEL_STATUS;
            }
        }
        //check for keys with leading and trailing spaces
        if (keysLeadingTrailingSpacesCheckSeverity != JIntoCore.SEVERITY_IGNORE) {
            if (checkKeysForLeadingAndTrailingSpaces(problems, monitor, keysLeadingTrailingSpacesCheckSeverity) == Status.CANCEL_STATUS) {

                return Status.CANCEL_STATUS;
            }
        }
        //check for equal content
        if (equalContentCheckSeverity != JIntoCore.SEVERITY_IGNORE) {
            if (checkForEqualCellContent(problems, monitor, equalContentCheckSeverity) == Status.CANCEL_STATUS) {

                return Status.CANCEL_STATUS;
            }
        }
        //synchronize problem markers (add new markers and delete these, which no longer exist
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        syncMarkers(problems);
        monitor.worked(1);

        monitor.done();
        return Status.OK_STATUS;
    }


    /**
     * Reads an integer preference under the constant's key, using the constant's default when the
     * key is absent.
     */
    private int getInt(IEclipsePreferences preferences, IPreferenceConstants.PreferenceValue<Integer> value) {
        return preferences.getInt(value.key(), value.defaultValue());
    }

    /**
     * This method checks the given data model for empty keys and empty values.
     * <p>
     * Every empty key will create an problem entry in the given problem data list.
     * </p>
     * <p>
     * Every empty value will folied by a problem data entry in the given problem
     * data list.
     * </p>
     * <p>
     * The progress monitor of this job will be incremented by one
     * for a full iteration over the data model.
     * For every 100 iterations over the date model is checked,
     * if the job was canceled
     * </p>
     *
     * @param problems The list in which data entries for every found problem are stored.
     * @param monitor  The monitor to be notified when the job was canceled and which
     *                 is incremented by one one iteration over the model
     * @return If the job was canceled during processing {@link Status#CANCEL_STATUS} is returned,
     * {@link Status#OK_STATUS} else.
     */
    private IStatus checkForEmptyKeysAndValues(List<Map<String, Object>> problems, IProgressMonitor monitor, int keyEmptyCheckSeverity, int valueEmptyCheckSeverity) {

        // Column names are the resource keys of the bundle files in model order; they are used to
        // look up each row's value per file.
        String[] columnNames = new String[resourceDataModel.getResourceFileCount()];

        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = resourceDataModel.getResourceFile(i).getResourceKey();
        }

        int counter = 0;
        Iterator<String> rowKeysIterator = resourceDataModel.getRowKeys();

        while (rowKeysIterator.hasNext()) {

            String rowKey = rowKeysIterator.next();
            ResourceRow row = resourceDataModel.getRow(rowKey);

            if (keyEmptyCheckSeverity != JIntoCore.SEVERITY_IGNORE) {
                //check for empty properties keys
                if (rowKey.equals("")) {

                    Map<String, Object> problem = new HashMap<String, Object>();
                    JIntoBundleMarker.setSeverity(problem, keyEmptyCheckSeverity);
                    JIntoBundleMarker.addRow(problem, rowKey);
                    JIntoBundleMarker.setMessage(problem, Messages.getString("editor.autoCheck.keyEmpty"));

                    problems.add(problem);
                }

                // One unit per row for the key half, matching one of the two rowCount additions in
                // run.
                monitor.worked(1);
            }

            if (valueEmptyCheckSeverity != JIntoCore.SEVERITY_IGNORE) {
                //check for every line all properties files for empty entries
                for (int i = 0; i < columnNames.length; i++) {

                    // Only exactly "" counts as empty; whitespace-only values are not reported.
                    if (row.getColumnValue(columnNames[i]).equals("")) {

                        Map<String, Object> problem = new HashMap<String, Object>();
                        JIntoBundleMarker.setSeverity(problem, valueEmptyCheckSeverity);
                        JIntoBundleMarker.addRow(problem, rowKey);
                        // Format arguments: {0} is the column's resource key, {1} the row key.
                        JIntoBundleMarker.setMessage(problem,
                            new MessageFormat(Messages.getString("editor.autoCheck.columnEmpty")).format(new String[]{columnNames[i], rowKey}));

                        problems.add(problem);
                    }
                }

                monitor.worked(1);
            }

            //stop the when the monitor has requested this
            if (counter % 100 == 0) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
            }
            counter++;
        }


        return Status.OK_STATUS;
    }

    /**
     * This method checks the keys of the given data model, if there is leading or trailing spaces.
     * <p>
     * This method increments the progress monitor one time for a full iteration over the data model.
     * For every 100 iterations over the date model is checked,
     * if the job was canceled
     * </p>
     *
     * @param problems The data entry of the found problem will be added to
     *                 this list.
     * @param monitor  This monitor will be notified when the job was canceled. Also, the monitor will be
     *                 incremented one time for a full iteration over the data model
     * @return If the job was canceled {@link Status#CANCEL_STATUS} is returned,
     * {@link Status#OK_STATUS} else.
     */
    private IStatus checkKeysForLeadingAndTrailingSpaces(
        List<Map<String, Object>> problems,
        IProgressMonitor monitor, int keyLeadingTrailingSpacesCheckSeverity) {

        int counter = 0;
        Iterator<String> rowKeysIterator = resourceDataModel.getRowKeys();
        while (rowKeysIterator.hasNext()) {
            String rowKey = rowKeysIterator.next();

            // trim removes all leading and trailing chars up to U+0020, so tabs and line breaks
            // around a key are reported too.
            if (!rowKey.equals(rowKey.trim())) {
                Map<String, Object> problem = new HashMap<String, Object>();
                JIntoBundleMarker.setSeverity(problem, keyLeadingTrailingSpacesCheckSeverity);
                JIntoBundleMarker.addRow(problem, rowKey);
                JIntoBundleMarker.setMessage(problem, Messages.getString("editor.autoCheck.keyLeadingTrailingSpaces", rowKey));

                problems.add(problem);
            }

            // Counted for every row, whether or not a problem was found.
            monitor.worked(1);

            //stop the when the monitor has requested this
            if (counter % 100 == 0) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
            }
            counter++;
        }
        return Status.OK_STATUS;
    }

    /**
     * Checks for rows with equal content in multiple resource bundle files.
     * <p>
     * Rows are first grouped by their content in the first bundle file.
     * For each group with more than one row, the group is narrowed down
     * column by column to the rows that share the same content in every
     * bundle file. Such rows are combined into one problem entry.
     * <br>
     * Nothing is checked when there is only one bundle file.
     * </p>
     *
     * @param problems The data entries of the found problems
     *                 will be added to this list.
     * @param monitor  The monitor to be notified when the job was canceled and which
     *                 is incremented by one one iteration over the model
     * @return If the job was canceled {@link Status#CANCEL_STATUS} is returned,
     * {@link Status#OK_STATUS} else.
     */
    private IStatus checkForEqualCellContent(List<Map<String, Object>> problems, IProgressMonitor monitor, int equalCellContentCheckSeverity) {

        //one resource file is not checkable
        if (resourceDataModel.getResourceFileCount() <= 1) {
            return Status.OK_STATUS;
        }

        String[] columnNames = new String[resourceDataModel.getResourceFileCount()];

        for (int i = 0; i < columnNames.length; i++) {

            columnNames[i] = resourceDataModel.getResourceFile(i).getResourceKey();
        }

        //maps row key to column content
        Map<String, String> columnContentPerRow = new HashMap<String, String>();

        Iterator<String> rowKeysIterator = resourceDataModel.getRowKeys();
        while (rowKeysIterator.hasNext()) {
            String rowKey = rowKeysIterator.next();

            // Seeds the grouping with each row's value in the first bundle file only; the other
            // files are compared later.
            columnContentPerRow.put(rowKey, resourceDataModel.getRow(rowKey).getColumnValue(columnNames[0]));
        }

        LinkedList<String> equalRows = null;

        //each row left by a cycle will be removed from the map
        while (!columnContentPerRow.isEmpty()) {

            Iterator<String> iterator = columnContentPerRow.keySet().iterator();

            // The start key is whatever HashMap iteration yields first, so group discovery order
            // is unspecified.
            String firstRowKey = iterator.next();

            while (iterator.hasNext()) {

                String subsequentRowKey = iterator.next();
                String olderColumnContent = columnContentPerRow.get(firstRowKey);
                String subsequentColumnContent = columnContentPerRow.get(subsequentRowKey);

                if (olderColumnContent.equals(subsequentColumnContent)) {

                    if (equalRows == null) {

                        equalRows = new LinkedList<String>();
                        equalRows.add(firstRowKey);
                    }

                    equalRows.add(subsequentRowKey);
                }

            }

            boolean leftSingleElement = true;

            //were the same rows?
            if (equalRows != null) {

                //remove processed elements from the map
                //and compare with next column
                leftSingleElement = !addEqualCellContentStrikeForMarkingProblem(columnNames, equalRows, columnContentPerRow, problems, monitor, equalCellContentCheckSeverity);
                //start with a fresh list in the next cycle
                equalRows = null;
            }

            if (leftSingleElement) {

                //we should not check again against a row without duplicated entries
                columnContentPerRow.remove(firstRowKey);
                monitor.worked(1);
            }

            //stop the when the monitor has requested this
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
        }

        return Status.OK_STATUS;
    }

    /**
     * This method is called when multiple equal content rows were found in resource bundle
     * columns.
     * <p>
     * For every column of the first row with equal content
     * this method looks for the same content in the columns of
     * the same row (number in the list of equal content rows).
     * </p>
     * <br>
     * <p>
     * When for one column of the list of equal rows no column with equal
     * content in a corresponding row exists, the witness was wrong.
     * </p>
     * <br>
     * <p>
     * This method returns, whether the given list of equal content
     * rows stands for a witness that is represented by only one
     * of thosw rows or at least two rows.
     * </p>
     * <p>
     * When the list of equal content rows represents a witness
     * for equal content and the column list does not contain only
     * one element, a new problem entry is added to the list of problems
     * for this problem.
     * </p>
     * <p>
     * When there exists at least one witness for this case, all found witnesses will
     * be combined into one problem entry.
     * </p>
     * <p>
     * The progress monitor will be incremented by one for every
     * removed witness.
     * </p>
     *
     * @param columnNames    The names of all columns
     * @param equalRows      The row keys of equal rows (cotaining equal content for one single column)
     * @param data           The map whose entries will be removed when a row is a member of a witness
     *                       for this witness problem. This is a filter criteria that prevents an allover
     *                       reporting of equal rows for all columns in a set of columns of the same row.
     * @param rowProblemList A list of markers which descriptions used in markers interface will be added
     *                       to, when problems with equal columns were found
     * @param monitor        The monitor whose {@link IProgressMonitor#worked(int)} method
     *                       will be called
     * @return {@code true} if rows with equal content in all columns were found
     * and reported, {@code false} else.
     */
    private boolean addEqualCellContentStrikeForMarkingProblem(String[] columnNames, List<String> equalRows, Map<String, String> data, List<Map<String, Object>> rowProblemList, IProgressMonitor monitor, int equalCellContentCheckSeverity) {

        // Example: A, B and C share content in file 0. In file 1, A and B hold "x" and C holds
        // "y", so the list becomes A, B. If A and B then differ in file 2, no group of two is left
        // and nothing is reported.
        boolean testWitness = true;

        //can our witness be tested?
        for (int i = 1; i < columnNames.length; i++) {

            // Only the largest group of two or more rows survives each column; smaller equal
            // groups are dropped for this pass.
            List<String> matchingRows = getMatchingRows(equalRows, columnNames[i]);
            // The caller's list is narrowed in place. matchingRows is a separate list owned by the
            // grouping map, so clearing equalRows first does not empty it.
            equalRows.clear();
            equalRows.addAll(matchingRows);

            if (equalRows.isEmpty()) {

                testWitness = false;
                break;
            }


        }

        // Here equalRows holds at least two rows that are equal in every bundle file.
        if (testWitness) {


            Map<String, Object> problem = new HashMap<String, Object>();
            JIntoBundleMarker.setSeverity(problem, equalCellContentCheckSeverity);

            StringBuffer rowKeys = new StringBuffer();
            for (int i = 0; i < equalRows.size(); i++) {

                String rowKey = equalRows.get(i);

                //this row will not be checked in further check cycles
                data.remove(rowKey);

                // Each removed row reports one unit, completing the rowCount units counted for
                // this check.
                monitor.worked(1);

                rowKeys.append(rowKey);

                //comma everywhere but not after last row key reference
                if (i < equalRows.size() - 1) {

                    rowKeys.append(", ");
                }

                JIntoBundleMarker.addRow(problem, rowKey);
            }

            // {0} is the comma-separated key list, for example "a, b, c".
            JIntoBundleMarker.setMessage(problem, new MessageFormat(Messages.getString("editor.autoCheck.equalCellContent")).format(new String[]{rowKeys.toString()}));

            rowProblemList.add(problem);
        }

        return testWitness;
    }

    /**
     * This method returns a list of equal rows, whose
     * content for one single bundle file is the most often
     * found content in this bundle file.
     * <p>
     * The given {@code rows} are grouped by their content for the
     * given {@code columnName}. The largest group with more than one
     * row is returned, or an empty list if there is no such group.
     * </p>
     *
     * @param rows       List of rows to be compared.
     * @param columnName The name of the return will be the list of rows that
     *                   the most often equal content is founs in this column.
     * @return The rows with equal content.
     */
    private List<String> getMatchingRows(List<String> rows, String columnName) {

        Map<String, List<String>> rowsPerContentMap = new HashMap<String, List<String>>();

        for (int i = 0; i < rows.size(); i++) {

            String rowKey = rows.get(i);

            String content = resourceDataModel.getRow(rowKey).getColumnValue(columnName);

            List<String> equalRows = rowsPerContentMap.get(content);

            if (equalRows == null) {

                equalRows = new LinkedList<String>();
                rowsPerContentMap.put(content, equalRows);
            }

            equalRows.add(rowKey);
        }

        // Starting empty means only groups of two or more can be chosen. On a tie, the first group
        // found in unspecified HashMap order wins.
        List<String> largestQueue = new LinkedList<String>();

        Iterator<List<String>> iterator = rowsPerContentMap.values().iterator();

        //determine the largest queue of rows that all stores the same text
        while (iterator.hasNext()) {

            List<String> queue = iterator.next();

            if (queue.size() > 1 && queue.size() > largestQueue.size()) {

                largestQueue = queue;
            }
        }

        return largestQueue;
    }

    /**
     * Synchronizes given error markers with all problem markers that are already set on the
     * resource of the given resource data model.
     * <p>
     * When there is already an entry in {@code problems} for which a problem marker
     * for the resource of the model already exist, it will be not
     * created once again.
     * </p>
     * <p>
     * All markers for which no entries in {@code problems} exist be deleted.
     * </p>
     * <p>
     * For remaining {@code problems} entries new problem markers will be
     * created.
     * </p>
     *
     * @param problems The list problems, of which markers on the resource of the data model
     *                 have to exist.
     */
    private void syncMarkers(List<Map<String, Object>> problems) {

        // Markers only exist on workspace resources; storage that does not adapt to IResource has
        // none.
        IResource resource = this.resourceDataModel.getSelectedStorage().getAdapter(IResource.class);

        //without a workspace resource there are no markers to synchronize
        if (resource == null) {
            return;
        }

        //get all markers which describe the same problem as the markers we were given
        List<IMarker> oldMarkers = null;

        try {

            IMarker[] markers = JIntoBundleMarker.findMarkersForModel(resourceDataModel);

            oldMarkers = new LinkedList<IMarker>();

            for (int i = 0; i < markers.length; i++) {

                oldMarkers.add(markers[i]);
            }

        } catch (CoreException e) {

            logError(e, "Could not search for markers.");
        }

        //create only those markers which don't exist based on the given list of problems
        if (oldMarkers != null) {

            for (int i = 0; i < problems.size(); i++) {

                Map<String, Object> problem = problems.get(i);

                boolean noEqualMarkerExisting = true;

                for (int j = 0; j < oldMarkers.size(); j++) {

                    IMarker marker = oldMarkers.get(j);

                    // A matched marker is removed from oldMarkers, so it satisfies at most one
                    // problem. A duplicate problem therefore gets its own marker, and markers left
                    // over afterwards have no problem and are deleted.
                    if (JIntoBundleMarker.isEqual(marker, problem) && marker.getResource().equals(resource)) {

                        oldMarkers.remove(marker);
                        noEqualMarkerExisting = false;
                        break;
                    }
                }

                if (noEqualMarkerExisting) {
                    try {
                        JIntoBundleMarker.createMarker(resource, problem);
                    } catch (CoreException e) {

                        logError(e, "Could not create marker on resource:" + resource.getName());
                    }
                }
            }

            //delete all markers which do not exist anymore in the model
            for (int i = oldMarkers.size() - 1; i >= 0; i--) {

                // A failed deletion is logged and the remaining markers are still processed.
                try {
                    oldMarkers.get(i).delete();
                } catch (CoreException e) {

                    logError(e, "Could not delete marker.");
                }
            }
        }
    }

    private void logError(CoreException e, String message) {
        String id = JIntoUI.getID();
        // ERROR is used both as the severity and as the status code.
        Status status = new Status(Status.ERROR, id, Status.ERROR, message, e);
        JIntoUI.getDefault().getLog().log(status);
    }
}
