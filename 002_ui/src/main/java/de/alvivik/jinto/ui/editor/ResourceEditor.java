package de.alvivik.jinto.ui.editor;

import de.alvivik.jinto.core.JIntoBundleMarker;
import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.AddRowOperation;
import de.alvivik.jinto.core.model.IResourceBundleListener;
import de.alvivik.jinto.core.model.RemoveRowOperation;
import de.alvivik.jinto.core.model.ResourceBundleManager;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceFile;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.actions.FindAction;
import de.alvivik.jinto.ui.editor.actions.RedoAction;
import de.alvivik.jinto.ui.editor.actions.UndoAction;
import de.alvivik.jinto.ui.editor.nattable.BodyMenuConfiguration;
import de.alvivik.jinto.ui.editor.nattable.JIntoColumnDataProvider;
import de.alvivik.jinto.ui.editor.nattable.JIntoMarkerToolTip;
import de.alvivik.jinto.ui.editor.nattable.JIntoRowDataProvider;
import de.alvivik.jinto.ui.editor.nattable.JIntoSelectionLayerPainter;
import de.alvivik.jinto.ui.editor.nattable.JIntoTableConfiguration;
import de.alvivik.jinto.ui.editor.outline.ResourceOutlinePage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.coordinate.Range;
import org.eclipse.nebula.widgets.nattable.edit.command.EditSelectionCommand;
import org.eclipse.nebula.widgets.nattable.edit.editor.ICellEditor;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultCornerDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultRowHeaderDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.ColumnHeaderLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.CornerLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.RowHeaderLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayerListener;
import org.eclipse.nebula.widgets.nattable.layer.event.ILayerEvent;
import org.eclipse.nebula.widgets.nattable.layer.event.RowDeleteEvent;
import org.eclipse.nebula.widgets.nattable.layer.event.RowInsertEvent;
import org.eclipse.nebula.widgets.nattable.resize.command.AutoResizeColumnsCommand;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectCellCommand;
import org.eclipse.nebula.widgets.nattable.selection.event.ISelectionEvent;
import org.eclipse.nebula.widgets.nattable.sort.SortHeaderLayer;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.texteditor.IEditorStatusLine;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The bundle editor: all files of a resource bundle side by side in one NatTable, a key column
 * followed by one column per file. Edits run as undoable operations on the bundle model; the
 * editor follows the model, the operation history, problem markers and changes of the files on
 * disk.
 * <p>
 * The editor is the selection provider of its site; the selection holds the {@link ResourceRow}s
 * of the selected cells, in table order.
 * </p>
 */
public class ResourceEditor extends EditorPart implements ISelectionProvider, IResourceBundleListener,
		IOperationHistoryListener, IResourceChangeListener, IGotoMarker {

	/** Width of the row header, which shows the marker boxes. */
	private static final int ROW_HEADER_WIDTH = 20;

	private ResourceBundleModel fModel;

	private NatTable fNatTable;

	private SelectionLayer fSelectionLayer;

	private DataLayer fBodyDataLayer;

	private RowHeaderLayer fRowHeaderLayer;

	private JIntoColumnDataProvider fColumnDataProvider;

	private JIntoRowDataProvider fRowDataProvider;

	/** The undo, redo and find actions, by the ids of the global actions they serve. */
	private Map<String, IAction> fActions = new HashMap<String, IAction>();

	private ListenerList<ISelectionChangedListener> fSelectionListeners = new ListenerList<ISelectionChangedListener>();

	/** Row key to the bundle markers naming that row. */
	private Map<String, List<IMarker>> fMarkedRows = new HashMap<String, List<IMarker>>();

	private boolean fDirty;

	/** Set while the editor saves, so its own file changes are not taken as external ones. */
	private boolean fSaving;

	/** Set while an undo or redo of this editor runs; rows it adds are then only selected. */
	private boolean fIsOperationRunning;

	/** The outline of the keys, created when the Outline view first asks for it. */
	private ResourceOutlinePage fOutlinePage;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof IStorageEditorInput)) {
			throw new PartInitException(Messages.getString("editor.error.input")); //$NON-NLS-1$
		}
		setSite(site);
		setInput(input);
		try {
			IStorage storage = ((IStorageEditorInput) input).getStorage();
			fModel = ResourceBundleManager.createForFile(storage, true);
		} catch (IOException e) {
			throw new PartInitException(new Status(IStatus.ERROR, JIntoUI.getID(), Messages.getString("editor.error.input"), e)); //$NON-NLS-1$
		} catch (CoreException e) {
			throw new PartInitException(e.getStatus());
		}
		if (fModel == null) {
			throw new PartInitException(Messages.getString("editor.error.input")); //$NON-NLS-1$
		}
		setPartName(fModel.getName());
		setTitleToolTip(fModel.getFullyQualifiedName(true));
		site.setSelectionProvider(this);
	}

	@Override
	public void createPartControl(Composite parent) {
		fColumnDataProvider = new JIntoColumnDataProvider(this, fModel);
		fRowDataProvider = new JIntoRowDataProvider(fModel, fColumnDataProvider, fColumnDataProvider);

		fBodyDataLayer = new DataLayer(fRowDataProvider);
		fSelectionLayer = new SelectionLayer(fBodyDataLayer, false);
		fSelectionLayer.setLayerPainter(new JIntoSelectionLayerPainter());
		ViewportLayer viewportLayer = new ViewportLayer(fSelectionLayer);

		ColumnHeaderLayer columnHeaderLayer = new ColumnHeaderLayer(new DataLayer(fColumnDataProvider), viewportLayer,
				fSelectionLayer, false);
		SortHeaderLayer<ResourceRow> sortHeaderLayer = new SortHeaderLayer<ResourceRow>(columnHeaderLayer,
				fRowDataProvider, false);

		DefaultRowHeaderDataProvider rowHeaderDataProvider = new DefaultRowHeaderDataProvider(fRowDataProvider);
		fRowHeaderLayer = new RowHeaderLayer(new DataLayer(rowHeaderDataProvider, ROW_HEADER_WIDTH,
				DataLayer.DEFAULT_ROW_HEIGHT), viewportLayer, fSelectionLayer, false);
		CornerLayer cornerLayer = new CornerLayer(new DataLayer(new DefaultCornerDataProvider(fColumnDataProvider,
				rowHeaderDataProvider)), fRowHeaderLayer, sortHeaderLayer);

		GridLayer gridLayer = new GridLayer(viewportLayer, sortHeaderLayer, fRowHeaderLayer, cornerLayer, false);

		fNatTable = new NatTable(parent, gridLayer, false);
		fNatTable.addConfiguration(new JIntoTableConfiguration(fNatTable, gridLayer, fSelectionLayer, this));
		fNatTable.addConfiguration(new BodyMenuConfiguration(fNatTable, fSelectionLayer, fModel));
		fNatTable.configure();

		new JIntoMarkerToolTip(this, fNatTable);

		fSelectionLayer.addLayerListener(new ILayerListener() {
			public void handleLayerEvent(ILayerEvent event) {
				if (event instanceof ISelectionEvent) {
					fireSelectionChanged();
				}
			}
		});

		initializeColumnWidths();

		fActions.put("undo", new UndoAction(this)); //$NON-NLS-1$
		fActions.put("redo", new RedoAction(this)); //$NON-NLS-1$
		fActions.put("find", new FindAction(this, fNatTable)); //$NON-NLS-1$

		fModel.addListener(this);
		OperationHistoryFactory.getOperationHistory().addOperationHistoryListener(this);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);

		updateMarkedRows();
		new ProblemsCheckingJob(this).schedule();
	}

	@Override
	public void dispose() {
		if (fModel != null) {
			fModel.removeListener(this);
			IOperationHistory history = OperationHistoryFactory.getOperationHistory();
			history.removeOperationHistoryListener(this);
			for (IAction action : fActions.values()) {
				if (action instanceof IOperationHistoryListener) {
					history.removeOperationHistoryListener((IOperationHistoryListener) action);
				}
			}
			clearOperationHistory();
		}
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		if (!isDisposed()) {
			storeColumnWidths();
		}
		super.dispose();
	}

	public ResourceBundleModel getResourceDataModel() {
		return fModel;
	}

	public IAction getAction(String id) {
		return fActions.get(id);
	}

	/**
	 * Runs the operation through the operation history; a failure is shown in an error dialog.
	 */
	public void execute(IUndoableOperation operation) {
		IStatus status;
		try {
			status = OperationHistoryFactory.getOperationHistory().execute(operation, null, null);
		} catch (ExecutionException e) {
			status = new Status(IStatus.ERROR, JIntoUI.getID(), e.getMessage(), e);
		}
		if (status.getSeverity() == IStatus.ERROR) {
			ErrorDialog.openError(getSite().getShell(), Messages.getString("error.dialog.title"), //$NON-NLS-1$
					Messages.getString("error.operation.execute"), status); //$NON-NLS-1$
		}
	}

	/**
	 * Adds a row with a new key below the selected row and opens its key cell for editing.
	 */
	public void addNewRow() {
		cancelEditing();
		String base = Messages.getString("editor.newKey"); //$NON-NLS-1$
		String key = base;
		for (int i = 1; fModel.getRow(key) != null; i++) {
			key = base + i;
		}
		execute(new AddRowOperation(fModel, key));
		if (fModel.getRow(key) != null && selectRow(key)) {
			fNatTable.doCommand(new EditSelectionCommand(fNatTable, fNatTable.getConfigRegistry()));
		}
	}

	/**
	 * Removes all selected rows in one operation.
	 */
	public void removeSelectedRows() {
		cancelEditing();
		List<?> rows = ((IStructuredSelection) getSelection()).toList();
		if (!rows.isEmpty()) {
			String[] keys = new String[rows.size()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = ((ResourceRow) rows.get(i)).getKey();
			}
			execute(new RemoveRowOperation(fModel, keys));
		}
	}

	/**
	 * Whether the file the editor was opened on is read only.
	 */
	public boolean isReadOnly() {
		return fModel.getSelectedStorage().isReadOnly();
	}

	/**
	 * Closes an open cell editor without applying its value.
	 */
	public void cancelEditing() {
		ICellEditor cellEditor = fNatTable != null ? fNatTable.getActiveCellEditor() : null;
		if (cellEditor != null && !cellEditor.isClosed()) {
			cellEditor.close();
		}
	}

	/**
	 * Forgets the undo and redo history of the model.
	 */
	public void clearOperationHistory() {
		OperationHistoryFactory.getOperationHistory().dispose(fModel.getUndoContext(), true, true, false);
	}

	/**
	 * The model column key of a column index: the header text, i.e. the resource key of a file
	 * column.
	 */
	public String getColumnKeyByIndex(int columnIndex) {
		return fColumnDataProvider.getColumnProperty(columnIndex);
	}

	/**
	 * The key of the row at the row index of the table, or null outside the rows.
	 */
	public String getRowKeyByIndex(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= fRowDataProvider.getRowCount()) {
			return null;
		}
		return fRowDataProvider.getRowObject(rowIndex).getKey();
	}

	/**
	 * Row key to the bundle problem markers naming that row.
	 */
	public Map<String, List<IMarker>> getMarkedRows() {
		return fMarkedRows;
	}

	/**
	 * The headers of the columns, the scopes of the find dialog.
	 */
	public String[] getSearchScopeValues() {
		String[] values = new String[fColumnDataProvider.getColumnCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = fColumnDataProvider.getDataValue(i, 0);
		}
		return values;
	}

	public boolean isDisposed() {
		return fNatTable == null || fNatTable.isDisposed();
	}

	public void refreshTable() {
		refreshTable(true);
	}

	/**
	 * Repaints the table and rebuilds the outline; with reloadRows the rows are first read again from
	 * the model.
	 */
	public void refreshTable(boolean reloadRows) {
		if (isDisposed()) {
			return;
		}
		if (reloadRows) {
			cancelEditing();
			fRowDataProvider.refresh();
		}
		fNatTable.refresh();
		if (fOutlinePage != null) {
			fOutlinePage.refresh();
		}
	}

	/**
	 * Selects the key cell of the row and shows it.
	 *
	 * @return false if there is no such row.
	 */
	public boolean selectRow(String key) {
		ResourceRow row = fModel.getRow(key);
		int index = row != null ? fRowDataProvider.indexOfRowObject(row) : -1;
		if (index < 0) {
			return false;
		}
		fNatTable.doCommand(new SelectCellCommand(fSelectionLayer, 0, fSelectionLayer.getRowPositionByIndex(index),
				false, false));
		return true;
	}

	/**
	 * Spreads the width of the editor evenly over the columns.
	 */
	public void sizeColumnsToEditorWidth() {
		cancelEditing();
		int columnCount = fColumnDataProvider.getColumnCount();
		int width = (fNatTable.getClientArea().width - fRowHeaderLayer.getWidth()) / columnCount;
		for (int i = 0; i < columnCount; i++) {
			fBodyDataLayer.setColumnWidthByPosition(i, width);
		}
	}

	public void sizeColumnsToOptimalWidth() {
		cancelEditing();
		List<Integer> columns = new ArrayList<Integer>();
		for (int i = 0; i < fColumnDataProvider.getColumnCount(); i++) {
			columns.add(Integer.valueOf(i));
		}
		sizeColumnsToOptimalWidth(columns);
	}

	/**
	 * Sizes the columns of these indexes to their content.
	 */
	private void sizeColumnsToOptimalWidth(List<Integer> columns) {
		int[] positions = new int[columns.size()];
		for (int i = 0; i < positions.length; i++) {
			// position 0 of the table is the row header
			positions[i] = columns.get(i).intValue() + 1;
		}
		fNatTable.doCommand(new AutoResizeColumnsCommand(fNatTable, positions));
	}

	/**
	 * Shows the column of a file just added to the model.
	 */
	public void addColumn(String columnKey) {
		refreshTable(false);
		initializeColumnWidths();
	}

	/**
	 * Drops the column of a file just removed from the model.
	 */
	public void removeColumn(String columnKey) {
		refreshTable(false);
		initializeColumnWidths();
	}

	/**
	 * Column widths are kept in the preferences under the model and the column header.
	 */
	private String getColumnPreferencesIdentifier(int columnIndex) {
		return fModel.toString() + "_" + fColumnDataProvider.getDataValue(columnIndex, 0); //$NON-NLS-1$
	}

	/**
	 * Applies the stored widths; columns without one get their optimal width.
	 */
	private void initializeColumnWidths() {
		IEclipsePreferences prefs = JIntoCore.getPreferences();
		List<Integer> optimal = new ArrayList<Integer>();
		for (int i = 0; i < fColumnDataProvider.getColumnCount(); i++) {
			int width = prefs.getInt(getColumnPreferencesIdentifier(i), -1);
			if (width > 0) {
				fBodyDataLayer.setColumnWidthByPosition(i, width);
			} else {
				optimal.add(Integer.valueOf(i));
			}
		}
		if (!optimal.isEmpty()) {
			sizeColumnsToOptimalWidth(optimal);
		}
	}

	private void storeColumnWidths() {
		IEclipsePreferences prefs = JIntoCore.getPreferences();
		for (int i = 0; i < fColumnDataProvider.getColumnCount(); i++) {
			prefs.putInt(getColumnPreferencesIdentifier(i), fBodyDataLayer.getColumnWidthByPosition(i));
		}
	}

	// ---- saving ----

	@Override
	public void doSave(IProgressMonitor monitor) {
		fNatTable.commitAndCloseActiveCellEditor();
		IEclipsePreferences prefs = JIntoCore.getPreferences();
		boolean saveEmptyValues = prefs.getBoolean(IPreferenceConstants.SAVING_EMPTY_VALUES.key(),
				IPreferenceConstants.SAVING_EMPTY_VALUES.defaultValue());
		boolean saveIncludeHeader = prefs.getBoolean(IPreferenceConstants.SAVING_INCLUDE_HEADER.key(),
				IPreferenceConstants.SAVING_INCLUDE_HEADER.defaultValue());
		fSaving = true;
		try {
			fModel.save(monitor, saveEmptyValues, saveIncludeHeader);
			setDirty(false);
			new ProblemsCheckingJob(this).schedule();
		} catch (Exception e) {
			IStatus status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR, "Exception occurred", e); //$NON-NLS-1$
			JIntoUI.getDefault().getLog().log(status);
			ErrorDialog.openError(getSite().getShell(), Messages.getString("error.dialog.title"), //$NON-NLS-1$
					Messages.getString("error.saving"), status); //$NON-NLS-1$
			if (monitor != null) {
				monitor.setCanceled(true);
			}
		} finally {
			fSaving = false;
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isDirty() {
		return fDirty;
	}

	private void setDirty(boolean dirty) {
		if (fDirty != dirty) {
			fDirty = dirty;
			firePropertyChange(PROP_DIRTY);
		}
	}

	@Override
	public void setFocus() {
		fNatTable.setFocus();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IGotoMarker.class) {
			return (T) this;
		}
		if (adapter == IContentOutlinePage.class) {
			if (fOutlinePage == null) {
				fOutlinePage = new ResourceOutlinePage(this);
			}
			return (T) fOutlinePage;
		}
		if (adapter == IEditorStatusLine.class) {
			final IStatusLineManager statusLine = getEditorSite().getActionBars().getStatusLineManager();
			return (T) new IEditorStatusLine() {
				public void setMessage(boolean error, String message, Image image) {
					if (error) {
						statusLine.setErrorMessage(image, message);
					} else {
						statusLine.setMessage(image, message);
					}
				}
			};
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Selects the first row the bundle marker names.
	 */
	public void gotoMarker(IMarker marker) {
		try {
			String[] rows = JIntoBundleMarker.getRows(marker);
			if (rows.length > 0) {
				selectRow(rows[0]);
			}
		} catch (CoreException e) {
			// not a bundle marker: nothing to select
		}
	}

	// ---- selection provider ----

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		fSelectionListeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		fSelectionListeners.remove(listener);
	}

	/**
	 * The rows with at least one selected cell, in table order.
	 */
	public ISelection getSelection() {
		List<ResourceRow> rows = new ArrayList<ResourceRow>();
		if (!isDisposed()) {
			List<Integer> positions = new ArrayList<Integer>();
			for (Range range : fSelectionLayer.getSelectedRowPositions()) {
				for (int i = range.start; i < range.end; i++) {
					positions.add(Integer.valueOf(i));
				}
			}
			java.util.Collections.sort(positions);
			for (Integer position : positions) {
				int index = fSelectionLayer.getRowIndexByPosition(position.intValue());
				if (index >= 0 && index < fRowDataProvider.getRowCount()) {
					rows.add(fRowDataProvider.getRowObject(index));
				}
			}
		}
		return new StructuredSelection(rows);
	}

	/**
	 * Selects the key cells of the given rows.
	 */
	public void setSelection(ISelection selection) {
		fSelectionLayer.clear();
		if (selection instanceof IStructuredSelection) {
			for (Object element : ((IStructuredSelection) selection).toList()) {
				int index = fRowDataProvider.indexOfRowObject((ResourceRow) element);
				if (index >= 0) {
					fSelectionLayer.selectCell(0, fSelectionLayer.getRowPositionByIndex(index), false, true);
				}
			}
		}
	}

	private void fireSelectionChanged() {
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		for (ISelectionChangedListener listener : fSelectionListeners) {
			listener.selectionChanged(event);
		}
	}

	// ---- model listener ----

	/**
	 * Runs the task on the UI thread, now if this is the UI thread, else later; never after the
	 * table is disposed.
	 */
	private void runInUI(final Runnable task) {
		if (isDisposed()) {
			return;
		}
		Runnable guarded = new Runnable() {
			public void run() {
				if (!isDisposed()) {
					task.run();
				}
			}
		};
		if (Display.getCurrent() != null) {
			guarded.run();
		} else {
			fNatTable.getDisplay().asyncExec(guarded);
		}
	}

	/**
	 * A new row goes right below the first selected row (at the top without selection) and is
	 * selected.
	 */
	public void rowAdded(String key, final ResourceRow row) {
		runInUI(new Runnable() {
			public void run() {
				if (fRowDataProvider.indexOfRowObject(row) < 0) {
					List<?> selected = ((IStructuredSelection) getSelection()).toList();
					int index = selected.isEmpty() ? 0
							: fRowDataProvider.indexOfRowObject((ResourceRow) selected.get(0)) + 1;
					fRowDataProvider.insertRow(index, row);
					fBodyDataLayer.fireLayerEvent(new RowInsertEvent(fBodyDataLayer, index));
				}
				selectRow(row.getKey());
			}
		});
	}

	public void rowRemoved(String key, final ResourceRow row) {
		runInUI(new Runnable() {
			public void run() {
				int index = fRowDataProvider.indexOfRowObject(row);
				if (index >= 0) {
					fRowDataProvider.removeRow(row);
					fBodyDataLayer.fireLayerEvent(new RowDeleteEvent(fBodyDataLayer, index));
				}
			}
		});
	}

	public void rowKeyChanged(String oldKey, String newKey, final ResourceRow row) {
		rowChanged(row);
	}

	public void rowValueChanged(ResourceRow row, String columnName, String newValue) {
		rowChanged(row);
	}

	/**
	 * Repaints; a row changed by undo or redo is also selected, so the change can be seen.
	 */
	private void rowChanged(final ResourceRow row) {
		runInUI(new Runnable() {
			public void run() {
				if (fIsOperationRunning) {
					selectRow(row.getKey());
				}
				fNatTable.redraw();
			}
		});
	}

	public void columnAdded(String columnName) {
		// the column is added by addColumn, called by the update job
	}

	public void columnRemoved(String columnName) {
		// the column is removed by removeColumn, called by the update job
	}

	// ---- operation history ----

	/**
	 * Operations of this model make the editor dirty and start a problems check; an open cell
	 * editor is cancelled before undo or redo.
	 */
	public void historyNotification(OperationHistoryEvent event) {
		if (!event.getOperation().hasContext(fModel.getUndoContext())) {
			return;
		}
		switch (event.getEventType()) {
		case OperationHistoryEvent.ABOUT_TO_UNDO:
		case OperationHistoryEvent.ABOUT_TO_REDO:
			cancelEditing();
			fIsOperationRunning = true;
			break;
		case OperationHistoryEvent.DONE:
		case OperationHistoryEvent.UNDONE:
		case OperationHistoryEvent.REDONE:
			fIsOperationRunning = false;
			setDirty(true);
			new ProblemsCheckingJob(this).schedule();
			break;
		case OperationHistoryEvent.OPERATION_NOT_OK:
			fIsOperationRunning = false;
			break;
		default:
			break;
		}
	}

	// ---- workspace changes ----

	/**
	 * Files of the bundle changed, added or removed on disk are handed to an
	 * {@link UpdateEditorJob}; changed problem markers are shown.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		IFile selected = fModel.getSelectedStorage().getAdapter(IFile.class);
		IResourceDelta delta = event.getDelta();
		if (selected == null || delta == null) {
			return;
		}
		IResourceDelta folderDelta = delta.findMember(selected.getParent().getFullPath());
		if (folderDelta == null) {
			return;
		}
		boolean markersChanged = false;
		for (IResourceDelta child : folderDelta.getAffectedChildren()) {
			if (child.getResource().getType() != IResource.FILE) {
				continue;
			}
			ResourceFile file = findResourceFile(child.getResource());
			if (file != null && (child.getFlags() & IResourceDelta.MARKERS) != 0) {
				markersChanged = true;
			}
			boolean update = false;
			switch (child.getKind()) {
			case IResourceDelta.ADDED:
				if (file == null) {
					file = ResourceBundleManager.checkAndGetMatchingFile(fModel.getName(), (IFile) child.getResource());
					update = file != null;
				}
				break;
			case IResourceDelta.REMOVED:
				update = file != null;
				break;
			case IResourceDelta.CHANGED:
				update = file != null && !fSaving
						&& (child.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0;
				break;
			}
			if (update) {
				new UpdateEditorJob(this, child, file).schedule();
			}
		}
		if (markersChanged) {
			runInUI(new Runnable() {
				public void run() {
					updateMarkedRows();
					fNatTable.redraw();
				}
			});
		}
	}

	private ResourceFile findResourceFile(IResource resource) {
		for (int i = 0; i < fModel.getResourceFileCount(); i++) {
			ResourceFile file = fModel.getResourceFile(i);
			if (resource.equals(file.getFileStorage().getAdapter(IResource.class))) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Reads the bundle markers of the model's files into the row key map.
	 */
	private void updateMarkedRows() {
		Map<String, List<IMarker>> markedRows = new HashMap<String, List<IMarker>>();
		try {
			for (IMarker marker : JIntoBundleMarker.findMarkersForModel(fModel)) {
				for (String row : JIntoBundleMarker.getRows(marker)) {
					List<IMarker> markers = markedRows.get(row);
					if (markers == null) {
						markers = new LinkedList<IMarker>();
						markedRows.put(row, markers);
					}
					markers.add(marker);
				}
			}
		} catch (CoreException e) {
			JIntoUI.getDefault().getLog().log(e.getStatus());
		}
		fMarkedRows = markedRows;
	}
}
