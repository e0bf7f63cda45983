package de.alvivik.jinto.ui.editor.table;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jface.viewers.FocusCellHighlighter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * Custom implementation to support focus cell even if the user is not
 * interacting with the viewer but triggers real changes on the model.
 */
public class ResourceViewerFocusCellManager extends TableViewerFocusCellManager
		implements ISelectionChangedListener {

	private ResourceViewer fViewer;

	public ResourceViewerFocusCellManager(ResourceViewer viewer,
			FocusCellHighlighter focusCellHighlighter) {
		super(viewer, focusCellHighlighter);
		fViewer = viewer;
		// Listens to its own viewer so that selection changes made in code also move the focus
		// cell.
		fViewer.addSelectionChangedListener(this);
	}

	/**
	 * Internal reflection call to initialize the focus cell manager.
	 */
	protected void initialize() {
		// init is looked up by name and made accessible because it cannot be called directly from
		// here. Every reflection failure is rethrown as IllegalAccessError.
		try {
			// call init of this class
			Method method = findMethod("init");
			// Without an init method in the hierarchy, nothing is initialised.
			if (method != null) {
				method.setAccessible(true);
				method.invoke(this);
			}
		} catch (SecurityException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	/**
	 * Sets the current focus cell manually.
	 * 
	 * @param viewerCell
	 *            Current focus cell
	 */
	public void setViewerFocusCell(ViewerCell viewerCell) {
		if (viewerCell != null) {
			// The listener is detached while selecting so that selectionChanged does not run again
			// for this change.
			fViewer.removeSelectionChangedListener(this);
			// set selection from focus
			fViewer.setSelection(new StructuredSelection(viewerCell.getElement()),
					true);
			fViewer.addSelectionChangedListener(this);
			// update the focus
			try {
				// setFocusCell is called reflectively like init. If it is not found, the selection
				// has moved but the focus cell stays unchanged.
				Method method = findMethod("setFocusCell", ViewerCell.class);
				if (method != null) {
					method.setAccessible(true);
					method.invoke(this, viewerCell);
				}
			} catch (SecurityException e) {
				throw new IllegalAccessError(e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IllegalAccessError(e.getMessage());
			} catch (IllegalAccessException e) {
				throw new IllegalAccessError(e.getMessage());
			} catch (InvocationTargetException e) {
				throw new IllegalAccessError(e.getMessage());
			}
		}
	}

	/**
	 * Finds the declared method with the given name in the runtime class of
	 * this object and its parent classes.
	 * 
	 * @param name
	 *            Method name
	 * @param parameterTypes
	 *            Parameter types
	 * @return The found method or {@code null} if the method could not be
	 *         found.
	 */
	private Method findMethod(String name, Class<?>... parameterTypes) {
		Method foundMethod = null;
		Class clazz = getClass();
		// Walks up from the runtime class, and the first class declaring a matching signature
		// wins. Not-found and security errors just move on to the parent.
		while (clazz != null) {
			try {
				Method method = clazz.getDeclaredMethod(name, parameterTypes);
				foundMethod = method;
				break;
			} catch (SecurityException e) {
				// ignore this exception
			} catch (NoSuchMethodException e) {
				// ignore this exception
			}
			// get parent class
			clazz = clazz.getSuperclass();
		}
		return foundMethod;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// make sure we always have the right focus cell after a selection
		// change
		// that can also occur from somewhere else than the viewer
		
		ISelection selection = event.getSelection();
		if (!selection.isEmpty() && (selection instanceof IStructuredSelection)) {
			IStructuredSelection structuredSelection = (IStructuredSelection)selection;
			Object newSelected = structuredSelection.getFirstElement();
			ViewerCell focusCell = getFocusCell();
			// Only a first selected element that differs from the focus row moves the focus. The
			// current column is kept, or column 0 is used when there was no focus cell.
			if (newSelected != null && !newSelected.equals((focusCell == null)?null:focusCell.getElement())) {
				// we have a new row
				// get the current focus cell column - select the first one if we don't have one
				Widget foundItem = fViewer.doFindItem(newSelected);
				if (foundItem != null) {
					ViewerRow selectedElemViewRow = fViewer.getViewerRowFromItem(foundItem);
					if (selectedElemViewRow != null) {
						int colIndex = -1;
						if (focusCell != null) {
							colIndex = focusCell.getColumnIndex();
						} else if (selectedElemViewRow.getColumnCount() > 0){
							colIndex = 0;
						}
						// -1 means the row has no column to focus, so the focus is left alone.
						if (colIndex != -1) {
							setViewerFocusCell(selectedElemViewRow.getCell(colIndex));
						}
					}
				}
					
			}
		}
	}

	/**
	 * @return The first cell of the first row of the table.
	 */
	public ViewerCell getFirstViewerCell() {
		ViewerCell firstCell = null;
		Table table = fViewer.getTable();
		// Stays null for an empty table.
		if (table.getItemCount() > 0) {
			ViewerRow row = fViewer.getViewerRowFromItem(table.getItem(0));
			firstCell = row.getCell(0);
		}
		return firstCell;
	}

	/**
	 * @return The last cell of the last row of the table.
	 */
	public ViewerCell getLastViewerCell() {
		ViewerCell lastCell = null;
		Table table = fViewer.getTable();
		int itemCount = table.getItemCount();
		if (itemCount > 0) {
			ViewerRow row = fViewer.getViewerRowFromItem(table.getItem(itemCount - 1));
			// Uses the last column of the last row, and stays null for an empty table.
			lastCell = row.getCell(row.getColumnCount() - 1);
		}
		return lastCell;
	}
}
