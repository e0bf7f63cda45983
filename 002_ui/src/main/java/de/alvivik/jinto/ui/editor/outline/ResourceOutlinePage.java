/*
 * Shows the row keys of a ResourceEditor's bundle model as a tree of OutlineNodes and keeps it in
 * step with the model. createControl builds the first tree and registers the page as a model
 * listener, which dispose removes again. Key additions, removals and renames call refresh, which
 * posts at most one whole-tree rebuild on the UI thread at a time. Selecting a node that carries a
 * key makes the editor select that row.
 */
package de.alvivik.jinto.ui.editor.outline;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.model.IResourceBundleListener;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.editor.ResourceEditor;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * The outline of a ResourceEditor: the keys of its bundle as a tree split at the outline separator
 * of the preferences. Selecting a key selects its row in the editor.
 */
public class ResourceOutlinePage extends ContentOutlinePage implements IResourceBundleListener {

	private final ResourceEditor fEditor;

	/** Set while a rebuild is posted, so a burst of row events rebuilds the tree once. */
	private boolean fRefreshPending;

	public ResourceOutlinePage(ResourceEditor editor) {
		fEditor = editor;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		TreeViewer viewer = getTreeViewer();
		viewer.setContentProvider(new ITreeContentProvider() {
			// The root node is only the viewer input; its children form the top level, so the root
			// itself is never shown.
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			public Object[] getChildren(Object element) {
				return ((OutlineNode) element).getChildren().toArray();
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return !((OutlineNode) element).getChildren().isEmpty();
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((OutlineNode) element).getName();
			}

			@Override
			public Image getImage(Object element) {
				// Nodes carrying a bundle key get the key icon, grouping-only nodes the keyless
				// one.
				return JIntoUI.getImage(((OutlineNode) element).getKey() != null ? JIntoUI.ICON_KEY : JIntoUI.ICON_KEYLESS);
			}
		});
		viewer.setInput(createTree());
		// Registered after the first input is set; from here on every key change triggers refresh.
		fEditor.getResourceDataModel().addListener(this);
	}

	@Override
	public void setActionBars(IActionBars actionBars) {
		super.setActionBars(actionBars);
		actionBars.getToolBarManager().add(new CollapseAllAction(getTreeViewer()));
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		super.selectionChanged(event);
		OutlineNode node = (OutlineNode) ((IStructuredSelection) event.getSelection()).getFirstElement();
		// An empty selection yields null, and grouping nodes have no row, so both are ignored.
		if (node != null && node.getKey() != null) {
			fEditor.selectRow(node.getKey());
		}
	}

	private OutlineNode createTree() {
		// The separator preference is stored as an int and cast to a char; with '.', keys a.b and
		// a.c give a grouping node a with children b and c.
		char separator = (char) JIntoCore.getPreferences().getInt(IPreferenceConstants.OUTLINE_SEPARATOR.key(),
				IPreferenceConstants.OUTLINE_SEPARATOR.defaultValue());
		OutlineNode root = new OutlineNode(""); //$NON-NLS-1$
		ResourceBundleModel model = fEditor.getResourceDataModel();
		for (Iterator<String> keys = model.getRowKeys(); keys.hasNext();) {
			root.add(keys.next(), separator);
		}
		return root;
	}

	/**
	 * Builds the tree again on the UI thread, for model events from any thread and the editor's refresh.
	 */
	public synchronized void refresh() {
		final TreeViewer viewer = getTreeViewer();
		// Before createControl the viewer is null; while a rebuild is posted, further calls add
		// nothing.
		if (viewer != null && !viewer.getControl().isDisposed() && !fRefreshPending) {
			fRefreshPending = true;
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					synchronized (ResourceOutlinePage.this) {
						// The flag is cleared before rebuilding, so events arriving during the
						// rebuild post a new one.
						fRefreshPending = false;
					}
					// The control may be disposed between posting and running.
					if (!viewer.getControl().isDisposed()) {
						viewer.setInput(createTree());
					}
				}
			});
		}
	}

	@Override
	public void dispose() {
		fEditor.getResourceDataModel().removeListener(this);
		super.dispose();
	}

	public void rowAdded(String key, ResourceRow row) {
		refresh();
	}

	public void rowRemoved(String key, ResourceRow row) {
		refresh();
	}

	public void rowKeyChanged(String oldKey, String newKey, ResourceRow row) {
		refresh();
	}

	/**
	 * Values and columns do not appear in the outline, so these events need no rebuild.
	 */
	public void rowValueChanged(ResourceRow row, String columnName, String newValue) {
	}

	public void columnAdded(String columnName) {
	}

	public void columnRemoved(String columnName) {
	}
}
