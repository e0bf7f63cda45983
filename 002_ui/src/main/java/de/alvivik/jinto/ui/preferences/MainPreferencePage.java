/*
 * Builds a preference page with three groups of controls (general options, saving of empty values,
 * and problem severities), fills them from the plugin's stored preferences, and writes them back
 * when OK is pressed. init must run before createContents, because it builds the list of problem
 * rows that the problems group and performOk walk through. performOk finds out which problem
 * settings changed and asks whether to run a Java rebuild if a JDT-type row changed. It then
 * stores every value and replaces the shared virtual-text color. Next it reschedules problem
 * checks and refreshes the open resource editors, and last it may schedule a full workspace build.
 * The static color is shared with every caller of getVirtualTextColor.
 */
package de.alvivik.jinto.ui.preferences;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.core.preferences.IPreferenceConstants.PreferenceValue;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.ProblemsCheckingJob;
import de.alvivik.jinto.ui.editor.ResourceEditor;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Implements a {@link PreferencePage} for the preferences of the main JInto
 * plugin.
 * 
 */
public class MainPreferencePage extends PreferencePage implements
    IWorkbenchPreferencePage, SelectionListener {

  /**
   * Created once when the class loads, from the stored red, green and blue preferences. performOk
   * disposes it and replaces it, so a caller that keeps an older reference ends up holding a
   * disposed color; read it through getVirtualTextColor each time it is used.
   */
  private static Color virtualTextColor =
      new Color(Display.getCurrent(), JIntoCore.getPreferences().getInt(
          IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.key(),
          IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.defaultValue()),
          JIntoCore.getPreferences().getInt(
              IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.key(),
              IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN
                  .defaultValue()), JIntoCore.getPreferences().getInt(
              IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.key(),
              IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE
                  .defaultValue()));

  /**
   * When checked, this box means that empty values are not saved; its state is the inverse of the
   * SAVING_EMPTY_VALUES preference.
   */
  private Button saveEmptyValuesButton;
  private Button showVirtualValuesButton;
  private ColorEditor colorButton;

  /**
   * Filled in init; its order sets the row order in the problems group.
   */
  private List<ProblemClass> problemClassList;
  private IWorkbench fWorkbench;
  /**
   * The separator is kept as one character, stored in the preferences as its int char code.
   */
  Combo fOutlineSeparatorCombo;
  private Button fIncludeHeaders;

  @Override
  protected Control createContents(Composite parent) {
    // The groups are stacked in one column in the order they are created below.
    Composite compo = new Composite(parent, SWT.NONE);
    compo.setLayout(new GridLayout());
    compo.setLayoutData(new GridData(GridData.FILL_BOTH));

    createGeneralContent(compo);

    createEmptyValuesContent(compo);

    createProblemsContent(compo);

    return compo;
  }

  /**
   * Creates the contents for the general group.
   * 
   * @param composite
   *          The parent composite
   */
  private void createGeneralContent(Composite composite) {
    Group group = new Group(composite, SWT.NONE);
    group.setLayout(new GridLayout(2, false));
    group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
    group.setText(Messages.getString("prefs.general.title"));

    Label label = new Label(group, SWT.LEFT);
    label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
        false, 1, 1));
    label.setText(Messages.getString("prefs.general.outline.label"));

    fOutlineSeparatorCombo = new Combo(group, SWT.SINGLE | SWT.BORDER);
    fOutlineSeparatorCombo.setLayoutData(new GridData(SWT.RIGHT,
        GridData.CENTER, false, false, 1, 1));
    // A limit of one character, together with the modify listener below that rejects empty text,
    // means the text is exactly one character whenever the page is valid; performOk depends on
    // this when it calls charAt(0).
    fOutlineSeparatorCombo.setTextLimit(1);
    fOutlineSeparatorCombo.add("."); //$NON-NLS-1$
    fOutlineSeparatorCombo.add("_"); //$NON-NLS-1$
    fOutlineSeparatorCombo.add(":"); //$NON-NLS-1$
    fOutlineSeparatorCombo.add(";"); //$NON-NLS-1$
    // The preference holds a char code, so it is cast back to a char for display; a stored 46, for
    // example, shows as ".".
    fOutlineSeparatorCombo.setText(String.valueOf((char) JIntoCore.getPreferences()
        .getInt(IPreferenceConstants.OUTLINE_SEPARATOR.key(),
            IPreferenceConstants.OUTLINE_SEPARATOR.defaultValue())));
    fOutlineSeparatorCombo.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        // setValid(false) keeps the page from being accepted while the field is empty, and typing
        // any character clears the error again.
        if (fOutlineSeparatorCombo.getText().length() > 0) {
          setErrorMessage(null);
          setValid(true);
        }
        else {
          setErrorMessage(Messages.getString("prefs.general.outline.error")); //$NON-NLS-1$
          setValid(false);
        }
      }
    });

    fIncludeHeaders = new Button(group, SWT.CHECK);
    fIncludeHeaders.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false,
        2, 1));
    fIncludeHeaders.setText(Messages.getString("prefs.general.fileHeader.label"));
    fIncludeHeaders.setSelection(JIntoCore.getPreferences().getBoolean(
        IPreferenceConstants.SAVING_INCLUDE_HEADER.key(),
        IPreferenceConstants.SAVING_INCLUDE_HEADER.defaultValue()));
  }

  /**
   * Creates the contents for the problems group.
   * 
   * @param composite
   *          The composite containing this group
   */
  private void createProblemsContent(Composite composite) {
    Group group = new Group(composite, SWT.NONE);
    group.setLayout(new GridLayout(2, false));
    group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
    group.setText(Messages.getString("prefs.problems.title"));

    Label label = new Label(group, SWT.LEFT);
    label.setText(Messages.getString("prefs.problems.description"));
    label.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false, 2, 1));

    // Each ProblemClass adds a label and a combo, which fill the group's two columns as one row.
    for (int i = 0; i < problemClassList.size(); ++i) {
      problemClassList.get(i).createContent(group);
    }
  }

  private void createEmptyValuesContent(Composite composite) {
    Group group = new Group(composite, SWT.NONE);
    group.setLayout(new GridLayout(2, false));
    group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
    group.setText(Messages.getString("prefs.saving.title"));

    IEclipsePreferences prefs = JIntoCore.getPreferences();

    saveEmptyValuesButton = new Button(group, SWT.CHECK);
    saveEmptyValuesButton.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true,
        false, 2, 1));
    saveEmptyValuesButton.setText(Messages.getString("prefs.saving.emptyValues"));
    // Inverted on load: if SAVING_EMPTY_VALUES is true, the box is left unchecked.
    saveEmptyValuesButton.setSelection(!prefs.getBoolean(
        IPreferenceConstants.SAVING_EMPTY_VALUES.key(),
        IPreferenceConstants.SAVING_EMPTY_VALUES.defaultValue()));
    // The page listens to this box so that widgetSelected can enable or disable the virtual-value
    // controls that depend on it.
    saveEmptyValuesButton.addSelectionListener(this);

    showVirtualValuesButton = new Button(group, SWT.CHECK);
    showVirtualValuesButton.setLayoutData(new GridData(SWT.LEFT,
        GridData.CENTER, true, false));
    showVirtualValuesButton.setText(Messages.getString("prefs.saving.virtualValues"));
    showVirtualValuesButton.setSelection(prefs.getBoolean(
        IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.key(),
        IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.defaultValue()));
    // The virtual-value options only apply when empty values are not saved, so they start out
    // disabled unless the box is checked.
    showVirtualValuesButton.setEnabled(saveEmptyValuesButton.getSelection());

    colorButton = new ColorEditor(group);
    int r =
        prefs.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.key(),
            IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.defaultValue());
    int g =
        prefs.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN
            .key(),
            IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.defaultValue());
    int b =
        prefs.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.key(),
            IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.defaultValue());
    // The editor starts with the same stored color the static virtualTextColor was built from.
    colorButton.setColorValue(new RGB(r, g, b));
    colorButton.getButton().setEnabled(saveEmptyValuesButton.getSelection());
  }

  @Override
  public void init(IWorkbench workbench) {
    fWorkbench = workbench;
    // A new list is built on each init, so the rows always match the combos that createContents
    // will create next.
    problemClassList = new LinkedList<ProblemClass>();
    problemClassList.add(new ProblemClass(
        "prefs.problems.emptyKey.description",
        IPreferenceConstants.PROBLEMS_EMPTY_KEY, ProblemClass.Rebuild.Jinto));
    problemClassList.add(new ProblemClass(
        "prefs.problems.emptyValue.description",
        IPreferenceConstants.PROBLEMS_EMPTY_VALUE, ProblemClass.Rebuild.Jinto));
    problemClassList.add(new ProblemClass(
        "prefs.problems.leadingTrailingSpaces.description",
        IPreferenceConstants.PROBLEMS_LEADING_TRAILING_SPACES,
        ProblemClass.Rebuild.Jinto));
    problemClassList.add(new ProblemClass(
        "prefs.problems.equalCellContent.description",
        IPreferenceConstants.PROBLEMS_EQUAL_CELL_CONTENT,
        ProblemClass.Rebuild.Jinto));
    problemClassList.add(new ProblemClass(
        "prefs.problems.java.nonExistingKey",
        IPreferenceConstants.PROBLEMS_JAVA_NON_EXISTING_KEY,
        ProblemClass.Rebuild.JDT));
  }

  @Override
  protected void performDefaults() {
    // Reads the default scope and only changes the widgets; nothing is written until performOk
    // runs.
    IEclipsePreferences prefs = JIntoCore.getDefaultPreferences();

    saveEmptyValuesButton.setSelection(!prefs.getBoolean(
        IPreferenceConstants.SAVING_EMPTY_VALUES.key(),
        IPreferenceConstants.SAVING_EMPTY_VALUES.defaultValue()));

    showVirtualValuesButton.setSelection(prefs.getBoolean(
        IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.key(),
        IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.defaultValue()));

    int r =
        prefs.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.key(),
            IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.defaultValue());
    int g =
        prefs.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN
            .key(),
            IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.defaultValue());
    int b =
        prefs.getInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.key(),
            IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.defaultValue());
    colorButton.setColorValue(new RGB(r, g, b));
    // The enabled states are recomputed because the default may have changed the check box without
    // firing a selection event.
    showVirtualValuesButton.setEnabled(saveEmptyValuesButton.getSelection());
    colorButton.getButton().setEnabled(saveEmptyValuesButton.getSelection());

    for (int i = 0; i < problemClassList.size(); ++i) {
      problemClassList.get(i).setDefault();
    }
    fOutlineSeparatorCombo.setText(String.valueOf((char) prefs.getInt(
        IPreferenceConstants.OUTLINE_SEPARATOR.key(),
        IPreferenceConstants.OUTLINE_SEPARATOR.defaultValue())));
    fIncludeHeaders.setSelection(prefs.getBoolean(
        IPreferenceConstants.SAVING_INCLUDE_HEADER.key(),
        IPreferenceConstants.SAVING_INCLUDE_HEADER.defaultValue()));
    super.performDefaults();
  }

  @Override
  public boolean performOk() {
    IEclipsePreferences prefs = JIntoCore.getPreferences();

    boolean needRebuildJinto = false;
    boolean needRebuildJava = false;
    // Each row compares its stored value with its combo. The flags are only ever set to true, so
    // one changed row of a given kind is enough to trigger that kind of rebuild.
    for (int i = 0; i < problemClassList.size(); ++i) {
      ProblemClass pc = problemClassList.get(i);
      switch (pc.needsRebuild()) {
        case Jinto:
          needRebuildJinto = true;
          break;
        case JDT:
          needRebuildJava = true;
          break;
      }
    }

    if (needRebuildJava) {
      String dialogTitle = Messages.getString("prefs.problems.jdtRebuild.tite");
      String dialogMessage = Messages.getString("prefs.problems.jdtRebuild.message");

      String[] buttonLabels =
          new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL,
              IDialogConstants.CANCEL_LABEL};

      // The default button index 2 is Cancel. The result is 0 for Yes, which keeps the rebuild, 1
      // for No, which saves without rebuilding, and any other value aborts.
      MessageDialog md =
          new MessageDialog(getShell(), dialogTitle, null, dialogMessage,
              MessageDialog.QUESTION, buttonLabels, 2);

      int res = md.open();
      if (res == 1) {
        needRebuildJava = false;
      }
      else if (res != 0) {
        // Returning false keeps the dialog open, and nothing has been stored yet because every
        // write comes after this point.
        return false;
      }
    }

    // Inverted again, to match the inversion used when the box was loaded.
    prefs.putBoolean(IPreferenceConstants.SAVING_EMPTY_VALUES.key(),
        !saveEmptyValuesButton.getSelection());

    prefs.putBoolean(IPreferenceConstants.SAVING_SHOW_VIRTUAL_TEXT.key(),
        showVirtualValuesButton.getSelection());
    RGB color = colorButton.getColorValue();
    prefs.putInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_RED.key(),
        color.red);
    prefs.putInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_GREEN.key(),
        color.green);
    prefs.putInt(IPreferenceConstants.SAVING_VIRTUAL_TEXT_COLOR_BLUE.key(),
        color.blue);
    // The old color is disposed before it is replaced, so its native resource is released.
    virtualTextColor.dispose();
    virtualTextColor = new Color(Display.getCurrent(), color.red, color.green, color.blue);

    // The rows must be stored after the needsRebuild loop above, because needsRebuild compares the
    // stored value with the combo; storing first would make every row look unchanged.
    for (int i = 0; i < problemClassList.size(); ++i) {
      problemClassList.get(i).store();
    }
    // Stores the char code of the single character, for example 95 for "_".
    prefs.putInt(IPreferenceConstants.OUTLINE_SEPARATOR.key(),
        fOutlineSeparatorCombo.getText().charAt(0));
    prefs.putBoolean(IPreferenceConstants.SAVING_INCLUDE_HEADER.key(),
        fIncludeHeaders.getSelection());

    // Only editors in the active page of the active window are visited. getEditor(false) does not
    // restore editors that are not yet created; for those it returns null, which the instanceof
    // test skips.
    IEditorReference[] editorRefs =
        fWorkbench.getActiveWorkbenchWindow().getActivePage().getEditorReferences();
    for (int i = 0; i < editorRefs.length; ++i) {
      IEditorPart editor = editorRefs[i].getEditor(false);
      if (editor instanceof ResourceEditor) {
        // A problem check runs only when a JInto-type severity changed, but every resource editor
        // refreshes its table so that the saving and color options take effect.
        if (needRebuildJinto) {
          ProblemsCheckingJob job = new ProblemsCheckingJob((ResourceEditor) editor);
          job.schedule();
        }
        ((ResourceEditor) editor).refreshTable(false);
      }
    }

    if (needRebuildJava) {
      // Scheduled after the preferences are stored, so the build sees the new JDT severity.
      BuildJob job = new BuildJob(Messages.getString("prefs.buildJob.name"));
      job.schedule();
    }

    return true;
  }

  /**
   * Returns the color used to render virtual values.
   * 
   * @return The color used to render virtual values
   */
  public static Color getVirtualTextColor() {
    return virtualTextColor;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    showVirtualValuesButton.setEnabled(saveEmptyValuesButton.getSelection());
    colorButton.getButton().setEnabled(saveEmptyValuesButton.getSelection());
  }

  @Override
  public void widgetDefaultSelected(SelectionEvent e) {}

  /**
   * A background job in the manual-build family that cancels any other pending BuildJob and then
   * runs a full workspace build.
   */
  private static final class BuildJob extends Job {

    BuildJob(String name) {
      super(name);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
      // Locking on the class object stops two BuildJobs from scanning at the same time. The job
      // that gets the lock cancels every other BuildJob it finds, so repeated OKs end up in a
      // single build.
      synchronized (this.getClass()) {
        if (monitor.isCanceled()) {
          return Status.CANCEL_STATUS;
        }
        Job[] jobs = Job.getJobManager().find(ResourcesPlugin.FAMILY_MANUAL_BUILD);
        for (int i = 0; i < jobs.length; ++i) {
          Job j = jobs[i];
          if ((j != this) && (j instanceof BuildJob)) {
            j.cancel();
          }
        }
      }
      try {
        // Two work units are declared, and both are handed to the sub-monitor that drives the
        // build.
        monitor.beginTask(Messages.getString("prefs.buildJob.taskName"), 2);
        ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.FULL_BUILD,
            new SubProgressMonitor(monitor, 2));
      }
      catch (CoreException e) {
        // A failed build returns the status carried by the exception rather than OK.
        return e.getStatus();
      }
      catch (OperationCanceledException e) {
        return Status.CANCEL_STATUS;
      }
      finally {
        // Runs on success, on failure and on cancel, so the monitor is always closed.
        monitor.done();
      }
      return Status.OK_STATUS;
    }

    @Override
    public boolean belongsTo(Object family) {
      // Compares by reference against the shared family object, which lets find() in run locate
      // this job.
      if (ResourcesPlugin.FAMILY_MANUAL_BUILD == family) {
        return true;
      }
      return false;
    }

  }

  /**
   * One severity row: a label and a read-only combo whose selection index is the value that is
   * stored. The item order (ignore, warning, error) therefore maps to the stored ints 0, 1 and 2,
   * for example a stored 2 selects "error".
   */
  static class ProblemClass {
    enum Rebuild {
      NoRebuild, Jinto, JDT
    }

    private String descriptionID;
    private PreferenceValue<Integer> preferencesID;
    private Combo combo;
    private IEclipsePreferences preferences;
    /**
     * Tells performOk which rebuild a change in this row needs.
     */
    private Rebuild fRebuildType;

    ProblemClass(String descriptionID,
        PreferenceValue<Integer> preferencesID, Rebuild rebuildType) {
      this.descriptionID = descriptionID;
      this.preferencesID = preferencesID;
      // Bound to the instance scope, where store() writes and needsRebuild() reads.
      preferences = JIntoCore.getPreferences();
      fRebuildType = rebuildType;
    }

    void createContent(Composite parent) {
      Label label = new Label(parent, SWT.LEFT);
      label.setText(Messages.getString(descriptionID));
      label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
      combo = new Combo(parent, SWT.READ_ONLY);
      combo.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, false,
          false));

      combo.add(Messages.getString("prefs.problems.ignore"));
      combo.add(Messages.getString("prefs.problems.warning"));
      combo.add(Messages.getString("prefs.problems.error"));
      // The stored int is used directly as the index. SWT's Combo.select ignores an index out of
      // range, which leaves no item selected.
      combo.select(preferences.getInt(preferencesID.key(),
          preferencesID.defaultValue()));
    }

    /**
     * Sets only the widget from the default scope; store() makes it permanent on OK.
     */
    void setDefault() {
      combo.select(JIntoCore.getDefaultPreferences().getInt(
          preferencesID.key(), preferencesID.defaultValue()));
    }

    /**
     * Returns the row's rebuild kind when the combo differs from the stored value, for example
     * stored 0 with "warning" selected, and NoRebuild when they match.
     */
    Rebuild needsRebuild() {
      if ((preferences.getInt(preferencesID.key(),
          preferencesID.defaultValue()) != combo.getSelectionIndex())) {
        return fRebuildType;
      }
      return Rebuild.NoRebuild;
    }

    void store() {
      // The selection index itself is the severity value that gets saved.
      int selection = combo.getSelectionIndex();
      preferences.putInt(preferencesID.key(), selection);
    }
  }
}
