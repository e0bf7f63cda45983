package de.alvivik.jinto.ui.editor.outline;

import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * executes collapseAll on the TreeViewer for OutlineNodes
 */
public class CollapseAllAction extends Action {
  
  /**
   * the TreeViewer for the OutlineNodes
   */
  private TreeViewer fTreeViewer;
  
  /**
   * @param treeViewer the TreeViewer for the OutlineNodes
   */
  public CollapseAllAction(TreeViewer treeViewer) {
    super();
    // Label, tooltip and icon are looked up by key rather than fixed here.
    setText(Messages.getString("editor.outline.collapseAll.text")); //$NON-NLS-1$
    setToolTipText(Messages.getString("editor.outline.collapseAll.tooltip")); //$NON-NLS-1$
    setImageDescriptor(JIntoUI.getDescriptor("collapseAll")); //$NON-NLS-1$
    fTreeViewer = treeViewer;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.action.Action#run()
   */
  @Override
  public void run() {
    // Collapses every node of the viewer given at construction; a null viewer fails here, not in
    // the constructor.
    fTreeViewer.collapseAll();
  }
}
