/*
 * Provides the project properties page where a user links the resource bundles found in a Java
 * project to accessor classes and chooses which methods of those classes are active. setElement
 * must run first to set the Java project. createContents then loads the accessor configuration,
 * builds the tree and the button column, and fills the tree from the stored references. Each edit
 * changes the ResourceBundleReference list shown as tree input, or the ClassReference and
 * MethodReference objects inside it, and marks the page dirty. performOk saves the current tree
 * input. When the page is dirty and the related problem preference is not set to ignore, it also
 * schedules a full rebuild of the project and of every project that references it.
 */
package de.alvivik.jinto.ui.properties;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager;
import de.alvivik.jinto.core.configuration.accessor.ClassReference;
import de.alvivik.jinto.core.configuration.accessor.MethodReference;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.core.util.CodeAnalyser;
import de.alvivik.jinto.core.util.ResourceBundleUtil;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.dialogs.ITypeInfoFilterExtension;
import org.eclipse.jdt.ui.dialogs.ITypeInfoRequestor;
import org.eclipse.jdt.ui.dialogs.TypeSelectionExtension;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * The tree's top-level input is the working list of bundle references. Nothing reaches the stored
 * configuration until OK or Apply calls saveConfiguration.
 */
public class JIntoProjectPropertyPage extends PropertyPage {

	/** Property ID. */
	public static final String PROP_ID = "de.alvivik.jinto.ui.propertyPages.JintoProjectPropertyPage"; //$NON-NLS-1$

	/** The Java project of this property page. */
	private IJavaProject fJavaProject;

	/**
	 * Single-selection tree whose input is a list of ResourceBundleReference. Selected elements
	 * may be bundle, class or method references, and enableButtons and the button handlers branch
	 * on these three types.
	 */
	private TreeViewer fTreeViewer;

	// Select bundle button
	private Button fAddBundleButton;

	// Select accessor Class
	private Button fAddAccessorButton;

	// Config accessor button
	private Button fConfigAccessorButton;

	// Remove button
	private Button fRemoveButton;

	// Liste der im Projekt gefundenen Resourcebundles
	private List<ResourceBundleModel> fProjectResourceBundles;

	/**
	 * Loaded in createContents. It stays null if loading threw, and in that case
	 * loadAndSetConfiguration leaves the tree without input.
	 */
	private AccessorConfiguration fAccessorConfiguration;

	/**
	 * Set by every successful add, configure or remove. It is cleared by initialize and by
	 * performOk, and it decides whether performOk schedules a rebuild.
	 */
	private boolean fIsDirty;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		main.setLayoutData(gd);
		main.setLayout(new GridLayout(2, false));

		Label message = new Label(main, SWT.NONE);
		message.setText(Messages.getString("property.label")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		message.setLayoutData(gd);

		// get AccessorConfiguration
		try {
			// fJavaProject is set by setElement, which the property page framework calls before
			// createContents.
			fAccessorConfiguration = AccessorConfigurationManager.getInstance().getAccessorConfiguration(fJavaProject);
		} catch (CoreException e) {
			Status status = new Status(IStatus.ERROR, JIntoUI.getID(), "Error while create AccessorConfiguration...", e); //$NON-NLS-1$
			ErrorDialog.openError(getShell(), Messages.getString("errorDialog.title"), Messages.getString("property.error.load"), status); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Create Tree
		createViewer(main);

		// Send Buttons to create
		createButtons(main);

		// Runs only after both the viewer and the buttons exist, because initialize ends in
		// enableButtons, which touches every button field.
		initialize();

		return main;
	}

	/**
	 * Create the Viewer.
	 * 
	 * @param parent main Composite
	 */
	private void createViewer(Composite parent) {

		// SWT.SINGLE means the first element returned by getTreeViewerSelection is the whole
		// selection.
		fTreeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.BORDER);
		fTreeViewer.setContentProvider(new AccessorConfigurationContentProvider());
		// This label provider keeps a map of per-element error statuses. refreshTree clears that
		// map and then reads it to build the page warning message.
		fTreeViewer.setLabelProvider(new AccessorConfigurationLabelProvider(fAccessorConfiguration, true));

		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 200;
		gd.heightHint = 200;
		fTreeViewer.getTree().setLayoutData(gd);

		// Bei Selektion Buttonstatus aktualisieren
		fTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				enableButtons();
			}
		});

		// Sorter
		fTreeViewer.setSorter(new ViewerSorter() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Orders siblings by their label text, so the tree order follows the label
				// provider. getPreviousElement reuses this sorter, so the neighbour it picks
				// matches what the user sees.
				LabelProvider labelProvider = (LabelProvider) ((StructuredViewer) viewer).getLabelProvider();
				return labelProvider.getText(e1).compareTo(labelProvider.getText(e2));
			}
		});

		// Tastatur DEL
		fTreeViewer.getTree().addKeyListener(new KeyAdapter() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void keyPressed(KeyEvent event) {
				// The Delete key takes the same path as the Remove button. removePressed ignores
				// method references, so pressing Delete on one does nothing.
				if (event.keyCode == SWT.DEL) {
					removePressed();
				}
			}
		});
	}

	/**
	 * Create the Buttons.
	 * 
	 * @param parent main Composite
	 */
	private void createButtons(Composite parent) {
		// Zero margins keep the button column aligned with the top of the tree in the two-column
		// main layout.
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout l = new GridLayout();
		l.marginHeight = 0;
		l.marginWidth = 0;
		main.setLayout(l);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		main.setLayoutData(gd);

		// add resourcebundle Button
		fAddBundleButton = new Button(main, SWT.PUSH);
		fAddBundleButton.setText(Messages.getString("property.button.chooseBundle")); //$NON-NLS-1$
		fAddBundleButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fAddBundleButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				addBundlePressed();
			}
		});

		// add accessorclass Button
		fAddAccessorButton = new Button(main, SWT.PUSH);
		fAddAccessorButton.setText(Messages.getString("property.button.chooseAccessor")); //$NON-NLS-1$
		fAddAccessorButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fAddAccessorButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				addAccessorPressed();
			}
		});

		// config accessorclass Button
		fConfigAccessorButton = new Button(main, SWT.PUSH);
		fConfigAccessorButton.setText(Messages.getString("property.button.configAccessor")); //$NON-NLS-1$
		fConfigAccessorButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fConfigAccessorButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				configAccessorPressed();
			}
		});

		// Empty
		Label empty = new Label(main, SWT.NONE);
		// An invisible label acts as a spacer that separates the Remove button from the add and
		// configure buttons.
		empty.setVisible(false);

		// remove Button
		fRemoveButton = new Button(main, SWT.PUSH);
		fRemoveButton.setText(Messages.getString("property.button.remove")); //$NON-NLS-1$
		fRemoveButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fRemoveButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				removePressed();
			}
		});
	}

	/**
	 * Initialize the dialog with contents.
	 */
	private void initialize() {
		// These are all the bundles found in the project. getProjectBundleSelectionList subtracts
		// from this list the bundles already shown in the tree.
		fProjectResourceBundles = ResourceBundleUtil.searchForResourceBundles(fJavaProject);
		loadAndSetConfiguration();
		enableButtons();
        fTreeViewer.expandAll();
		// initialize also backs performDefaults. Clearing the flag here means that reloading the
		// stored configuration discards pending edits without triggering a rebuild.
		fIsDirty = false;
	}

	/**
	 * Set AccessorConfiguration to property page.
	 */
	private void loadAndSetConfiguration() {
		// If the configuration could not be loaded, or it returns no bundle list, the tree input
		// is left as it was.
		if (fAccessorConfiguration != null) {
			List<ResourceBundleReference> bundles = fAccessorConfiguration.getResourceBundleReferences(true);
			if (bundles != null) {
				refreshTree(bundles);
			}
		}
	}

	/**
	 * Refresh Treeviewer
	 */
	void refreshTree() {
		// A null list tells refreshTree to keep the current input and only relabel it. This fits
		// edits that changed objects already inside the input.
		refreshTree(null);
	}

	/**
	 * Refresh Treeviewer
	 * 
	 * @param bundleList Weitere Bundles die übergeben werden
	 */
	void refreshTree(List<ResourceBundleReference> bundleList) {
		((AccessorConfigurationLabelProvider) fTreeViewer.getLabelProvider()).resetErrorList();

		// The error map was cleared just above, so after setInput or refresh it holds only
		// statuses reported while labelling the current tree.
		if (bundleList != null) {
			fTreeViewer.setInput(bundleList);
		} else {
			fTreeViewer.refresh();
		}

        // Expands every node so accessor classes and their methods stay visible after the input is
        // replaced.
        fTreeViewer.expandAll();

		// Collect the error messages of the label provider
		List<String> errors = new LinkedList<String>();
		HashMap<Object, IStatus> elements = ((AccessorConfigurationLabelProvider) fTreeViewer.getLabelProvider()).getErrors();

		// Collects each distinct, non-blank message and joins them with "; ". For example, the
		// messages "A", "A" and "B" become "A; B". An empty map clears the warning instead.
		if (elements.size() > 0) {
			for (Map.Entry<Object, IStatus> entry : elements.entrySet()) {
				IStatus status = entry.getValue();
				// Skips null statuses and whitespace-only messages, and leaves out messages
				// already collected so a shared problem appears once.
				if (status != null && status.getMessage().trim().length() > 0
						&& !errors.contains(status.getMessage())) {
					errors.add(entry.getValue().getMessage());
				}
			}

			StringBuffer sb = new StringBuffer();
			for (Iterator<String> iter = errors.iterator(); iter.hasNext();) {
				String error = iter.next();
				sb.append(error);
				if (iter.hasNext()) {
					sb.append("; "); //$NON-NLS-1$
				}
			}
			setMessage(sb.toString(), IMessageProvider.WARNING);
		} else {
			// A null message removes any warning left over from an earlier refresh.
			setMessage(null, IMessageProvider.WARNING);
		}

		// The input or the selection may have changed, so the button states are recomputed.
		enableButtons();
	}

	/**
	 * Enable/Disable Buttons.
	 */
	void enableButtons() {
		// add bundle button
		List<ResourceBundleModel> bundles = getProjectBundleSelectionList();
		// Add bundle stays enabled only while at least one project bundle is not yet in the tree.
		fAddBundleButton.setEnabled(bundles != null && bundles.size() > 0);

		// Selected
		Object selection = getTreeViewerSelection();

		// Enabled buttons by selection type: a bundle allows add accessor and remove; a class
		// allows add accessor, configure and remove; a method allows none of the three; no
		// selection allows none of them.
		if (selection != null) {
			// Bundle selected
			if (selection instanceof ResourceBundleReference) {
				fAddAccessorButton.setEnabled(true);
				fRemoveButton.setEnabled(true);
				fConfigAccessorButton.setEnabled(false);

			} else {

				if (selection instanceof ClassReference) {
					fAddAccessorButton.setEnabled(true);
					fConfigAccessorButton.setEnabled(true);
					fRemoveButton.setEnabled(true);
				} else {

					if (selection instanceof MethodReference) {
						fConfigAccessorButton.setEnabled(false);
						fAddAccessorButton.setEnabled(false);
						fRemoveButton.setEnabled(false);
					}
				}
			}

		} else // Kein Element
		{
			fAddAccessorButton.setEnabled(false);
			fConfigAccessorButton.setEnabled(false);
			fRemoveButton.setEnabled(false);
		}
	}

	/**
	 * @return Liste aller Bundle die ausgewählt werden können.
	 */
	List<ResourceBundleModel> getProjectBundleSelectionList() {
		// Returns the project bundles whose name, from getFullyQualifiedName(false), matches no
		// bundle already in the tree. For example, if the project has a.b.Msg and a.c.Msg and the
		// tree holds a.b.Msg, the result is [a.c.Msg].
		List<ResourceBundleModel> selectList = new LinkedList<ResourceBundleModel>();

		// Aktuelle Items
		List<ResourceBundleReference> currentBundleList = null;
		if (fProjectResourceBundles != null) {
			currentBundleList = getTreeViewerInput();

			// When the tree is empty, or the project bundle list is null, the field list itself is
			// returned instead of a filtered copy.
			if (currentBundleList.size() > 0) {
				for (ResourceBundleModel bundle : fProjectResourceBundles) {
					boolean contained = false;

					for (ResourceBundleReference current : currentBundleList) {
						if (bundle.getFullyQualifiedName(false).equals(current.getFullyQualifiedName())) {
							contained = true;
							break;
						}
					}

					if (!contained) {
						selectList.add(bundle);
					}
				} // for

				return selectList;
			} else {
				return fProjectResourceBundles;
			}
		}

		return fProjectResourceBundles;
	}

	/**
	 * @return Liste der Bundle im Treeviewer.
	 */
	List<ResourceBundleReference> getTreeViewerInput() {
		// Builds a new list on each call from the content provider's top-level elements. addBundle
		// and remove change this list and hand it back through refreshTree(list) as the new input.
		// The cast requires every top-level element to be a ResourceBundleReference.
		List<ResourceBundleReference> bundleList = new LinkedList<ResourceBundleReference>();

		IStructuredContentProvider contentProvider = (IStructuredContentProvider) fTreeViewer.getContentProvider();
		if (contentProvider != null) {
			Object elements[] = contentProvider.getElements(fTreeViewer.getInput());

			if (elements != null) {
				for (int i = 0; i < elements.length; i++) {
					bundleList.add((ResourceBundleReference) elements[i]);
				}

				return bundleList;
			}
		}

		return bundleList;
	}

	/**
	 * Get the first Selection Element of the Treeviewer.
	 * 
	 * @return Object selection element.
	 */
	private Object getTreeViewerSelection() {

		// A TreeViewer selection is always structured, so the cast holds. An empty selection gives
		// null to the callers.
		IStructuredSelection curSelection = (IStructuredSelection) fTreeViewer.getSelection();

		if (curSelection != null && !curSelection.isEmpty()) {
			return curSelection.getFirstElement();
		}

		return null;
	}

	/**
	 * Button Add BundleReference Pressed.
	 */
	void addBundlePressed() {
		chooseBundle();

	}

	/**
	 * Button Add AccessorReference Pressed.
	 */
	void addAccessorPressed() {
		// A new accessor goes to the selected bundle, or to the bundle that owns the selected
		// class. A method selection adds nothing.
		Object selection = getTreeViewerSelection();
		if (selection != null) {

			ResourceBundleReference bundleReference = null;

			if (selection instanceof ResourceBundleReference) {
				bundleReference = (ResourceBundleReference) selection;

			} else {
				if (selection instanceof ClassReference) {
					ClassReference ref = (ClassReference) selection;
					bundleReference = ref.getResourceBundleReference();
				}
			}

			if (bundleReference != null) {

				// Accessor Class wählen.
				ClassReference classReference = chooseAccessor(bundleReference);
				if (classReference != null) {
					// The bundle's own accessor list is changed in place inside the current input,
					// so a plain refresh is enough.
					bundleReference.getAccessorClasses().add(classReference);

					refreshTree();
					fIsDirty = true;
				}
			}
		}
	}

	/**
	 * Button Config AccessorReference Pressed.
	 */
	void configAccessorPressed() {
		// A selected class is configured directly, and a selected method configures its owning
		// class. The button is disabled for bundles and methods, so a class is the normal case
		// here.
		Object selection = getTreeViewerSelection();
		if (selection != null) {
			ClassReference accessorClass = null;

			if (selection instanceof ClassReference) {
				accessorClass = (ClassReference) selection;
			} else if (selection instanceof MethodReference) {
				MethodReference ref = (MethodReference) selection;
				accessorClass = ref.getClassReference();
			}

			// (De)Activate Methods
			configAccessor(accessorClass);
			// The dialog may have replaced the class's method references, so the tree is
			// relabelled and the page marked dirty even if the dialog was cancelled.
			refreshTree();
			fIsDirty = true;
		}
	}

	/**
	 * Button Remove Pressed.
	 */
	void removePressed() {
		Object selection = getTreeViewerSelection();
		if (selection != null) {
			// Method references cannot be removed here; they are switched on or off through
			// configure instead.
			if (selection instanceof ResourceBundleReference || selection instanceof ClassReference) {
				List<ResourceBundleReference> list = remove(selection);
				refreshTree(list);
				fIsDirty = true;
			}
		}
	}

	/**
	 * @param selection selection Object in List
	 * @return List of ResourceBundleReference
	 */
	private List<ResourceBundleReference> remove(Object selection) {
		// Chooses the neighbour to select before the element is removed, so the selection moves to
		// an element that stays in the tree.
		Object selectElement = null;
		List<ResourceBundleReference> list = getTreeViewerInput();

		if (selection instanceof ResourceBundleReference) {
			ResourceBundleReference bundleRef = (ResourceBundleReference) selection;

			// Get a previous Element
			selectElement = getPreviousElement(bundleRef);
			// Removing a bundle affects only the fresh input list. Removing a class changes its
			// bundle's accessor list, and the returned list is then unchanged.
			list.remove(selection);

		} else if (selection instanceof ClassReference) {
			ClassReference classRef = (ClassReference) selection;
			ResourceBundleReference bundleRef = classRef.getResourceBundleReference();
			if (bundleRef != null) {
				// Get a previous Element
				selectElement = getPreviousElement(classRef);

				// If no Element select ResourceBundleReference
				if (selectElement == null) {
					// When the last accessor class of a bundle is removed, the selection falls
					// back to the parent bundle.
					selectElement = bundleRef;
				}

				bundleRef.getAccessorClasses().remove(selection);
			}
		}

		// Set selection
		if (selectElement != null) {
			// The chosen element still belongs to the new input, so the selection survives the
			// setInput in refreshTree(list).
			fTreeViewer.setSelection(new StructuredSelection(selectElement));
		}

		return list;
	}

	/**
	 * @return Treeviewer
	 */
	TreeViewer getTreeViewer() {
		return fTreeViewer;
	}

	/**
	 * @param bundleRef the Selected ResourceBundleReference
	 * @return the previous or next ResourceBundleReference Element.
	 */
	private ResourceBundleReference getPreviousElement(ResourceBundleReference bundleRef) {
		// Sorts the bundles into display order with the viewer's sorter, finds the given bundle,
		// and returns the one before it, else the one after it. For [A, B, C], removing A gives B
		// and removing B gives A. With fewer than two bundles the result is null.
		if (bundleRef != null) {
			List<ResourceBundleReference> sortList = getTreeViewerInput();

			if (sortList.size() > 1) {
				// Sort the Bundle List
				Collections.sort(sortList, new Comparator<ResourceBundleReference>() {
					@Override
					public int compare(ResourceBundleReference ref1, ResourceBundleReference ref2) {
						return getTreeViewer().getSorter().compare(getTreeViewer(), ref1,
								ref2);
					}
				});

				for (int i = 0; i < sortList.size(); i++) {
					ResourceBundleReference ref = sortList.get(i);
					if (ref.equals(bundleRef)) {
						int before = i - 1;
						int after = i + 1;

						if (before > -1) {
							return sortList.get(before);
						} else {
							if (after > -1 && ((i + 1) < sortList.size())) {
								return sortList.get(after);
							} else {
								return null;
							}
						}
					}
				}
				return null;
			}
		}

		return null;
	}

	/**
	 * @param classRef the Selected ClassReference
	 * @return the previous or next ClassReference Element.
	 */
	private ClassReference getPreviousElement(ClassReference classRef) {
		// Copies the accessor list so that sorting does not reorder the bundle's own list. The
		// neighbour lookup then follows the same rule as the bundle case.
		List<ClassReference> sortList = new LinkedList<ClassReference>(classRef.getResourceBundleReference()
				.getAccessorClasses());

		if (sortList.size() > 1) {
			// Sort the accessor list
			Collections.sort(sortList, new Comparator<ClassReference>() {
				@Override
				public int compare(ClassReference ref1, ClassReference ref2) {
					return getTreeViewer().getSorter().compare(getTreeViewer(), ref1,
							ref2);
				}
			});

			for (int i = 0; i < sortList.size(); i++) {
				ClassReference ref = sortList.get(i);
				if (ref.equals(classRef)) {
					int before = i - 1;
					int after = i + 1;

					if (before > -1) {
						return sortList.get(before);
					} else {
						if (after > -1 && ((i + 1) < sortList.size())) {
							return sortList.get(after);
						} else {
							return null;
						}
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * ResourceBundle.
	 */
	private void chooseBundle() {
		// This label provider is built without the flag used for the tree, and it labels the
		// bundle models offered in the dialog.
		AccessorConfigurationLabelProvider lp = new AccessorConfigurationLabelProvider(
				fAccessorConfiguration);
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), lp);
		dialog.setImage(JIntoUI.getDefault().getImageRegistry().get("resourceBundle")); //$NON-NLS-1$
		dialog.setTitle(Messages.getString("property.dialog.bundleSelection.title")); //$NON-NLS-1$
		dialog.setMessage(Messages.getString("property.dialog.bundleSelection.message")); //$NON-NLS-1$
		// Offers only the project bundles that are not yet in the tree.
		dialog.setElements(getProjectBundleSelectionList().toArray());

		if (dialog.open() == Window.OK) {
			// The chosen bundle model is wrapped in a new reference. It is discarded unless an
			// accessor is chosen and its methods are confirmed.
			Object obj = dialog.getFirstResult();
			// ResourceBundle gewählt

			ResourceBundleReference bundleReference = new ResourceBundleReference((ResourceBundleModel) obj);

			// Accessor Class wählen
			ClassReference classRef = chooseAccessor(bundleReference);

			// A bundle enters the tree only together with exactly one confirmed accessor class.
			if (classRef != null) {
				List<ClassReference> accessors = new LinkedList<ClassReference>();
				accessors.add(classRef);
				bundleReference.setAccessorClasses(accessors);

				addBundle(bundleReference);
			}
		}
	}

	/**
	 * AccessorReference.
	 * 
	 * @param bundleRef the current ResourceBundleReference
	 * @return ClassReference
	 */
	private ClassReference chooseAccessor(ResourceBundleReference bundleRef) {
		if (bundleRef != null) {
			try {
				IType selectedClass = null;
				IRunnableContext context = null;
				// Only classes are offered, not interfaces or other type kinds.
				int style = IJavaElementSearchConstants.CONSIDER_CLASSES;

				// Candidate types come from the project's sources, its referenced projects and its
				// application libraries.
				IJavaSearchScope scope = SearchEngine.createJavaSearchScope(new IJavaElement[] { fJavaProject },
						IJavaSearchScope.SOURCES | IJavaSearchScope.REFERENCED_PROJECTS | IJavaSearchScope.APPLICATION_LIBRARIES);
				// The extension hides types already listed as accessors of this bundle and rejects
				// types that fail the method check.
				AccessorTypeSelectionExtension extension = new AccessorTypeSelectionExtension(bundleRef.getAccessorClasses());
				// This opens a type dialog with no runnable context, without multiple selection
				// and with an empty initial filter.
				SelectionDialog dialog = JavaUI.createTypeDialog(getShell(), context, scope, style, false, "", extension); //$NON-NLS-1$
				dialog.setTitle(Messages.getString("property.dialog.accessorSelection.title")); //$NON-NLS-1$
				dialog.setMessage(Messages.getString("property.dialog.accessorSelection.message")); //$NON-NLS-1$

				// Typeselection
				if (dialog.open() == Window.OK) {
					Object[] sel = dialog.getResult();
					// The result is only used after OK. Its first entry is taken as the chosen
					// type.
					if (sel == null) {
						return null;
					}

					selectedClass = (IType) sel[0];
				} else {
					return null;
				}

				// A new reference is returned only if the method dialog is also confirmed with OK;
				// cancelling it drops the new class.
				ClassReference classRef = new ClassReference(bundleRef, selectedClass);

				if (configAccessor(classRef) == Window.OK) {
					return classRef;
				}

			} catch (JavaModelException e) {
				Status status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR,
						"Error while choose accessor class", e); //$NON-NLS-1$
				JIntoUI.getDefault().getLog().log(status);
			}
		}

		return null;
	}

	/**
	 * Method Selection.
	 * 
	 * @param classRef the selected ClassReference
	 * @return int the Window returnCode.
	 */
	private int configAccessor(ClassReference classRef) {
		// Methodenauwahl

		List<MethodReference> list = classRef.getMethodReferences();

		// The dialog starts from the class's current method references. Only OK replaces them with
		// the dialog's value, and the return code lets chooseAccessor tell OK from cancel.
		AccessorMethodDialog dialog = new AccessorMethodDialog(this.getShell(), classRef, list,
				fAccessorConfiguration);

		int results = dialog.open();
		if (results == Window.OK) {
			// Set methods
			classRef.setMethodReferences(dialog.getValue());
		}

		return results;
	}

	/**
	 * Add Bundle to TreeviewerList.
	 * 
	 * @param bundleReference ResourceBundleReference
	 */
	private void addBundle(ResourceBundleReference bundleReference) {

		if (bundleReference != null) {
			// The new bundle is appended to a fresh copy of the input, which is set as the new
			// input and then selected.
			List<ResourceBundleReference> list = getTreeViewerInput();
			list.add(bundleReference);
			refreshTree(list);
			fTreeViewer.setSelection(new StructuredSelection(bundleReference));
			fIsDirty = true;
		}
	}

	/**
	 * Ok Button.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean performOk() {
		// The current tree is saved on every OK, even when nothing changed. A rebuild is scheduled
		// only for dirty pages whose non-existing-key problem severity is not set to ignore.
		saveConfiguration();
		if (fIsDirty) {
			int severity = JIntoCore.getPreferences().getInt(IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY.key(),
					IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY.defaultValue());
			if (severity != JIntoCore.SEVERITY_IGNORE) {
				IProject project = fJavaProject.getProject();
				if (project != null) {
					BuildJob job = new BuildJob(project);
					job.schedule();
				}
			}
			fIsDirty = false;
		}
		return super.performOk();
	}

	/**
	 * Apply Button.
	 */
	@Override
	protected void performApply() {
		// Apply reuses performOk and then reloads the tree from the configuration that was just
		// saved.
		if (performOk()) {
			loadAndSetConfiguration();
		    fTreeViewer.expandAll();
		}
	}

	/**
	 * Initialize/RestoreDefaults Button.
	 */
	@Override
	protected void performDefaults() {
		// Restore Defaults reloads the stored configuration and discards edits that were not
		// saved.
		initialize();
	}

	/**
	 * Ok and Apply Button. Save AccessorConfiguration
	 */
	private void saveConfiguration() {
		try {
			// The current tree input is the full list of bundle references passed to the
			// configuration manager. An IOException is logged and shown to the user.
			List<ResourceBundleReference> list = getTreeViewerInput();

			AccessorConfigurationManager.getInstance().save(fAccessorConfiguration, list);

		} catch (IOException e) {
			Status status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR,
					Messages.getString("property.error.save.store"), e); //$NON-NLS-1$
			JIntoUI.getDefault().getLog().log(status);
			ErrorDialog.openError(getShell(), Messages.getString("error.dialog.title"), Messages.getString("property.error.save"), status); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Set the IAdapter in PropertyPage.
	 * 
	 * @param element IAdapter
	 */
	@Override
	public void setElement(IAdaptable element) {
		// The element is adapted to IResource and cast to IProject, so the page expects to be
		// opened on a project.
		IProject project = (IProject) element.getAdapter(IResource.class);
		fJavaProject = JavaCore.create(project);
	}

	/**
	 * Get IAdapter from PropertyPage.
	 * 
	 * @return IAdapter
	 */
	@Override
	public IAdaptable getElement() {
		// Returns the Java project created in setElement, not the element that was passed in.
		return fJavaProject;
	}

	/**
	 * Method to resolve the Type of a ClassReferenz
	 * 
	 * @param classReference {@link ClassReference}
	 * @return the Type of the Class
	 */
	IType getType(ClassReference classReference) {
		try {
			// A JavaModelException is logged and the method returns null instead of a type.
			return fAccessorConfiguration.resolve(classReference);
		} catch (JavaModelException e) {
			Status status = new Status(IStatus.ERROR, JIntoUI.getID(), "Error while validate Classreference...", e); //$NON-NLS-1$
			JIntoUI.getDefault().getLog().log(status);
		}

		return null;
	}

	/**
	 * Method to validate a ClassReferenz
	 * 
	 * @param classReference {@link ClassReference}
	 * @return IStatus Status
	 */
	public IStatus validate(ClassReference classReference) {
		// Only the given reference is validated. A null reference gives a null status.
		if (classReference != null) {
			// Validate only this classreference
			return fAccessorConfiguration.validate(classReference);
		}

		return null;
	}

	/**
	 * Extension for Type selection.
	 */
	class AccessorTypeSelectionExtension extends TypeSelectionExtension implements ITypeInfoFilterExtension {

		/** already choosen accessors. */
		private List<ClassReference> fAccessorList;

		/** ISelectionStatusValidator. */
		private ISelectionStatusValidator fValidator;

		/**
		 * Constructor
		 */
		public AccessorTypeSelectionExtension(List<ClassReference> accessorList) {
			// This list is the bundle's own accessor list, read each time the dialog filters
			// types.
			fAccessorList = accessorList;

			// Returns OK as soon as any selected IType passes CodeAnalyser.hasValidMethods. If
			// analysing a type fails, the failure is logged and that type is treated as not
			// passing. Otherwise the validator returns an error status.
			fValidator = new ISelectionStatusValidator() {
				@Override
				public IStatus validate(Object[] selection) {
					if (selection != null) {
						for (int i = 0; i < selection.length; i++) {
							if (selection[i] instanceof IType) {
								try {
									if (CodeAnalyser.hasValidMethods((IType) selection[i])) {
										return Status.OK_STATUS;
									}
								} catch (JavaModelException e) {
									StringBuffer sb = new StringBuffer();
									sb.append("Error while analysing type '"); //$NON-NLS-1$
									sb.append(((IType) selection[i]).getFullyQualifiedName());
									sb.append("'"); //$NON-NLS-1$

									Status status = new Status(IStatus.ERROR, JIntoUI.getID(), sb.toString(), e);
									JIntoUI.getDefault().getLog().log(status);
								}
							}
						}
					}
					return new Status(IStatus.ERROR, JIntoUI.getID(), Messages.getString("property.dialog.accessorSelection.error.methods")); //$NON-NLS-1$
				}
			};

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ITypeInfoFilterExtension getFilterExtension() {
			// This extension is its own filter, so the dialog calls select below for each
			// candidate type.
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ISelectionStatusValidator getSelectionValidator() {
			return fValidator;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean select(ITypeInfoRequestor requestor) {
			// Builds the name from the package name and the type name, with a dot only for a
			// non-empty package. For example, "p" and "Msg" give "p.Msg", and the default package
			// gives "Msg". A case-insensitive match against an existing accessor hides the type.
			if (fAccessorList != null) {
				if (fAccessorList.size() > 0) {
					for (ClassReference classRef : fAccessorList) {
						// Build the fully qualified name of the type
						StringBuffer sb = new StringBuffer(requestor.getPackageName());
						if (sb.length() > 0) {
							sb.append("."); //$NON-NLS-1$
						}
						sb.append(requestor.getTypeName());

						// class is already selected!
						if (classRef.getFullyQualifiedTypeName().equalsIgnoreCase(sb.toString().trim())) {
							return false;
						}
					}
				}
			}

			return true;
		}

	}

	/**
	 * Job for the Build.
	 */
	private static final class BuildJob extends Job {

		/**
		 * The project to build first; the projects that reference it are built afterwards.
		 */
		private IProject fProject;

		/**
		 * Constructor
		 * 
		 * @param project the IProject to build
		 */
		BuildJob(IProject project) {
			super(Messages.getString("property.dialog.buildJob.name")); //$NON-NLS-1$
			fProject = project;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// The work total is 2 for this project plus 2 for each referencing project, and
				// each build uses 2. With three referencing projects the total is 8.
				monitor.beginTask(Messages.getString("property.dialog.buildJob.taskName", fProject.getName()), 2 + 2 * fProject.getReferencingProjects().length); //$NON-NLS-1$
				// Full builds run for this project and then for each project that references it.
				fProject.build(IncrementalProjectBuilder.FULL_BUILD, new SubProgressMonitor(monitor, 2));
				IProject[] referencingProjects = fProject.getReferencingProjects();
				for (int i = 0; i < referencingProjects.length; i++) {
					IProject project = referencingProjects[i];
					project.build(IncrementalProjectBuilder.FULL_BUILD, new SubProgressMonitor(monitor, 2));
				}
			} catch (CoreException e) {
				// A build failure becomes the job result. Cancellation returns the cancel status,
				// and the finally block always closes the monitor.
				return e.getStatus();
			} catch (OperationCanceledException e) {
				return Status.CANCEL_STATUS;
			} finally {
				monitor.done();
			}
			return Status.OK_STATUS;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean belongsTo(Object family) {
			// Putting the job in the manual build family lets code that looks up or waits on
			// manual builds include this rebuild.
			if (ResourcesPlugin.FAMILY_MANUAL_BUILD == family) {
				return true;
			}

			return false;
		}
	}

}
