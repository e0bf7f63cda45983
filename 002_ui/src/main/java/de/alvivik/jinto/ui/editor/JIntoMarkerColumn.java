/*
 * Ruler column that draws a warning or error icon beside table rows of a resource bundle editor
 * that carry problem markers, and shows the marker message as a tooltip. Rows are matched by the
 * text of their first cell, which is the key into fMarkedRows, and updateMarkedRows rebuilds that
 * map from the markers found for the model. The constructor fills the map and subscribes to
 * workspace changes. resourceChanged rebuilds the map when bundle problem markers change and asks
 * the ruler to redraw on the display thread. A key passed to setDuplicateKey takes precedence over
 * markers, with the error icon and a duplicate-keys tooltip. installed must come before
 * setDuplicateKey, and dispose removes the listener.
 */
package de.alvivik.jinto.ui.editor;

import de.alvivik.jinto.core.JIntoBundleMarker;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.table.ResourceViewer;
import de.alvivik.jinto.ui.ruler.IRulerColumn;
import de.alvivik.jinto.ui.ruler.VerticalTableRuler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.texteditor.MarkerUtilities;

public class JIntoMarkerColumn implements IRulerColumn, IResourceChangeListener {

    /**
     * Shared icons, whose sizes also set the column width and the preferred row height.
     */
    private static final Image WARNING = JIntoUI.getImage("warningIcon");

    private static final Image ERROR = JIntoUI.getImage("errorIcon");

    /**
     * Set between installed and deinstalled and null otherwise. setDuplicateKey requires it to be
     * set.
     */
    VerticalTableRuler fRuler;

    private ResourceBundleModel fModel;

    /**
     * key - rows, value - markers for this row
     */
    private Map<String, List<IMarker>> fMarkedRows;

    /**
     * Row key flagged as a duplicate. While it is null, no non-null key equals it, so no row is
     * flagged.
     */
    private String fDuplicateKey;

    private ResourceViewer fViewer;

    /**
     * Registers itself as a workspace resource listener; call <code>dispose()</code>
     * to remove it again.
     */
    public JIntoMarkerColumn(ResourceBundleModel model, ResourceViewer viewer) {
        fModel = model;
        fViewer = viewer;
        fMarkedRows = new HashMap<String, List<IMarker>>();
        updateMarkedRows();
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
    }

    public void installed(VerticalTableRuler ruler) {
        fRuler = ruler;
    }

    public void deinstalled(VerticalTableRuler ruler) {
        fRuler = null;
    }

    public void setDuplicateKey(String key) {
        fDuplicateKey = key;
        fRuler.redraw();
    }

    private void updateMarkedRows() {
        // Cleared first so that rows whose markers are gone lose their icon. If the lookup throws,
        // the map stays empty and the exception is logged.
        fMarkedRows.clear();
        try {
            IMarker[] markers = JIntoBundleMarker.findMarkersForModel(fModel);
            if (markers != null) {
                for (int i = 0; i < markers.length; i++) {
                    // A marker can name several rows, and a row can collect several markers in
                    // array order. Only the first marker of a row is shown.
                    String[] rowKeys = JIntoBundleMarker.getRows(markers[i]);
                    for (int j = 0; j < rowKeys.length; j++) {
                        List<IMarker> list = fMarkedRows.get(rowKeys[j]);
                        if (list == null) {
                            list = new LinkedList<IMarker>();
                            fMarkedRows.put(rowKeys[j], list);
                        }
                        list.add(markers[i]);
                    }
                }
            }
        } catch (CoreException e) {
            IStatus status =
                    new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR,
                            "CoreException occurs", e);
            JIntoUI.getDefault().getLog().log(status);
        }
    }

    public int getPreferredRowHeight() {
        // Uses the taller icon so either icon fits; for example, heights 16 and 14 give 16.
        return Math.max(ERROR.getBounds().height, WARNING.getBounds().height);
    }

    public int getWidth() {
        return Math.max(ERROR.getBounds().width, WARNING.getBounds().width);
    }

    private String getKey(TableItem item) {
        // The key is the text of the first column. It is null when the item has no viewer row or
        // no columns, which leaves that row without an icon or tooltip.
        ViewerRow row = fViewer.getViewerRowFromItem(item);
        if (row != null && row.getColumnCount() > 0) {
            return row.getText(0);
        }
        return null;
    }

    public String getTooltipText(TableItem item) {
        String key = getKey(item);
        if (key != null) {
            if (key.equals(fDuplicateKey)) {
                return Messages.getString("editor.autoCheck.duplicateKeys");
            }
            List markers = fMarkedRows.get(key);
            if (markers != null && !markers.isEmpty()) {
                IMarker marker = (IMarker) markers.get(0);
                // A first marker deleted since the last rebuild yields no tooltip, without falling
                // back to later markers in the list.
                if (marker.exists()) {
                    return MarkerUtilities.getMessage(marker);
                }
            }
        }
        return null;
    }

    public void paint(GC gc, int x, int rowHeight, TableItem item) {
        String key = getKey(item);
        if (key != null) {
            Image image = null;
            if (key.equals(fDuplicateKey)) {
                image = ERROR;
            }
            if (image == null) {
                List markers = fMarkedRows.get(key);
                if (markers != null && !markers.isEmpty()) {
                    IMarker marker = (IMarker) markers.get(0);
                    if (marker.exists()) {
                        int severity = MarkerUtilities.getSeverity(marker);
                        // Info and any other severities leave image null, so nothing is drawn.
                        switch (severity) {
                        case IMarker.SEVERITY_WARNING:
                            image = WARNING;
                            break;
                        case IMarker.SEVERITY_ERROR:
                            image = ERROR;
                            break;
                        }
                    }
                }
            }
            if (image != null) {
                // The x parameter serves as the row's top, and the icon is drawn at horizontal 0,
                // centred vertically. For example, row 20 and icon 16 give yDiff 4, so dy becomes
                // (int)(x + 2.5), that is x + 2. A yDiff of 5 gives x + 3. An icon taller than the
                // row gets no offset.
                int dy = x;
                int yDiff = rowHeight - image.getBounds().height;
                if (yDiff > 0) {
                    dy += yDiff / 2.d + 0.5;
                }
                gc.drawImage(image, 0, dy);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse
     * .core.resources.IResourceChangeEvent)
     */
    public void resourceChanged(IResourceChangeEvent event) {
        IMarkerDelta[] deltas =
                event.findMarkerDeltas("de.alvivik.jinto.core.bundle.problem", true);
        if (deltas != null && deltas.length > 0) {
            updateMarkedRows();
            // The map is rebuilt on the notifying thread while the redraw is posted to the display
            // thread. The check is repeated inside because the ruler may be deinstalled or
            // disposed before the runnable runs.
            if (fRuler != null && !fRuler.isDisposed()) {
                fRuler.getDisplay().asyncExec(new Runnable() {

                    public void run() {
                        if (fRuler != null && !fRuler.isDisposed())
                            fRuler.redraw();
                    }
                });
            }
        }
    }

    public void dispose() {
        // Stops change notifications. It leaves the ruler and the marker map untouched.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    }
}
