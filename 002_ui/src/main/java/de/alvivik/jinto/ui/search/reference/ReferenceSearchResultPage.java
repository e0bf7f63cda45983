package de.alvivik.jinto.ui.search.reference;

import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Search result page for the references of a key: one row per Java element (method, field,
 * type...) calling an accessor with the key, with its number of calls.
 * 
 * @see ReferenceSearchRequestorAndResult
 */
public class ReferenceSearchResultPage extends AbstractTextSearchViewPage
{
	/**
	 * Constructs the search result page for the references of a key.
	 */
	public ReferenceSearchResultPage()
	{
		super(AbstractTextSearchViewPage.FLAG_LAYOUT_FLAT);
	}

	protected void configureTableViewer(TableViewer viewer)
	{
		/* The elements of the search result are the java elements holding the calls */
		viewer.setContentProvider((IStructuredContentProvider) input -> ((AbstractTextSearchResult) input).getElements());
		viewer.setLabelProvider(new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT
				| JavaElementLabelProvider.SHOW_POST_QUALIFIED)
		{
			public String getText(Object element)
			{
				return Messages.getString("search.reference.elementLabel", super.getText(element),
						String.valueOf(getDisplayedMatchCount(element)));
			}
		});
		viewer.setComparator(new ViewerComparator());
	}

	protected void configureTreeViewer(TreeViewer viewer)
	{
		/* Do nothing, only the flat layout is used. */
	}

	protected void clear()
	{
		getViewer().refresh();
	}

	protected void elementsChanged(Object[] objects)
	{
		getViewer().refresh();
	}

	/**
	 * Opens the java element in its editor and selects the call.
	 */
	protected void showMatch(Match match, int currentOffset, int currentLength, boolean activate)
	{
		try
		{
			IEditorPart editor = JavaUI.openInEditor((IJavaElement) match.getElement(), activate, false);

			if (editor instanceof ITextEditor)
			{
				((ITextEditor) editor).selectAndReveal(currentOffset, currentLength);
			}
		}
		catch (CoreException e)
		{
			IStatus status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR, e.getMessage(), e);
			JIntoUI.getDefault().getLog().log(status);
		}
	}
}
