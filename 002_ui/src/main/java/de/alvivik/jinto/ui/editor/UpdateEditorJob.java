/*
 * Applies one workspace change to a single resource file to an open resource editor's bundle
 * model, as an Eclipse background job. run picks a branch from the delta kind. An added file
 * becomes a new column. A removed file drops its column or closes the editor. A changed file is
 * reloaded and merged into the rows. Model edits run on the job thread, table and editor updates
 * are posted to the display thread, and each run then schedules a problems check.
 */
package de.alvivik.jinto.ui.editor;

import de.alvivik.jinto.core.Util;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceFile;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class UpdateEditorJob extends Job {

	ResourceEditor resourceEditor;

	private IResourceDelta resourceDelta;

	ResourceFile resourceFile;

	public UpdateEditorJob(ResourceEditor resourceEditor,
			IResourceDelta resourceDelta, ResourceFile resourceFile) {
		super(Messages.getString("editor.update.title"));
		this.resourceEditor = resourceEditor;
		this.resourceDelta = resourceDelta;
		this.resourceFile = resourceFile;
		// The rule is built from the editor, so how this job is ordered against other jobs for the
		// same editor follows from SuccessiveSchedulingRule's conflict check.
		setRule(new SuccessiveSchedulingRule(resourceEditor));
	}

	protected IStatus run(IProgressMonitor monitor) {
		ResourceBundleModel model = resourceEditor.getResourceDataModel();
		// Any other delta kind leaves the model untouched, but the problems check below is still
		// scheduled.
		switch (resourceDelta.getKind()) {
		case IResourceDelta.ADDED:
			deltaAdded(model);
			break;
		case IResourceDelta.REMOVED:
			deltaRemoved(model);
			break;
		case IResourceDelta.CHANGED:
			deltaChanged(model);
			break;
		}

		new ProblemsCheckingJob(resourceEditor).schedule();

		return Status.OK_STATUS;
	}

	private void deltaChanged(ResourceBundleModel model) {
		Properties props = null;
		try {
			props = resourceFile.loadProperties();
		} catch (IOException e) {
			Status status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR, "IOException occurs", e.fillInStackTrace());
			JIntoUI.getDefault().getLog().log(status);
		} catch (CoreException e) {
			Status status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR, "IOException occurs",  e.fillInStackTrace());
			JIntoUI.getDefault().getLog().log(status);
		}
		// If loading failed, the error has already been logged and the model keeps its previous
		// values.
		if (props != null)
			refreshModelAndEditor(model, props);
	}

	private void refreshModelAndEditor(ResourceBundleModel model,
			Properties props) {
		String columnId = this.resourceFile.getResourceKey();
		List rowsToRemove = new LinkedList();
		for (Iterator verticalTrav = model.getRowKeys(); verticalTrav
				.hasNext();) {
			String rowId = (String) verticalTrav.next();
			ResourceRow row = model.getRow(rowId);
			// Removing each matched key leaves props holding only keys that no existing row has;
			// the loop further down turns those into new rows.
			String newValue = (String) props.remove(rowId);
			if (newValue == null) {
				boolean isDelete = true;
				// A row missing from the reloaded file is dropped only when every other file's
				// cell is null or empty. For example, with files de and en, reloading en without
				// key "a" while de still has "a" only blanks the en cell. The loop stops at the
				// first non-empty cell.
				for (int horizontalTrav = 0; horizontalTrav < model
						.getResourceFileCount() && isDelete == true; horizontalTrav++) {
					Entry mapEntry = model
							.getResourceFileMapEntry(horizontalTrav);
					String cellKey = ((ResourceFile) mapEntry.getValue()).getResourceKey();
					String cellValue = row.getColumnValue(cellKey);

					// This file's own cell still holds the old value, so it is not counted.
					if (!cellKey.equals(columnId) && ((cellValue != null) && !cellValue.equals("")))
						isDelete = false;
				}
				if (isDelete) {
					rowsToRemove.add(rowId);
				} else {
					row.setColumnValue(columnId, "", false);
				}
			} else {
				row.setColumnValue(columnId, Util.escapeForLabel(newValue),
						false);
			}
		}
		// Rows are removed after the traversal so the model's row key iterator is not changed
		// while it is in use.
		for (int i = 0; i < rowsToRemove.size(); ++i) {
			model.removeRow((String) rowsToRemove.get(i), false);
		}

		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			String newRowId = (String) e.nextElement();
			String newRowValue = props.getProperty(newRowId);
			// The raw key is read from props first and escaped only afterwards, because props is
			// keyed by unescaped names.
			newRowId = Util.escapeForLabel(newRowId);
			ResourceRow row = new ResourceRow(newRowId, model);
			row.setColumnValue(columnId, Util.escapeForLabel(((newRowValue == null) ? ""
					: newRowValue)), false);
			model.addRow(newRowId, row, false);
		}
		// Model changes above pass false, and the table is refreshed once here; asyncExec returns
		// without waiting for the refresh.
		if (!resourceEditor.isDisposed())
			resourceEditor.getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					resourceEditor.clearOperationHistory();
					resourceEditor.refreshTable();
				}
			});
	}

	private void deltaAdded(final ResourceBundleModel model) {
		try {
			model.addResourceFile(resourceFile);
			if (!resourceEditor.isDisposed())
				resourceEditor.getSite().getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						resourceEditor.addColumn(resourceFile.getResourceKey());
					}
				});
		} catch (IOException e) {
			Status status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR, "IOException occurs",  e.fillInStackTrace());
			JIntoUI.getDefault().getLog().log(status);
		} catch (CoreException e) {
			Status status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR, "CoreException occurs",  e.fillInStackTrace());
			JIntoUI.getDefault().getLog().log(status);
		}
	}

	private void deltaRemoved(final ResourceBundleModel model) {
		// When the removed file is the last one, or is the storage currently selected in the
		// model, the whole editor is closed rather than losing one column.
		if ((model.getResourceFileCount() == 1)
				|| model.getSelectedStorage().equals(resourceFile.getFileStorage())) {
			resourceEditor.getSite().getShell().getDisplay()
					.syncExec(new Runnable() {
						public void run() {
							resourceEditor.getSite().getPage().closeEditor(
									resourceEditor, false);
						}
					});
		} else {
			// The column is taken out of the model first, then syncExec blocks this job until the
			// table column is removed too.
			model.removeResourceFile(resourceFile);
			if (!resourceEditor.isDisposed())
				resourceEditor.getSite().getShell().getDisplay().syncExec(
						new Runnable() {
							public void run() {
								resourceEditor
										.removeColumn(resourceFile
												.getResourceKey());
							}
						});
		}
	}
}
