/*
 * Makes a clickable text region that opens the resource bundle's currently selected storage in an
 * editor and then selects the row of one key. open() asks the model for its selected storage and
 * opens it as a workspace file through the IDE. If the new editor is a ResourceEditor, it posts a
 * row selection for the key to the UI thread. A missing storage, a failed editor start or an
 * unknown key is reported through showErrorInStatusLine, which beeps and writes an error to an
 * editor's status line.
 */
package de.alvivik.jinto.ui.editor.hyperlink;

import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IEditorStatusLine;

public class JIntoHyperlink implements IHyperlink {

	private IRegion fRegion;
	private ResourceBundleModel fResourceBundleModel;
	String fKeyName;

	/**
	 * Editor the link was found in. Its display is used for every status-line post, and its status
	 * line gets the no-storage and open-failure messages.
	 */
	private IEditorPart fEditor;

	/**
	 * Asserts that all four arguments are non-null, so the other methods can use the fields
	 * without checks.
	 */
	public JIntoHyperlink(IRegion region, String keyName,
			ResourceBundleModel model, IEditorPart editor) {
		Assert.isNotNull(region);
		Assert.isNotNull(keyName);
		Assert.isNotNull(model);
		Assert.isNotNull(editor);
		this.fRegion = region;
		this.fKeyName = keyName;
		this.fResourceBundleModel = model;
		this.fEditor = editor;
	}

	public IRegion getHyperlinkRegion() {
		return fRegion;
	}

	public void open() {

		IStorage storage = fResourceBundleModel.getSelectedStorage();
		if (storage == null) {
			showErrorInStatusLine(fEditor, Messages
					.getString("editor.hyperlink.fileNotFound"));
			return;
		}
		IEditorPart newEditor = null;
		try {
			// Only storages that adapt to a workspace IFile are opened. For any other storage,
			// newEditor stays null and open() ends without a message.
			if (storage.getAdapter(IFile.class) != null) {
				IWorkbench wb = PlatformUI.getWorkbench();
				IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
				IWorkbenchPage page = win.getActivePage();
				newEditor = IDE.openEditor(page, storage.getAdapter(IFile.class), true);
			}

		} catch (PartInitException e) {
			handleOpenPropertiesFileFailed(storage);
			return;
		}

		if (newEditor instanceof ResourceEditor) {

			final IEditorPart finalEditor = newEditor;
			// The row selection is posted with asyncExec rather than run at once, so it executes
			// in a later turn of the UI event loop, after open() has returned.
			fEditor.getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!((ResourceEditor) finalEditor)
							.selectRow(fKeyName)) {
						showErrorInStatusLine(finalEditor, Messages.getString(
								"editor.hyperlink.keyNotFound", fKeyName));
					}
				}

			});

		}
	}

	void showErrorInStatusLine(IEditorPart part, final String message) {
		// The display always comes from fEditor, even when the message targets another part. The
		// beep happens even if the part has no status line, and the first setMessage argument,
		// true, marks the text as an error.
		final Display d = fEditor.getSite().getShell().getDisplay();
		d.beep();
		final IEditorStatusLine statusLine = part
				.getAdapter(IEditorStatusLine.class);
		if (statusLine != null) {
			d.asyncExec(new Runnable() {
				public void run() {
					statusLine.setMessage(true, message, null);
				}
			});
		}
	}

	private void handleOpenPropertiesFileFailed(IStorage storage) {

		showErrorInStatusLine(fEditor, Messages.getString(
				"editor.hyperlink.errorOpenEditor", storage.getFullPath()
						.toOSString()));
	}

	public String getTypeLabel() {
		return Messages.getString("editor.hyperlink.type");
	}

	public String getHyperlinkText() {
		return Messages.getString("editor.hyperlink.text", fKeyName,
				fResourceBundleModel.getFullyQualifiedName(false));
	}

}
