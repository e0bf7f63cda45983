/*
 * Implements an Eclipse search dialog page for resource bundles. The user picks a Java project and
 * a bundle, then chooses either a general search (unused, undefined or undeterminable keys) or a
 * reference search for one key, and the page starts a background search query. At creation it
 * caches the resource bundles found in the workspace and each Java project's accessor
 * configuration; the project and bundle fields, their autocompletion and the selection dialogs all
 * read from these caches. Field and button changes run validate, which shows the first problem and
 * enables searching only when none remains. performAction resolves the bundle again, stores the
 * widget values in dialog settings, builds the scope and hands a JIntoSearchQuery to NewSearchUI.
 */
package de.alvivik.jinto.ui.search;

import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;
import de.alvivik.jinto.core.model.ResourceBundleManager;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.util.ResourceBundleUtil;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.search.general.GeneralSearchRequestorAndResult;
import de.alvivik.jinto.ui.search.reference.ReferenceSearchRequestorAndResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Search page to search for a resource.
 * 
 */
public class ResourceSearch extends DialogPage implements ISearchPage {

    /**
     * ID of this search page.
     */
    public static final  String ID = "de.alvivik.jinto.ui.resourcePage";

    /**
     * Key to preset for a reference search. If set, the reference search
     * option is selected regardless of the stored settings.
     */
    public static String    REFERENCE_SEARCH_KEY = null;

    /**
     * Key for saving widget values in dialog store.
     */
    private static final String SETTINGS_SECTION_ID = "de.alvivik.jinto.resourceSearchPageV2";
    /**
     * Entry names inside the settings section; saveSettings writes each of them and loadSettings
     * reads them back.
     */
    private static final String RESOURCE_BUNDLE_HISTORY_ID = "selectedResourceBundle";
    private static final String PROJECT_KEY = "projectKey";
    private static final String REFERENCE_KEY = "referenceKey";
    private static final String OPTIONS_REFERENCE = "optionsReference";
    private static final String UNUSED_KEYS = "unusedKeys";
    private static final String UNDEFINED_KEYS = "undefinedKeys";
    private static final String UNDETERMINABLE_KEYS = "undeterminableKeys";

    /**
     * Set by setContainer and read by initSelection, validate and performAction, so the container
     * must be assigned before createControl runs.
     */
    ISearchPageContainer          fSearchContainer;
    /**
     * Section of the plugin's dialog settings; loadSettings creates it with defaults when it is
     * missing, and saveSettings fetches it again before writing.
     */
    private IDialogSettings       fSettings;

    /** Text field with the name of the resource bundle */
    Text                          fResourceBundleField;
    /**
     * Snapshot of the bundles found when the page was created; it is never refreshed, and
     * getModelForString and getProjectBundles search only this list.
     */
    private List<ResourceBundleModel> fAllResourceBundles;

    /** Option group */
    private Button                fFindUnusedKeysButton;
    private Button                fFindUndefinedKeysButton;
    private Button                fFindIndeterminableKeysButton;
    /**
     * Project name as typed; validate and getProjectBundles compare it case-sensitively with the
     * element names of the projects in fAccessorConfigurations.
     */
    Text                          fProjectField;
    private Text                  fReferenceKeyField;
    /**
     * The two radio buttons share one group, so selecting one deselects the other, and each fires
     * a selection event when its state changes.
     */
    Button                        fGeneralSearchButton;
    Button                        fReferenceSearchButton;

    private ProblemMessage        fProblemMessage;

    /**
     * One entry per Java project whose accessor configuration loaded without a CoreException; its
     * key set also serves as the project list in getProjectList, so a project whose load failed
     * cannot be chosen.
     */
    private HashMap<IJavaProject, AccessorConfiguration> fAccessorConfigurations;

    /**
     * Its bundle list is replaced by changeBundleAutoCompletionInput whenever the project text
     * changes, so proposals follow the entered project.
     */
    private ResourceBundleContentProposalProvider fBundleContentProposalProvider;
    /**
     * Starts with no proposals; changeKeyAutoCompletionInput refills it with the sorted row keys
     * of the current bundle after every bundle change.
     */
    private SimpleContentProposalProvider         fKeyContentProposalProvider;
    // buttons opening the selection dialogs
    private Button fChooseProject;
    private Button fChooseBundle;
    private Button fChooseKeyReference;

    /**
     * The order of steps matters: caches are loaded before the widgets are built, settings are
     * applied before listeners exist, and the selection is applied afterwards, when the listeners
     * are in place.
     */
    public void createControl(Composite parent) {
        parent.setLayout(new GridLayout());
        Composite contents = new Composite(parent, SWT.NONE);
        GridData contentsGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        contents.setLayoutData(contentsGD);
        contents.setLayout(new GridLayout());

        // Must run before the fields are built, because installProjectAutocompletion reads the
        // project list and installBundleAutocompletion reads the bundle list and configurations.
        loadConfiguration();

        createResourceBundleComposite(contents);
        createOptionsGroup(contents);

        // Listeners are not attached yet, so the setText calls made here fill the fields without
        // triggering validation or proposal updates.
        loadSettings();

        // The choose buttons are disabled when there is nothing to list, for example a workspace
        // without Java projects or without any bundle.
        IJavaProject[] projects = getProjectList();
        if (projects == null || projects.length == 0) {
            fChooseProject.setEnabled(false);
        }

        if (fAllResourceBundles == null || fAllResourceBundles.size() == 0) {
            fChooseBundle.setEnabled(false);
        }

        // Listeners are attached only once every control exists, because validate and the change
        // handlers read all the fields.
        addListenerToControl();
        initSelection();
        setControl(contents);
    }


    /**
     *  Init dialog with selected resource (in tree) if there is one
     */
    private void initSelection() {
        // Preselects the bundle of a file selected in the workbench. If the file does not belong
        // to a bundle, or creating the model fails, the stored settings are applied again, this
        // time with the listeners attached.
        ISelection selection = this.fSearchContainer.getSelection();
        if (selection instanceof IStructuredSelection) {
            Object object = ((IStructuredSelection) selection).getFirstElement();
            if (object instanceof IFile) {
                try {
                    ResourceBundleModel resourceBundle = ResourceBundleManager.createForFile((IFile) object, false);
                    if (resourceBundle == null) {
                        loadSettings();
                        return;
                    }
                    // Setting the text already runs the name-based modify listener; the explicit
                    // call then passes the model itself, which matters when two projects contain a
                    // bundle with the same qualified name, since lookup by name returns the first
                    // match.
                    this.fResourceBundleField.setText(resourceBundle.getFullyQualifiedName(false));
                    bundleSelectionChanged(resourceBundle);
                } catch (IOException e) {
                    // fall back to the stored settings
                    loadSettings();
                } catch (CoreException e) {
                    // fall back to the stored settings
                    loadSettings();
                }
            }
        }
    }


    /**
     * Fills both caches. If the Java model cannot list its projects, the error is logged and the
     * configuration map stays empty or partly filled, so validate then reports that the project
     * does not exist.
     */
    private void loadConfiguration() {
        // load values and cache it
        this.fAllResourceBundles = ResourceBundleUtil.searchForResourceBundles();
        try {
            // The map is created before projects are listed, so it is non-null even when listing
            // fails; getProjectList relies on that.
            this.fAccessorConfigurations = new HashMap<IJavaProject, AccessorConfiguration>();
            IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
            IJavaProject[] projects = model.getJavaProjects();
            if (projects != null) {
                for (int i = 0; i < projects.length; i++) {
                    loadConfiguration(projects[i]);
                }
            }
        } catch (JavaModelException e) {
            Status status = new Status(IStatus.ERROR,
                                       JIntoUI.getID(),
                                       "Error while creating Java model for projects...",
                                       e);
            JIntoUI.getDefault().getLog().log(status);
        }
    }



    /**
     * Also called by openPropertyDialog to reload one project after its properties change. On a
     * CoreException the error is logged and any earlier entry for the project remains unchanged.
     */
    private void loadConfiguration(IJavaProject project) {
        try {
            this.fAccessorConfigurations.put(project, AccessorConfigurationManager.getInstance().getAccessorConfiguration(project));
        } catch (CoreException e) {
            StringBuffer msg = new StringBuffer("Error while loading AccessorConfiguration for project '");
            msg.append(project);
            msg.append("'...");
            Status status = new Status(IStatus.ERROR, JIntoUI.getID(), msg.toString(), e);
            JIntoUI.getDefault().getLog().log(status);
        }
    }

    /**
     * Create the project and resource bundle fields (text fields, labels, buttons).
     *
     * @param parent Parent composite.
     */
    private void createResourceBundleComposite(Composite parent) {
        // Two columns: each label spans the full row, and the text field plus its choose button
        // share the next row.
        Composite resourceBundleComposite = new Composite(parent, SWT.NONE);
        resourceBundleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        resourceBundleComposite.setLayout(new GridLayout(2, false));

        // label and text field for project search box 
        Label targetLabel = new Label(resourceBundleComposite, SWT.LEFT);
        targetLabel.setText(Messages.getString("search.label.project"));
        targetLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

        this.fProjectField = new Text(resourceBundleComposite, SWT.BORDER);
        this.fProjectField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        installProjectAutocompletion(this.fProjectField);

        this.fChooseProject = new Button(resourceBundleComposite, SWT.PUSH);
        this.fChooseProject.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        this.fChooseProject.setText(Messages.getString("search.button.chooseProject"));
        setButtonDimensionHint(this.fChooseProject);

        // label and text field for resource bundle search box
        Label label = new Label(resourceBundleComposite, SWT.LEFT);
        label.setText(Messages.getString("search.label.resourceBundle"));
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

        this.fResourceBundleField = new Text(resourceBundleComposite, SWT.BORDER | SWT.SINGLE);
        this.fResourceBundleField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        installBundleAutocompletion(this.fResourceBundleField);

        this.fChooseBundle = new Button(resourceBundleComposite, SWT.PUSH);
        this.fChooseBundle.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        this.fChooseBundle.setText(Messages.getString("search.button.chooseBundleButton"));
        setButtonDimensionHint(this.fChooseBundle);

        // canvas with error message if there is some problem (and link to properties dialog)
        fProblemMessage = new ProblemMessage(resourceBundleComposite);
    }

    /**
     * Create the group to select the search options.
     *
     * @param composite Parent control.
     */
    private void createOptionsGroup(Composite composite) {
        // Two columns per option: the radio button spans both, and the row below holds an indent
        // label followed by that option's controls.
        Group optionGroup = new Group(composite, SWT.SHADOW_ETCHED_IN);
        optionGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        optionGroup.setLayout(new GridLayout(2, false));
        optionGroup.setText(Messages.getString("search.label.optionsGroup"));

        // general search option
        this.fGeneralSearchButton = new Button(optionGroup, SWT.RADIO);
        this.fGeneralSearchButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        this.fGeneralSearchButton.setText(Messages.getString("search.options.general.title"));

        // fill free space
        int indentX = 20;
        Label fillLabel = new Label(optionGroup, SWT.NONE);
        GridData layoutData = new GridData();
        layoutData.widthHint = indentX;
        layoutData.heightHint = 0;
        fillLabel.setLayoutData(layoutData);
        createGeneralSearchOptions(optionGroup);

        // reference search option
        this.fReferenceSearchButton = new Button(optionGroup, SWT.RADIO);
        this.fReferenceSearchButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        this.fReferenceSearchButton.setText(Messages.getString("search.options.reference.title"));

        // fill free space
        Label fillLabel2 = new Label(optionGroup, SWT.NONE);
        GridData layoutData2 = new GridData();
        layoutData2.widthHint = indentX;
        layoutData2.heightHint = 0;        
        fillLabel2.setLayoutData(layoutData2);
        createReferenceSearchOptions(optionGroup);
    }


    /**
     * Create the options for the reference search.
     * @param composite Parent control.
     */
    private void createReferenceSearchOptions(Composite composite) {
        // Holds the key text field and its choose button side by side.
        Composite referenceComposite = new Composite(composite, SWT.NONE);
        referenceComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        referenceComposite.setLayout(new GridLayout(2, false));

        this.fReferenceKeyField = new Text(referenceComposite, SWT.BORDER);
        this.fReferenceKeyField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        installKeyAutocompletion(this.fReferenceKeyField);

        this.fChooseKeyReference = new Button(referenceComposite, SWT.PUSH);
        this.fChooseKeyReference.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        this.fChooseKeyReference.setText(Messages.getString("search.button.chooseReferenceButton"));
        setButtonDimensionHint(this.fChooseKeyReference);
    }


    /**
     * Create the options for the general search.
     * @param composite Parent control.
     */
    private void createGeneralSearchOptions(Composite composite) {
        Composite keysComposite = new Composite(composite, SWT.NONE);
        keysComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Three columns of equal width, one per checkbox.
        keysComposite.setLayout(new GridLayout(3, true));
        // different key options
        this.fFindUnusedKeysButton = new Button(keysComposite, SWT.CHECK);
        this.fFindUnusedKeysButton.setText(Messages.getString("search.options.general.unusedKeys"));

        this.fFindUndefinedKeysButton = new Button(keysComposite, SWT.CHECK);
        this.fFindUndefinedKeysButton.setText(Messages.getString("search.options.general.undefinedKeys"));

        this.fFindIndeterminableKeysButton = new Button(keysComposite, SWT.CHECK);
        this.fFindIndeterminableKeysButton.setText(Messages.getString("search.options.general.undeterminableKeys"));
    }


    /**
     * Add listener to all control, so a change of the selection results in validate of all fields.
     */
    private void addListenerToControl() {
        // Each edit of the project name revalidates the page and refilters the bundle proposals to
        // that project.
        this.fProjectField.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                projectSelectionChanged();
            }
        });
        // Selecting all text on focus lets typing replace the whole entry.
        this.fProjectField.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                ((Text) e.widget).selectAll();
            }
        });

        this.fChooseProject.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                chooseProjectAction();
            }
        });

        // Kept in a field so the bundle proposal listener can detach and reattach this exact
        // listener instance.
        this.fResourceBundleFieldModifyListener = new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // A null argument makes bundleSelectionChanged resolve the bundle from the typed
                // name.
                bundleSelectionChanged(null);
            }
        };
        this.fResourceBundleField.addModifyListener(this.fResourceBundleFieldModifyListener);
        this.fResourceBundleField.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                ((Text) e.widget).selectAll();
            }
        });

        this.fChooseBundle.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                chooseBundleAction();
            }
        });

        // Switching the radios fires events on both buttons. Clicking the reference button, for
        // example, makes the general listener pass false and the reference listener pass !true =
        // false, so both enable the reference options.
        this.fGeneralSearchButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                changeOptionsModus(ResourceSearch.this.fGeneralSearchButton.getSelection());
                validate();
            }
        });

        this.fReferenceSearchButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                changeOptionsModus(!ResourceSearch.this.fReferenceSearchButton.getSelection());
                validate();
            }
        });

        this.fReferenceKeyField.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                validate();
            }
        });
        this.fReferenceKeyField.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                ((Text) e.widget).selectAll();
            }
        });

        this.fChooseKeyReference.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                chooseReferenceKey();
            }
        });

        // One shared listener for all three checkboxes, because a general search needs at least
        // one of them checked.
        SelectionAdapter indicatorListener = new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                validate();
            }
        };
        this.fFindUnusedKeysButton.addSelectionListener(indicatorListener);
        this.fFindUndefinedKeysButton.addSelectionListener(indicatorListener);
        this.fFindIndeterminableKeysButton.addSelectionListener(indicatorListener);
    }

    /**
     * Proposals are the names of the projects known when the page is built; filtering narrows them
     * to what has been typed, and an accepted proposal replaces the whole field text.
     */
    private void installProjectAutocompletion(Text textControl) {
        // When getProjectList returns null, an empty proposal array keeps the provider usable.
        String[] proposals = null;
        IJavaProject[] projects = getProjectList();
        if (projects != null) {
            proposals = new String[projects.length];
            for (int i = 0; i < projects.length; i++) {
                proposals[i] = projects[i].getElementName();
            }
        } else {
            proposals = new String[0];
        }
        TextContentAdapter cp = new TextContentAdapter();
        SimpleContentProposalProvider cpp = new SimpleContentProposalProvider(proposals);
        cpp.setFiltering(true);
        KeyStroke stroke = KeyStroke.getInstance(SWT.CTRL, ' ');

        // With no auto-activation characters, the popup opens only on the Ctrl+Space keystroke.
        ContentProposalAdapter adapter = new ContentProposalAdapter(textControl,
                                                                    cp,
                                                                    cpp,
                                                                    stroke,
                                                                    null);
        // Key events received while the popup is open are also passed on to the text control.
        adapter.setPropagateKeys(true);
        adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        adapter.setLabelProvider(new LabelProvider() {

            public String getText(Object element) {
                return ((IContentProposal) element).getContent();
            }

            public Image getImage(Object element) {
                return JIntoUI.getImage("project");
            }
        });

        // Shows the content-assist hint icon at the field's top left, only while the field has
        // focus, and its description names the keystroke.
        ControlDecoration dec = new ControlDecoration(textControl, SWT.TOP | SWT.LEFT);
        FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL);
        dec.setImage(fieldDecoration.getImage());
        dec.setDescriptionText(fieldDecoration.getDescription() + " (" + stroke.format() + ")");
        dec.setShowOnlyOnFocus(true);
    }

    /**
     * Assigned in addListenerToControl, which runs after installBundleAutocompletion; the proposal
     * listener reads it only when a proposal is accepted, by which time it is set.
     */
    ModifyListener fResourceBundleFieldModifyListener;

    /**
     * Bundle proposals for the bundle field. Because the project field is still empty when this
     * runs, the first proposal list holds every cached bundle.
     */
    private void installBundleAutocompletion(Text textControl) {
        TextContentAdapter cp = new TextContentAdapter();
        this.fBundleContentProposalProvider = new ResourceBundleContentProposalProvider();
        this.fBundleContentProposalProvider.setBundles(getProjectBundles());

        KeyStroke stroke = KeyStroke.getInstance(SWT.CTRL, ' ');
        ContentProposalAdapter contentProposalAdapter =
                new ContentProposalAdapter(textControl,
                                           cp,
                                           this.fBundleContentProposalProvider,
                                           stroke,
                                           null);
        contentProposalAdapter.addContentProposalListener(new IContentProposalListener() {

            // Passes the proposal's own model to bundleSelectionChanged instead of a name lookup,
            // so a bundle from the right project is used even when names repeat. The field's
            // modify listener is detached for the duration and reattached afterwards.
            public void proposalAccepted(IContentProposal proposal) {
                ResourceSearch.this.fResourceBundleField.removeModifyListener(ResourceSearch.this.fResourceBundleFieldModifyListener);

                ResourceBundleContentProposal p = (ResourceBundleContentProposal) proposal;
                ResourceBundleModel rb = p.getResourceBundle();
                bundleSelectionChanged(rb);

                ResourceSearch.this.fResourceBundleField.addModifyListener(ResourceSearch.this.fResourceBundleFieldModifyListener);
            }
        });
        contentProposalAdapter.setPropagateKeys(true);
        contentProposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        // The label map is computed once, here, from the bundles listed at creation time.
        contentProposalAdapter.setLabelProvider(new ResourceBundleSearchLabelProvider(getBundleConfiguration()) {

            // Looks up the bundle by the label text and appends the project name only when that
            // lookup finds a bundle with a project, for example "com.x.Messages" becoming
            // "com.x.Messages - core".
            public String getText(Object element) {
                StringBuffer text = new StringBuffer(super.getText(element));

                ResourceBundleModel rb = getModelForString(text.toString());
                IJavaProject javaProject = getJavaProjectFromResourceBundleModel(rb);
                if (javaProject != null) {
                    text.append(" - ");
                    text.append(javaProject.getElementName());
                }

                return text.toString();
            }
        });

        ControlDecoration dec = new ControlDecoration(textControl, SWT.TOP | SWT.LEFT);
        FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL);
        dec.setImage(fieldDecoration.getImage());
        dec.setDescriptionText(fieldDecoration.getDescription() + " (" + stroke.format() + ")");
        dec.setShowOnlyOnFocus(true);
    }


    private void installKeyAutocompletion(Text textControl) {
        TextContentAdapter cp = new TextContentAdapter();
        // Starts with an empty list; filtering narrows the keys to the typed prefix.
        this.fKeyContentProposalProvider = new SimpleContentProposalProvider(new String[0]);
        this.fKeyContentProposalProvider.setFiltering(true);
        KeyStroke stroke = KeyStroke.getInstance(SWT.CTRL, ' ');
        ContentProposalAdapter contentProposalAdapter =
                new ContentProposalAdapter(textControl,
                                           cp,
                                           this.fKeyContentProposalProvider,
                                           stroke,
                                           null);
        contentProposalAdapter.setPropagateKeys(true);
        contentProposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        contentProposalAdapter.setLabelProvider(new LabelProvider() {

            public String getText(Object element) {
                return ((IContentProposal) element).getContent();
            }

            public Image getImage(Object element) {
                return JIntoUI.getImage("key");
            }
        });

        ControlDecoration dec = new ControlDecoration(textControl, SWT.TOP | SWT.LEFT);
        FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL);
        dec.setImage(fieldDecoration.getImage());
        dec.setDescriptionText(fieldDecoration.getDescription() + " (" + stroke.format() + ")");
        dec.setShowOnlyOnFocus(true);
    }


    /**
     * Applies a bundle choice. With a null argument the bundle is found by name, matching the
     * first bundle in any project, and an empty field leaves it null. The project field is then
     * synchronized to the bundle's project.
     */
    void bundleSelectionChanged(ResourceBundleModel resourceBundle) {
        ResourceBundleModel resource = resourceBundle;
        if (resource == null) {
            String name = this.fResourceBundleField.getText();
            if (name.length() > 0) {
                resource = getModelForString(name);
            }
        }

        IJavaProject proj = getJavaProjectFromResourceBundleModel(resource);
        if ( proj != null) {
            // The check avoids a needless setText, which would fire projectSelectionChanged and
            // rebuild the bundle proposals.
            if (! this.fProjectField.getText().equals(proj.getElementName())) {
                this.fProjectField.setText(proj.getElementName());
            }
        }

        // check key if one is set
        if ( this.fReferenceSearchButton.getSelection() ) {
            String key = this.fReferenceKeyField.getText();
            if ( resource == null || resource.getRow(key) == null) {
                this.fReferenceKeyField.setText("");
            }
        }
        // Validation runs before the key proposals are rebuilt; rebuilding may load the bundle.
        validate();
        changeKeyAutoCompletionInput();
    }


    void projectSelectionChanged() {
        validate();
        changeBundleAutoCompletionInput();
    }

    /**
     * Replaces the bundle proposals with those of the entered project and enables the choose
     * button only if that list is not empty.
     */
    private void changeBundleAutoCompletionInput() {
        List<ResourceBundleModel> input = getProjectBundles();

        this.fBundleContentProposalProvider.setBundles(input);
        // activate button choose bundles if there are bundle
        this.fChooseBundle.setEnabled(input.size() > 0);
    }

    /**
     * The choose-key button is adjusted only in reference mode; in general mode it stays disabled
     * by changeOptionsModus.
     */
    private void changeKeyAutoCompletionInput() {
        List<String> input = getKeyReferenceInput();
        this.fKeyContentProposalProvider.setProposals(input.toArray(new String[input.size()]));
        if ( this.fReferenceSearchButton.getSelection() ) {
            this.fChooseKeyReference.setEnabled(input.size() > 0);
        }
    }

    /**
     * Returns the row keys of the bundle named in the bundle field, in case-sensitive alphabetical
     * order, or an empty list when no bundle matches. A bundle that is not loaded yet is loaded
     * first.
     */
    private List<String> getKeyReferenceInput() {
        ResourceBundleModel rb = getModelForString(this.fResourceBundleField.getText());
        List<String> input = new LinkedList<String>();
        if (rb != null) {
            // A load failure is reported in an error dialog, and the keys are then read from
            // whatever the model holds.
            if (!rb.isLoaded()) {
                try {
                    rb.load();
                } catch (IOException e) {
                    Status status = new Status(IStatus.ERROR,
                                               JIntoUI.getID(),
                                               "Error while loading resource file",
                                               e);
                    ErrorDialog.openError(getShell(),
                                          Messages.getString("error.dialog.title"),
                                          Messages.getString("search.error.bundle.load", this.fResourceBundleField.getText()),
                                          status);
                } catch (CoreException e) {
                    Status status = new Status(IStatus.ERROR,
                                               JIntoUI.getID(),
                                               "Error while loading resource file",
                                               e);
                    ErrorDialog.openError(getShell(),
                                          Messages.getString("error.dialog.title"),
                                          Messages.getString("search.error.bundle.load", this.fResourceBundleField.getText()),
                                          status);
                }
            }

            for (Iterator<String> it = rb.getRowKeys(); it.hasNext();) {
                String key = it.next();
                input.add(key);
            }
        }
        Collections.sort(input);
        return input;
    }


    /**
     * Enable the general search options if <code>state</code> is true,
     * otherwise the reference search options.
     */
    void changeOptionsModus(boolean state) {
        // Disables the controls of the other mode so only the active mode's inputs can be edited.
        this.fFindUnusedKeysButton.setEnabled(state);
        this.fFindUndefinedKeysButton.setEnabled(state);
        this.fFindIndeterminableKeysButton.setEnabled(state);
        this.fReferenceKeyField.setEnabled(!state);
        // Enabled unconditionally here; changeKeyAutoCompletionInput disables it again when the
        // current bundle has no keys.
        this.fChooseKeyReference.setEnabled(!state);
    }


    /**
     * Set the GridData attributes to be able to the preferred width of the
     * button.
     *
     * @param button Button for which the layout attributes should be set.
     */
    private void setButtonDimensionHint(Button button) {
        // Buttons without GridData keep their default size.
        Assert.isNotNull(button);
        Object data = button.getLayoutData();
        if (data instanceof GridData) {
            ((GridData) data).widthHint = getButtonWidthHint(button);
            ((GridData) data).horizontalAlignment = GridData.FILL;
        }
    }

    /**
     * Get the width of a button from the button label text length and SWT
     * specification.
     *
     * @param button Button which preferred width should be computed.
     * @return the width of a button
     */
    private int getButtonWidthHint(Button button) {
        // The dialog font is applied first so that both the measured metrics and computeSize use
        // the font the button will display.
        button.setFont(JFaceResources.getDialogFont());
        GC gc = new GC(button);
        gc.setFont(button.getFont());
        FontMetrics fontMetrics = gc.getFontMetrics();
        // The GC is disposed right after reading the metrics, since it holds a native resource.
        gc.dispose();
        // Dialog units scale with the average character width; one horizontal unit is about a
        // quarter of it, so with 8-pixel characters each unit is about 2 pixels.
        int widthHint = Dialog.convertHorizontalDLUsToPixels(fontMetrics, IDialogConstants.BUTTON_WIDTH);
        // The larger value wins, so a long label widens the button beyond the standard width
        // rather than being clipped.
        return Math.max(widthHint,
                        button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
    }


    /**
     * The defaults for a new section select general mode with all three key checkboxes checked.
     */
    private void loadSettings() {
        this.fSettings = JIntoUI.getDefault().getDialogSettings().getSection(SETTINGS_SECTION_ID);
        // if there is no section, create it and populate it with default values
        if (this.fSettings == null) {
            this.fSettings = JIntoUI.getDefault().getDialogSettings().addNewSection(SETTINGS_SECTION_ID);
            this.fSettings.put(OPTIONS_REFERENCE, false);
            this.fSettings.put(UNUSED_KEYS, true);
            this.fSettings.put(UNDEFINED_KEYS, true);
            this.fSettings.put(UNDETERMINABLE_KEYS, true);
        }

        // load search history, including resource bundle field
        String projectName = this.fSettings.get(PROJECT_KEY);
        // Only non-blank stored names are applied; otherwise the field keeps its current text.
        if ( projectName != null && projectName.trim().length() > 0) {
            this.fProjectField.setText(projectName);
        }

        String bundleName = this.fSettings.get(RESOURCE_BUNDLE_HISTORY_ID);
        if (bundleName != null && bundleName.trim().length() > 0) {
            this.fResourceBundleField.setText(bundleName);
        }

        // A non-null REFERENCE_SEARCH_KEY forces reference mode even if the stored setting says
        // otherwise; getBoolean returns false for a missing entry.
        boolean reference = REFERENCE_SEARCH_KEY != null ? true : this.fSettings.getBoolean(OPTIONS_REFERENCE);
        this.fGeneralSearchButton.setSelection(! reference);
        changeOptionsModus(reference);
        this.fReferenceSearchButton.setSelection(reference);
        // The second call decides the final state. For reference = true it passes false, which
        // enables the key field and its button and disables the checkboxes.
        changeOptionsModus(! reference);
        this.fFindUnusedKeysButton.setSelection(this.fSettings.getBoolean(UNUSED_KEYS));
        this.fFindUndefinedKeysButton.setSelection(this.fSettings.getBoolean(UNDEFINED_KEYS));
        this.fFindIndeterminableKeysButton.setSelection(this.fSettings.getBoolean(UNDETERMINABLE_KEYS));

        // The preset key also takes precedence over the stored key.
        String referenceKey = REFERENCE_SEARCH_KEY != null ? REFERENCE_SEARCH_KEY : this.fSettings.get(REFERENCE_KEY);
        if (referenceKey != null && referenceKey.length() > 0) {
            this.fReferenceKeyField.setText(referenceKey);
        }

    }


    /**
     * Assumes the section exists; loadSettings has created it during createControl. The bundle
     * name comes from the caller, which has just resolved it successfully.
     */
    private void saveSettings(String resource) {
        this.fSettings = JIntoUI.getDefault().getDialogSettings().getSection(SETTINGS_SECTION_ID);
        this.fSettings.put(PROJECT_KEY, this.fProjectField.getText());
        this.fSettings.put(RESOURCE_BUNDLE_HISTORY_ID, resource);
        this.fSettings.put(OPTIONS_REFERENCE, this.fReferenceSearchButton.getSelection());
        this.fSettings.put(UNUSED_KEYS, this.fFindUnusedKeysButton.getSelection());
        this.fSettings.put(UNDEFINED_KEYS, this.fFindUndefinedKeysButton.getSelection());
        this.fSettings.put(UNDETERMINABLE_KEYS, this.fFindIndeterminableKeysButton.getSelection());
        this.fSettings.put(REFERENCE_KEY, this.fReferenceKeyField.getText());
    }

    /**
     * Offers the current bundle's keys in a list dialog; setting the chosen key fires the key
     * field's listener, which revalidates the page.
     */
    void chooseReferenceKey() {
        LabelProvider labelProvider = new LabelProvider() {
            public Image getImage(Object element) {
                return JIntoUI.getImage("key");
            }
        };
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(),
                                                                           labelProvider);
        dialog.setTitle(Messages.getString("search.keyDialog.title"));
        dialog.setMessage(Messages.getString("search.keyDialog.message"));
        dialog.setElements(getKeyReferenceInput().toArray());
        if (dialog.open() == IDialogConstants.OK_ID) {
            this.fReferenceKeyField.setText(dialog.getFirstResult().toString());
        }
    }

    /**
     * Lists the projects in the configuration map. The setText call fires projectSelectionChanged,
     * and validate runs once more after the dialog closes with OK.
     */
    void chooseProjectAction() {
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(),
                                                                           new JavaElementLabelProvider());
        dialog.setImage(JIntoUI.getImage("project"));
        dialog.setTitle(Messages.getString("search.projectDialog.title"));
        dialog.setMessage(Messages.getString("search.projectDialog.message"));
        IJavaProject[] projects = getProjectList();
        if (projects != null && projects.length > 0) {
            dialog.setElements(projects);
        }
        if (dialog.open() == IDialogConstants.OK_ID) {
            IJavaProject selectedProject = (IJavaProject) dialog.getFirstResult();
            if (selectedProject != null) {
                this.fProjectField.setText(selectedProject.getElementName());
            }
            validate();
        }
    }

    /**
     * Lists the bundles of the entered project, or every cached bundle when the project field is
     * blank.
     */
    void chooseBundleAction() {
        List<ResourceBundleModel> input = getProjectBundles();

        ResourceBundleSearchLabelProvider labelProvider =
                new ResourceBundleSearchLabelProvider(getBundleConfiguration());
        ResourceBundleSearchSelectionDialog dialog =
                new ResourceBundleSearchSelectionDialog(getShell(),
                                                        labelProvider);
        dialog.setElements(input.toArray());
        if (dialog.open() == IDialogConstants.OK_ID) {
            ResourceBundleModel rb = (ResourceBundleModel) dialog.getFirstResult();
            // The text change runs the name-based handler first; the explicit call then applies
            // the exact model chosen, which matters for bundles with repeated names.
            this.fResourceBundleField.setText(rb.getFullyQualifiedName(false));
            bundleSelectionChanged(rb);
        }
    }

    /**
     * Get the resource bundles of the entered project, sorted by name, or all
     * resource bundles if no project is entered.
     */
    private List<ResourceBundleModel> getProjectBundles() {
        // A blank name returns the cached list object itself, unsorted. Otherwise the result is a
        // new list of bundles whose project name equals the text exactly, sorted by qualified
        // name: project "core" with bundles b.Z and a.Y yields [a.Y, b.Z].
        String projectName = this.fProjectField.getText();
        if ( projectName.trim().length() == 0 ) {
            return this.fAllResourceBundles;
        } else {
            List<ResourceBundleModel> input = new LinkedList<ResourceBundleModel>();
            for (Iterator<ResourceBundleModel> iter = this.fAllResourceBundles.iterator(); iter.hasNext();) {
                ResourceBundleModel rb = iter.next();
                IJavaProject project = getJavaProjectFromResourceBundleModel(rb);
                if ( project != null && project.getElementName().equals(projectName) ) {
                    input.add(rb);
                }
            }

            Collections.sort(input, new Comparator<ResourceBundleModel>() {

                public int compare(ResourceBundleModel obj1, ResourceBundleModel obj2) {
                    return obj1.getFullyQualifiedName(false).compareTo(obj2.getFullyQualifiedName(false));
                }
            });
            return input;
        }
    }

    /**
     * Returns null when the bundle is null, has no Java project, or its project has no entry in
     * the map.
     */
    private AccessorConfiguration getAccessorConfiguration(ResourceBundleModel rb) {
        if (rb != null) {
            IJavaProject javaProject = getJavaProjectFromResourceBundleModel(rb);
            if (javaProject != null) {
                return this.fAccessorConfigurations.get(javaProject);
            }
        }

        return null;
    }

    /**
     * Maps each bundle of the entered project that has a Java project to that project's
     * configuration; the value may be null when the configuration failed to load.
     */
    private HashMap<ResourceBundleModel, AccessorConfiguration> getBundleConfiguration() {
        List<ResourceBundleModel> input = getProjectBundles();
        HashMap<ResourceBundleModel, AccessorConfiguration> bundleConfiguration =
                new HashMap<ResourceBundleModel, AccessorConfiguration>();
        for (Iterator<ResourceBundleModel> iter = input.iterator(); iter.hasNext();) {
            ResourceBundleModel model = iter.next();
            if (getJavaProjectFromResourceBundleModel(model) != null) {
                bundleConfiguration.put(model, getAccessorConfiguration(model));
            }
        }
        return bundleConfiguration;
    }

    /**
     * Returns the projects in HashMap order, unsorted, or null before loadConfiguration has
     * created the map.
     */
    private IJavaProject[] getProjectList() {
        if (this.fAccessorConfigurations != null) {
            Set<IJavaProject> projects = this.fAccessorConfigurations.keySet();
            return projects.toArray(new IJavaProject[projects.size()]);
        }
        return null;
    }

    ResourceBundleModel getModelForString(String s) {
        return getModelForString(s, null);
    }

    /**
     * Linear search for the first bundle whose qualified name equals s exactly, case-sensitively.
     * When proj is given, the bundle must also belong to that project, so a bundle of the same
     * name in another project is skipped. Blank or null input returns null.
     */
    ResourceBundleModel getModelForString(String s, IJavaProject proj) {
        ResourceBundleModel result = null;
        if (s == null || s.trim().length() == 0) {
            return result;
        }
        if (this.fAllResourceBundles != null) {
            for (Iterator<ResourceBundleModel> iter = this.fAllResourceBundles.iterator(); iter.hasNext();) {
                ResourceBundleModel model = iter.next();
                String name = model.getFullyQualifiedName(false);
                if (name.equals(s)) {
                    // ok, name is correct, check now, if projects are equals
                    if (proj != null) {
                        IJavaProject p = getJavaProjectFromResourceBundleModel(model);
                        if (p != null && p.equals(proj)) {
                            return model;
                        }
                    } else {
                        return model;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Derives the project from the bundle's selected storage, cast to IFile. It is static so the
     * static proposal class can use it too.
     */
    static IJavaProject getJavaProjectFromResourceBundleModel(ResourceBundleModel rb) {
        if (rb != null) {
            IProject project = ((IFile) rb.getSelectedStorage()).getProject();
            if (project != null) {
                IJavaProject jProject = JavaCore.create(project);
                if (jProject != null) {
                    return jProject;
                }
            }
        }
        return null;
    }

    /**
     * Runs its checks in order and stops at the first failure: project entered, project known,
     * project has bundles, bundle entered, bundle exists in that project, configuration present,
     * bundle referenced in it, configuration valid. For example, project "core" with bundle text
     * "x.Y" that exists only in another project yields the bundle.notExists message.
     */
    void validate() {
        String errorMessage = null;
        // is no project given?
        String projectName = this.fProjectField.getText();
        IJavaProject project = null;
        if ( projectName.length() == 0 ) {
            errorMessage = Messages.getString("search.warning.project.empty");
        } 
        // does project exist?
        if ( errorMessage == null ) {
            // The project must be a key of the configuration map; a project whose configuration
            // failed to load is reported as not existing.
            IJavaProject[] projects = getProjectList();
            if ( projects == null || projects.length == 0 ) {
                errorMessage = Messages.getString("search.warning.project.notExists");
            }
            if ( errorMessage == null) {
                if ( projects != null) {
                    for (int i= 0; i < projects.length; i++) {
                        if ( projects[i].getElementName().equals(projectName) ) {
                            project = projects[i];
                            break;
                        }
                    }
                }
                if ( project == null ) {
                    errorMessage = Messages.getString("search.warning.project.notExists");
                }
            }
        }
        // are there bundle in project
        if ( errorMessage == null ) {
            List<ResourceBundleModel> bundles = getProjectBundles();
            if ( bundles == null || bundles.size() == 0 ) {
                errorMessage = Messages.getString("search.warning.project.noBundles");
            }
        }
        // is no bundle choosen?
        if (errorMessage == null ) {
            String name = this.fResourceBundleField.getText();
            if ( name.length() == 0 ) {
                errorMessage = Messages.getString("search.warning.bundle.empty");
            }
            // bundle with name exists?
            if (errorMessage == null) {
                // Lookup is restricted to the project found above, so a bundle of the same name in
                // another project does not count.
                ResourceBundleModel model = getModelForString(name, project);
                if (model == null) {
                    errorMessage = Messages.getString("search.warning.bundle.notExists");
                }
                // does bundle has a valid accessor configuration?
                if (errorMessage == null) {
                    // Fetched per project; a missing entry can occur after a failed reload,
                    // because openPropertyDialog calls loadConfiguration again.
                    AccessorConfiguration config = this.fAccessorConfigurations.get(project);
                    if (config == null) {
                        errorMessage = Messages.getString("search.warning.bundle.config");
                    }
                    if (errorMessage == null) {
                        ResourceBundleReference reference = getResourceBundleReference(model, config);
                        if (reference == null) {
                            errorMessage = Messages.getString("search.warning.configInvalid");
                        }
                        if (errorMessage == null) {
                            // validate configuration
                            if (config != null) {
                                // Any severity other than OK, warnings included, blocks the
                                // search.
                                IStatus status = config.validate(reference, true);
                                if (status.getSeverity() != IStatus.OK) {
                                    errorMessage = Messages.getString("search.warning.configInvalid");
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only the first problem found is displayed.
        if (errorMessage != null) {
            this.fProblemMessage.showError(errorMessage);
        }        
        // With no problem, the selected mode still needs input: at least one checked option in
        // general mode, or a non-empty key in reference mode. A missing option disables the search
        // button without showing a message.
        boolean canSearch = errorMessage == null;
        if (errorMessage == null) {
            this.fProblemMessage.hide();
            
            // the selected search mode needs an option or a key
            if ( this.fGeneralSearchButton.getSelection() ) {
                canSearch = this.fFindUnusedKeysButton.getSelection() ||
                            this.fFindUndefinedKeysButton.getSelection() ||
                            this.fFindIndeterminableKeysButton.getSelection();
            } else {
                canSearch = this.fReferenceKeyField.getText().length() > 0;
            }
        } 
        this.fSearchContainer.setPerformActionEnabled(canSearch);
    }

    /**
     * Called when the user starts the search. It returns false, which keeps the dialog open, when
     * the bundle cannot be resolved, and true after the query has been scheduled.
     */
    public boolean performAction() {
        String name = this.fResourceBundleField.getText();
        // The bundle of the entered project, as validate checked it.
        ResourceBundleModel rb = getModelForString(name, JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject(this.fProjectField.getText())));
        if (rb == null) {
            // Should never reach this point, if button was enabled, but log error for debugging
            String message = "Found no model for " + name;
            // A fresh Throwable records the current stack in the log entry, even though no
            // exception was raised.
            Throwable t = new Throwable().fillInStackTrace();
            Status status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR, message, t);
            JIntoUI.getDefault().getLog().log(status);
            return false;
        }

        // save search settings
        saveSettings(name);

        // create scope and remember result name
        IRunnableContext runnableContext = this.fSearchContainer.getRunnableContext();
        String resultName = null;
        JIntoSearchScope scope = null;
        // Each scope produces both the search scope and a readable name for the result view; other
        // scope values leave both null.
        switch (this.fSearchContainer.getSelectedScope()) {
            case ISearchPageContainer.WORKSPACE_SCOPE:
                scope = JIntoSearchScope.createWorkspaceScope(runnableContext);
                resultName = Messages.getString("search.result.scope.workspace");
                break;
            case ISearchPageContainer.SELECTION_SCOPE:
                scope = JIntoSearchScope.createSelectionScope((IStructuredSelection) this.fSearchContainer.getSelection(), runnableContext);
                resultName = Messages.getString("search.result.scope.selection", createSelectionStringForScope(scope));
                break;
            case ISearchPageContainer.WORKING_SET_SCOPE:
                IWorkingSet[] workingSets = this.fSearchContainer.getSelectedWorkingSets();
                scope = JIntoSearchScope.createWorkingSetScope(workingSets, runnableContext);
                // Joins the quoted working set names, for example sets A and B become "'A', 'B'".
                StringBuffer s = new StringBuffer();
                for (int index = 0; index < workingSets.length; index++) {
                    s.append("'").append(workingSets[index].getName()).append("'");
                    if (index < workingSets.length - 1) {
                        s.append(", ");
                    }
                }
                resultName = Messages.getString("search.result.scope.workingSet", s.toString());
                break;
            case ISearchPageContainer.SELECTED_PROJECTS_SCOPE:
                scope = JIntoSearchScope.createSelectedProjectsScope((IStructuredSelection) this.fSearchContainer.getSelection(), runnableContext);
                resultName = Messages.getString("search.result.scope.project", createSelectionStringForScope(scope));
                break;
            default:
                break;
        }

        // get other settings
        AccessorConfiguration configuration = getAccessorConfiguration(rb);
        ResourceBundleReference resourceBundleReference = getResourceBundleReference(rb, configuration);

        AbstractTextSearchResult result = null;
        // The result object carries the search mode: general searches get the bundle model and the
        // three flags, and reference searches get the key and the bundle name.
        if (this.fGeneralSearchButton.getSelection()) {
            boolean unused = this.fFindUnusedKeysButton.getSelection();
            boolean undefined = this.fFindUndefinedKeysButton.getSelection();
            boolean undeterminable = this.fFindIndeterminableKeysButton.getSelection();
            result = new GeneralSearchRequestorAndResult(rb, unused, undefined, undeterminable, resultName);
        } else {
            result = new ReferenceSearchRequestorAndResult(this.fReferenceKeyField.getText(), name, resultName);
        }
        // The result view is activated before the query is scheduled.
        NewSearchUI.activateSearchResultView();

        // execute query
        JIntoSearchQuery query = new JIntoSearchQuery(resourceBundleReference,
                                                      configuration,
                                                      scope,
                                                      result);
        // run the query as background job
        NewSearchUI.runQueryInBackground(query);

        return true;
    }

    /**
     * Find the reference of the given resource bundle in the accessor configuration.
     */
    private ResourceBundleReference getResourceBundleReference(ResourceBundleModel rb, AccessorConfiguration configuration) {
        // Returns the first reference whose qualified name equals the bundle's name; it returns
        // null for a null bundle or configuration, a null reference list, or no match.
        if (rb != null && configuration != null) {
            List<ResourceBundleReference> bundles = configuration.getResourceBundleReferences();
            if (bundles != null) {
                for (Iterator<ResourceBundleReference> iter = bundles.iterator(); iter.hasNext();) {
                    ResourceBundleReference reference = iter.next();
                    String name = reference.getFullyQualifiedName();
                    if (name.equals(rb.getFullyQualifiedName(false))) {
                        return reference;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Build a comma separated list of the quoted root element names of the scope.
     */
    private String createSelectionStringForScope(JIntoSearchScope scope) {
        // Example: roots named core and ui produce "'core', 'ui'"; a scope without roots produces
        // an empty string.
        StringBuffer s = new StringBuffer();
        IJavaElement[] elements = scope.getRootElements();
        for (int index = 0; index < elements.length; index++) {
            s.append("'").append(elements[index].getElementName()).append("'");
            if (index < elements.length - 1) {
                s.append(", ");
            }
        }
        return s.toString();
    }


    public void setContainer(ISearchPageContainer container) {
        this.fSearchContainer = container;
    }


    public void setVisible(boolean visible) {
        // When both fields are empty the search is disabled without showing an error; otherwise
        // the full validation runs and may display a message. Nothing is checked when the page is
        // hidden.
        if (visible) {
            // disable/enable search button depending on fields
            if (this.fProjectField.getText().length() <= 0 &&
                this.fResourceBundleField.getText().length() <= 0) {
                this.fSearchContainer.setPerformActionEnabled(false);
            } else {
                validate();
            }
        }
        super.setVisible(visible);
    }

    /**
     * Open the project property page of the selected bundle's project.
     */
    void openPropertyDialog() {
        // Opened from the link in the problem row. The project comes from the first bundle
        // matching the typed name; when none is found, nothing opens.
        String bundleName = this.fResourceBundleField.getText();
        IJavaProject javaProject = getJavaProjectFromResourceBundleModel(getModelForString(bundleName));
        if ( javaProject != null ) {
            PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(getShell(),
                                                                             javaProject,
                                                                             "de.alvivik.jinto.ui.propertyPages.JintoProjectPropertyPage",
                                                                             null,
                                                                             null);
            int result = dialog.open();
            // Only OK reloads that project's configuration and revalidates; Cancel leaves the
            // cache as it was.
            if (result == IDialogConstants.OK_ID) {
                // reread configuration and validate again
                loadConfiguration(javaProject);
                validate();
            }
        }
    }

    /**
     * A row with an error icon and a link. Clicking a link in the message opens the project's
     * property page, so messages can point the user to the configuration.
     */
    class ProblemMessage extends Canvas {
        private Label fWarning;
        private Link  fLink;

        public ProblemMessage(Composite parent) {
            super(parent, SWT.NONE);
            createContents();
            // The constructor's hide call clears the icon set in createContents, so the row starts
            // hidden.
            hide();
        }

        protected void hide() {
            showProblem("", null);
        }

        protected void showError(String message) {
            showProblem(message, JIntoUI.getImage("errorIcon"));
        }

        /**
         * Visibility follows the image alone: a null image hides the row, whatever the message
         * says.
         */
        private void showProblem(String message, Image image) {
            this.fLink.setText(message);
            this.fWarning.setImage(image);
            setVisible(image != null);
            // Lays out the parent and all its descendants again so the new text and visibility
            // take effect.
            getParent().layout(true, true);
        }

        private void createContents() {
            GridLayout grid = new GridLayout(2, false);
            grid.marginHeight = 0;
            grid.marginWidth = 0;
            setLayout(grid);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            // A span of three is set on the canvas inside the caller's grid.
            gd.horizontalSpan = 3;
            setLayoutData(gd);
            this.fWarning = new Label(this, SWT.NONE);
            this.fWarning.setImage(JIntoUI.getImage("errorIcon"));
            this.fWarning.pack();

            this.fLink = new Link(this, SWT.NONE);
            this.fLink.setText("");
            this.fLink.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            this.fLink.addSelectionListener(new SelectionAdapter(){
                public void widgetSelected(SelectionEvent e) {
                    openPropertyDialog();
                }
            });
        }
    }

    /**
     * Wraps one bundle as a proposal. Its content is the qualified name, which replaces the field
     * text when accepted, and its label adds the project name.
     */
    public static class ResourceBundleContentProposal implements IContentProposal {

        private ResourceBundleModel fResourceBundle;

        public ResourceBundleContentProposal(ResourceBundleModel resourceBundle) {
            this.fResourceBundle = resourceBundle;
        }

        /**
         * Get the resource bundle.
         * @return Returns the resourceBundle.
         */
        public ResourceBundleModel getResourceBundle() {
            return this.fResourceBundle;
        }

        /**
         * The full qualified name of the the proposal.
         * @see org.eclipse.jface.fieldassist.IContentProposal#getContent()
         */
        public String getContent() {
            return this.fResourceBundle.getFullyQualifiedName(false);
        }

        /**
         * @see org.eclipse.jface.fieldassist.IContentProposal#getCursorPosition()
         */
        public int getCursorPosition() {
            // Places the cursor after the inserted text; for "a.b.Messages" that is position 12.
            return getContent().length();
        }

        /**
         * We don't have a description.
         * @see org.eclipse.jface.fieldassist.IContentProposal#getDescription()
         */
        public String getDescription() {
            return null;
        }

        /**
         * @see org.eclipse.jface.fieldassist.IContentProposal#getLabel()
         */
        public String getLabel() {
            // Label example: "a.b.Messages - core" when the bundle's project is found, otherwise
            // just the qualified name.
            StringBuffer text = new StringBuffer(this.fResourceBundle.getFullyQualifiedName(false));
            IJavaProject project = getJavaProjectFromResourceBundleModel(this.fResourceBundle);
            if ( project != null ) {
                text.append(" - ");
                text.append(project.getElementName());
            }

            return text.toString();
        }
    }

    private static class ResourceBundleContentProposalProvider implements IContentProposalProvider {

        /**
         * Starts empty so getProposals works before setBundles is first called.
         */
        private List<ResourceBundleModel> fBundles = new LinkedList<ResourceBundleModel>();

        /**
         * Constructor.
         */
        public ResourceBundleContentProposalProvider() {
            super();
        }

        /**
         * Set the resource bundles offered as proposals.
         */
        public void setBundles(List<ResourceBundleModel> bundles) {
            // Stores the given list object; when the project field is blank it is the page's
            // cached bundle list itself.
            this.fBundles = bundles;
        }

        /**
         * @see org.eclipse.jface.fieldassist.IContentProposalProvider#getProposals(java.lang.String, int)
         */
        public IContentProposal[] getProposals(String contents, int position) {
            // Matches the whole field text as a case-insensitive prefix. The name must be strictly
            // longer, so "com.ab" proposes "com.AbcMessages" but not a bundle named exactly
            // "com.ab". Empty text proposes every bundle with a non-empty name.
            List<ResourceBundleContentProposal> proposals = new ArrayList<ResourceBundleContentProposal>(this.fBundles.size());
            for (Iterator<ResourceBundleModel> iter = this.fBundles.iterator(); iter.hasNext();) {
                ResourceBundleModel rb = iter.next();
                String complete = rb.getFullyQualifiedName(false);
                if (complete.length() > contents.length() && 
                    complete.substring(0, contents.length()).equalsIgnoreCase(contents)) {
                    proposals.add( new ResourceBundleContentProposal(rb));
                }
            }
            return proposals.toArray(new IContentProposal[proposals.size()]);
        }
    }
}
