package de.alvivik.jinto.ui.search.general;

import de.alvivik.jinto.core.JIntoBundleMarker;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.search.SearchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Search result page for JInto general search.
 * 
 * @see AbstractTextSearchViewPage
 */
public class GeneralSearchResultPage extends AbstractTextSearchViewPage
{
	/**
	 * Category for general search.
	 */
	private class GeneralCategory
	{
		/** Category name */
		private String fCategoryName;

		/** Category image */
		private Image fCategoryImage;

		/** Children (elements with key-problems from this category) */
		private List<GeneralMatchAdditional> fChildren;

		/** Category id */
		private int fCategoryID;

		/** Number of matches in this category. */
		private int fMatchesCount;

		/**
		 * Creates a category instance with the name, the image and the category id.
		 * 
		 * @param categoryName
		 *            The name of the category to set.
		 * @param categoryImage
		 *            The image of the category to set.
		 * @param categoryID
		 *            The id of the category to set.
		 */
		public GeneralCategory(String categoryName, Image categoryImage, int categoryID)
		{
			// The match count starts at zero and grows only through addChild, so the label
			// reflects the children added so far.
			fCategoryName = categoryName;
			fCategoryImage = categoryImage;
			fCategoryID = categoryID;
			fChildren = new LinkedList<GeneralMatchAdditional>();
			fMatchesCount = 0;
		}

		/**
		 * Returns the name of the category.
		 * 
		 * @return the name of category
		 */
		public String getCategoryName()
		{
			// The label combines the category name with the current match count, so it is only
			// complete after getElements has added every match.
			return Messages.getString("search.general.categoryLabel", fCategoryName, String.valueOf(fMatchesCount));
		}

		/**
		 * Returns the image of the category.
		 * 
		 * @return the image of category
		 */
		public Image getCategoryImage()
		{
			return fCategoryImage;
		}

		/**
		 * Returns the id of the category.
		 * 
		 * @return the id of category
		 */
		public int getCategoryID()
		{
			return fCategoryID;
		}

		/**
		 * Adds a child (element with search-result) to this category.
		 * 
		 * @param child
		 *            The instance of the element with search result to add.
		 */
		public void addChild(GeneralMatchAdditional child)
		{
			fChildren.add(child);
			/* Increases the match count. */
			fMatchesCount += getDisplayedMatchCount(child);
		}

		/**
		 * Returns a list of children (additional element with search-result) of this category.
		 * 
		 * @return the list of children (additional element with search-result) of this category
		 */
		public GeneralMatchAdditional[] getChildren()
		{
			GeneralMatchAdditional[] children = new GeneralMatchAdditional[fChildren.size()];
			fChildren.toArray(children);
			return children;
		}

		/**
		 * Checks element if it belongs to this category.
		 * 
		 * @param child
		 *            Element to check.
		 * @return <code>true</code> if element belongs to this category, otherwise <code>false</code>
		 */
		public boolean contains(GeneralMatchAdditional child)
		{
			// Membership depends on the category id alone, so every match with the same id lands
			// in one category.
			if (child.getCategoryID() == fCategoryID)
			{
				return true;
			}

			return false;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object)
		{
			if (object instanceof GeneralCategory)
			{
				if (getCategoryID() == ((GeneralCategory) object).getCategoryID())
				{
					return true;
				}

				return false;
			}
			else
			{
				// Categories with the same id are equal regardless of their name or image.
				return super.equals(object);
			}
		}
	}

	/**
	 * Content provider for the general search result view.
	 */
	private class GeneralContentProvider implements ITreeContentProvider
	{
		/** Viewer to which this content-provider is connected to. */
		private Viewer fViewer;

		/**
		 * Constructs a new {@link GeneralContentProvider} object.
		 */
		GeneralContentProvider()
		{
			// Nothing to do.
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
		 */
		public Object[] getChildren(Object element)
		{
			if (element instanceof GeneralCategory)
			{
				GeneralCategory category = (GeneralCategory) element;

				// Category 2 holds unused keys whose objects are Strings, so its children are
				// returned flat. All other categories rebuild a tree starting from the Java model
				// root.
				if (category.getCategoryID() == GeneralMatchAdditional.UNUSED_KEYS_CATEGORY)
				{
					/* Get all children which are String objects (to show them). */
					return category.getChildren();
				}
				else
				{
					/* Else check if there are children. */
					GeneralMatchAdditional[] children = category.getChildren();

					// Every non-2 category is expected to hold IJavaElement objects, because the
					// first child is cast to one. An empty category falls through to the empty
					// array below.
					if (children.length > 0)
					{
						/*
						 * Call this method for the initial way to show them as a tree.
						 */
						return getConvertedChildren(category.getCategoryID(),
								((IJavaElement) children[0].getObject()).getJavaModel());
					}
				}
			}
			else if (element instanceof GeneralMatchAdditional)
			{
				GeneralMatchAdditional generalMatch = (GeneralMatchAdditional) element;

				// Unused-key Strings are not Java elements, so they stay leaves.
				if (generalMatch.getObject() instanceof IJavaElement)
				{
					/* Ask for the children of this java element and return them. */
					Object[] children = getConvertedChildren(generalMatch.getCategoryID(),
							(IJavaElement) generalMatch.getObject());

					// Each freshly wrapped child is swapped for the equal instance held by the
					// search result, so the viewer works with the objects the result's matches
					// belong to. This relies on fViewer having been set by inputChanged first.
					for (int m = 0; m < children.length; m++)
					{
						/* Compare the children against the elements of the search result */
						Object[] matches = ((AbstractTextSearchResult) fViewer.getInput()).getElements();

						for (int i = 0; i < matches.length; i++)
						{
							if (children[m].equals(matches[i]))
							{
								/* Change the array-object of the children thru the reference from found matches */
								children[m] = matches[i];

								/* Break loop */
								break;
							}
						}
					}

					return children;
				}
			}

			return new Object[0];
		}

		/**
		 * Returns an array of children by the given category id and java-element.
		 * 
		 * @param categoryID
		 *            The id of the category.
		 * @param javaElement
		 *            The java-element to set to children list.
		 * @return An array of children by the given category id and java-element
		 */
		private Object[] getConvertedChildren(int categoryID, IJavaElement javaElement)
		{
			// Every element of the search result is assumed to be a GeneralMatchAdditional. Only
			// those of the requested category are passed on as the elements to keep.
			Object[] elements = ((AbstractTextSearchResult) fViewer.getInput()).getElements();
			List<IJavaElement> children = new LinkedList<IJavaElement>();

			for (int i = 0; i < elements.length; i++)
			{
				if (((GeneralMatchAdditional) elements[i]).getCategoryID() == categoryID)
				{
					/* Add all elements with the same categories to this new list for new search. */
					children.add((IJavaElement) ((GeneralMatchAdditional) elements[i]).getObject());
				}
			}

			IJavaElement[] javaElements = new IJavaElement[children.size()];
			children.toArray(javaElements);
			return convert(SearchUtil.getChildrenWithSkippingCompilationUnitsAndNotNeededElements(javaElement,
					javaElements), categoryID);
		}

		/**
		 * Wraps the given java-elements into match objects of the given category.
		 * 
		 * @param javaElements
		 *            The java-elements to wrap.
		 * @param categoryID
		 *            The id of the category.
		 * @return An array of match objects for the given java-elements
		 */
		private Object[] convert(IJavaElement[] javaElements, int categoryID)
		{
			// Wrapping keeps the category id on every tree node, so later getChildren calls on
			// these nodes stay within the same category.
			Object[] result = new Object[javaElements.length];

			for (int index = 0; index < javaElements.length; index++)
			{
				result[index] = new GeneralMatchAdditional(categoryID, javaElements[index]);
			}

			return result;
		}

		public Object getParent(Object element)
		{
			/* Not needed */
			return null;
		}

		/**
		 * This builds the full child array just to test for emptiness, so it costs as much as
		 * getChildren.
		 */
		public boolean hasChildren(Object element)
		{
			/* Check if there are elements */
			if (getChildren(element).length > 0)
			{
				return true;
			}

			return false;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		public Object[] getElements(Object element)
		{
			// Capacity 3 matches the three known category ids 0, 1 and 2. Categories are created
			// in the order their first match appears, and the sorter orders them afterwards.
			List<GeneralCategory> categories = new ArrayList<GeneralCategory>(3);
			/* Every child is a GeneralMatchAdditional instance. */
			Object[] matches = ((AbstractTextSearchResult) element).getElements();

			for (int i = 0; i < matches.length; i++)
			{
				boolean flagContain = false;
				GeneralMatchAdditional match = (GeneralMatchAdditional) matches[i];

				/* Check if the category is already in the list. */
				for (GeneralCategory category : categories)
				{
					/* If exists in the list, so add match to this category. */
					if (category.contains(match))
					{
						category.addChild(match);
						flagContain = true;

						/* Break the inner loop. */
						break;
					}
				}

				/*
				 * If the category doesn't exist, so add a new category with the match and the category id to
				 * the list.
				 */
				if (!flagContain)
				{
					String name = null;
					Image image = null;
					int categoryID = match.getCategoryID();

					// An id other than 0, 1 or 2 still gets a category, but with a null name and a
					// null image.
					switch (categoryID)
					{
						case GeneralMatchAdditional.UNDEFINED_KEYS_CATEGORY:
							name = Messages.getString("search.general.undefiniedKeyLabel");
							image = JIntoUI.getImage("search/undefiniedKeys");

							break;
						case GeneralMatchAdditional.INDETERMINABLE_KEYS_CATEGORY:
							name = Messages.getString("search.general.indeterminableKeyLabel");
							image = JIntoUI.getImage("search/indeterminableKeys");

							break;
						case GeneralMatchAdditional.UNUSED_KEYS_CATEGORY:
							name = Messages.getString("search.general.unusedKeyLabel");
							image = JIntoUI.getImage("search/unusedKeys");

							break;
					}

					/* Create and add new category */
					GeneralCategory newCategory = new GeneralCategory(name, image, categoryID);
					categories.add(newCategory);
					newCategory.addChild(match);
				}
			}

			return categories.toArray();
		}

		public void dispose()
		{
			// Nothing to do.
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
			// The viewer is kept so that getChildren can read the current search result through
			// its input.
			fViewer = viewer;
		}
	}

	/**
	 * Label provider for the general search result view.
	 */
	private class GeneralLabelProvider extends JavaElementLabelProvider
	{
		/**
		 * Constructs a new {@link GeneralLabelProvider} object.
		 */
		GeneralLabelProvider()
		{
			// Nothing to do.
		}

		@Override
		public Image getImage(Object element)
		{
			if (element instanceof GeneralCategory)
			{
				/* Returns the image of the category */
				return ((GeneralCategory) element).getCategoryImage();
			}
			else if (element instanceof GeneralMatchAdditional)
			{
				GeneralMatchAdditional generalMatch = (GeneralMatchAdditional) element;

				// Unused keys share one fixed icon because their object is a String with no Java
				// image.
				if (generalMatch.getCategoryID() == GeneralMatchAdditional.UNUSED_KEYS_CATEGORY)
				{
					/* Case where are unused keys (set as string object in the list) */
					return JIntoUI.getImage("search/unusedKey");
				}
				else
				{
					/* Case where is a resource (cu, jar ...) or an element from a resource */
					return super.getImage(generalMatch.getObject());
				}
			}

			return super.getImage(element);
		}

		@Override
		public String getText(Object element)
		{
			if (element instanceof GeneralCategory)
			{
				/* Returns the name of the category */
				return ((GeneralCategory) element).getCategoryName();
			}
			else if (element instanceof GeneralMatchAdditional)
			{
				GeneralMatchAdditional generalMatch = (GeneralMatchAdditional) element;

				if (generalMatch.getCategoryID() == GeneralMatchAdditional.UNUSED_KEYS_CATEGORY)
				{
					/* Spezial case where we have unused keys. Those are String objects */
					return (String) generalMatch.getObject();
				}
				else
				{
					/* Case where is a resource (cu, jar ...) or an element from a resource */
					return super.getText(generalMatch.getObject());
				}
			}

			return super.getText(element);
		}
	}

	/**
	 * Sorter for general search.
	 */
	private static class GeneralSorter extends ViewerSorter
	{
		/**
		 * Constructs the sorter of the general search.
		 */
		GeneralSorter()
		{
			// Nothing to do.
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2)
		{
			// Categories sort by ascending id: 0 undefined, 1 indeterminable, 2 unused. All other
			// elements fall back to the default label-based ordering.
			if (e1 instanceof GeneralCategory && e2 instanceof GeneralCategory)
			{
				int categoryID1 = ((GeneralCategory) e1).getCategoryID();
				int categoryID2 = ((GeneralCategory) e2).getCategoryID();

				if (categoryID1 > categoryID2)
				{
					return 1;
				}
				else if (categoryID1 < categoryID2)
				{
					return -1;
				}
				else
				{
					return 0;
				}
			}
			else
			{
				return super.compare(viewer, e1, e2);
			}
		}
	}

	/**
	 * Constructs the search result page for the general search.
	 */
	public GeneralSearchResultPage()
	{
		// Only the tree layout is requested, which is why configureTableViewer does nothing.
		super(AbstractTextSearchViewPage.FLAG_LAYOUT_TREE);
	}

	protected void clear()
	{
		getViewer().refresh();
	}

	protected void configureTableViewer(TableViewer viewer)
	{
		/* Do nothing. */
	}

	protected void configureTreeViewer(TreeViewer viewer)
	{
		viewer.setContentProvider(new GeneralContentProvider());
		viewer.setLabelProvider(new GeneralLabelProvider());
		viewer.setSorter(new GeneralSorter());
	}

	protected void elementsChanged(Object[] objects)
	{
		// The tree is rebuilt as a whole, because the content provider regroups everything from
		// the result.
		if (objects.length > 0)
		{
			getViewer().refresh();
		}
	}

	protected void showMatch(Match match, int currentOffset, int currentLength, boolean activate)
	{
		try
		{
			GeneralMatchAdditional generalMatch = (GeneralMatchAdditional) match.getElement();
			IFile file = null;

			// For unused keys the file to open is the referenced resource file. For all other
			// matches it is the resource of the Java element, and only plain files are opened.
			if (generalMatch.getCategoryID() == GeneralMatchAdditional.UNUSED_KEYS_CATEGORY)
			{
				file = generalMatch.getReferencedFile();
			}
			else
			{
				IResource resource = ((IJavaElement) generalMatch.getObject()).getResource();

				if (resource.getType() == IResource.FILE)
				{
					file = (IFile) resource;
				}
			}

			if (file != null)
			{
				IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage(), file, activate);

				// Text editors can select directly by the match offset and length. Any other
				// editor is positioned through a temporary marker.
				if (editor instanceof ITextEditor)
				{
					/* Java ressource */
					((ITextEditor) editor).selectAndReveal(match.getOffset(), match.getLength());
				}
				else if (editor != null && generalMatch.getReferencedFile() != null)
				{
					/*
					 * Properties ressource in generic editor, third party editor, disabled part or editor (So
					 * the unused key).
					 */
					showWithMarker(editor, generalMatch.getReferencedFile(), (String) generalMatch.getObject());
				}
			}
			else
			{
				// A new Throwable is passed along so the log entry carries the stack trace of this
				// call.
				IStatus status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR, "File for element("
						+ generalMatch + ") is null.", new Throwable());
				JIntoUI.getDefault().getLog().log(status);
			}
		}
		catch (PartInitException e)
		{
			IStatus status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR, e.getMessage(), e);
			JIntoUI.getDefault().getLog().log(status);
		}
	}

	/**
	 * Marks the editor window with markers.
	 * 
	 * @param editor
	 *            Editor part to select.
	 * @param file
	 *            File to select.
	 * @param key
	 *            Text to select.
	 * @throws PartInitException
	 *             If something wents wrong.
	 */
	private void showWithMarker(IEditorPart editor, IFile file, String key) throws PartInitException
	{
		try
		{
			// The marker exists only long enough to position the editor and is deleted right
			// after, so no problem marker remains on the file. If an attribute call fails, the
			// delete is skipped.
			IMarker marker = file.createMarker("de.alvivik.jinto.core.bundle.problem");

			HashMap attributes = new HashMap(2);
			// The key text is stored in the marker attributes so the editor can locate the
			// matching row.
			JIntoBundleMarker.addRow(attributes, key);
			marker.setAttributes(attributes);

			IDE.gotoMarker(editor, marker);

			marker.delete();
		}
		catch (CoreException e)
		{
			// CoreException is rewrapped so that showMatch's PartInitException handler logs it.
			throw new PartInitException("Could not create marker", e);
		}
	}
}
