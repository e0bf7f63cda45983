/*
 * Find dialog whose search options live in a persistent dialog-settings section that the widgets
 * and the Find button both use. The constructor fetches that section, or creates it with defaults.
 * createDialogArea builds each widget from the stored values. widgetSelected writes each user
 * change back into the section as it happens. On Find, buttonPressed reads the options back from
 * the section rather than from the widgets and hands them to the IFindProvider, so the section and
 * the widgets must stay in step.
 */
package de.alvivik.jinto.ui.editor.find;

import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.text.FindReplaceDocumentAdapterContentProposalProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.fieldassist.ContentAssistCommandAdapter;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;

public class FindDialog extends Dialog implements SelectionListener {
	/**
	 * Key of the dialog-settings section, so options and search history carry over between dialog
	 * openings.
	 */
	public static final String SETTINGS_SECTION_ID = "de.alvivik.jinto.findDialog";

	private final static String DIRECTION_ID = "direction";

	public final static String CASE_SENSITIVE_ID = "caseSensitive";

	public final static String WRAP_SEARCH_ID = "wrapSearch";

	public final static String REGEX_SEARCH_ID = "regexSearch";

	public final static String SEARCH_HISTORY_ID = "searchHistory";

	public final static String SEARCH_SCOPE_ID = "searchScope";

	/**
	 * Custom button id for Find; buttonPressed dispatches on it next to IDialogConstants.CLOSE_ID.
	 */
	private final static int FIND_ID = 90000;

	private final static String FIND_LABEL = Messages
			.getString("find.button.label");

	private Combo fFindCombo;

	private IDialogSettings fSettings;

	private IFindProvider fFindProvider;
	private Label fStatusLabel;
	private ContentAssistCommandAdapter fContentAssistFindField;
	/**
	 * Lists the provider's scope values; it is enabled only while the column-scope radio button is
	 * selected.
	 */
	Combo fScopeCombo;

	/**
	 * Create the dialog.
	 * 
	 * @param shell
	 * @param findProvider
	 */
	public FindDialog(Shell shell, IFindProvider findProvider) {
		super(shell);
		fFindProvider = findProvider;

		// create dialog settings
		IDialogSettings dialogSettings = JIntoUI.getDefault()
				.getDialogSettings();
		fSettings = dialogSettings.getSection(SETTINGS_SECTION_ID);
		// First use: seed the section so the later getInt and getBoolean reads find defined
		// values, namely forward direction (0), all options off and a null scope, which means
		// search everywhere.
		if (fSettings == null) {
			fSettings = dialogSettings.addNewSection(SETTINGS_SECTION_ID);
			// fill section
			fSettings.put(DIRECTION_ID, 0);
			fSettings.put(CASE_SENSITIVE_ID, false);
			fSettings.put(WRAP_SEARCH_ID, false);
			fSettings.put(REGEX_SEARCH_ID, false);
			fSettings.put(SEARCH_SCOPE_ID, (String) null);
		}
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = this.convertHorizontalDLUsToPixels(7);
		area.setLayout(layout);

		// Order matters: createOptionsGroup enables or disables fContentAssistFindField, which
		// exists only after createFindComposite has run.
		createFindComposite(area);
		createDirectionGroup(area);
		createScopeGroup(area);
		createOptionsGroup(area);

		// add empty line and status label
		Label placeholder = new Label(area, SWT.SEPARATOR | SWT.HORIZONTAL);
		// The invisible separator only adds an empty row of spacing above the status label.
		placeholder.setVisible(false);
		placeholder.setLayoutData(new GridData(SWT.CENTER,
				SWT.CENTER, false, false, 2, 1));
		// buttonPressed fills this label with an error text when nothing is found and clears it
		// after a successful find.
		fStatusLabel = new Label(area, SWT.LEFT);
		fStatusLabel.setLayoutData(new GridData(GridData.FILL,
				SWT.CENTER, true, false, 2, 1));
		return area;
	}

	private void createFindComposite(Composite parent) {
		Composite findComposite = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		findComposite.setLayoutData(gd);
		findComposite.setLayout(new GridLayout(2, false));

		Label findLabel = new Label(findComposite, SWT.NONE);
		findLabel.setLayoutData(new GridData(GridData.BEGINNING,
				SWT.CENTER, false, false));
		findLabel.setText(Messages.getString("find.label.text"));

		// create content assistant
		ComboContentAdapter contentAdapter = new ComboContentAdapter();
		FindReplaceDocumentAdapterContentProposalProvider findProposer = new FindReplaceDocumentAdapterContentProposalProvider(
				true);
		// fields
		fFindCombo = new Combo(findComposite, SWT.DROP_DOWN | SWT.BORDER);
		// Content-assist proposals for the find field, opened through the standard content-assist
		// command; the regex option switches it on or off.
		fContentAssistFindField = new ContentAssistCommandAdapter(fFindCombo,
				contentAdapter, findProposer,
				ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS,
				new char[0], true);

		GridData findGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		findGridData.widthHint = 150;
		fFindCombo.setLayoutData(findGridData);

		// buttonPressed stores the history newest first, so selecting item 0 shows the last
		// search, and selecting its whole text lets typing replace it. With no stored history the
		// combo starts empty.
		String[] items = fSettings.getArray(SEARCH_HISTORY_ID);
		if (items != null) {
			fFindCombo.setItems(items);
			fFindCombo.select(0);
			fFindCombo.setSelection(new Point(0, fFindCombo.getText().length()));
		}
	}

	private void createDirectionGroup(Composite area) {
		Group directionGroup = new Group(area, SWT.SHADOW_ETCHED_IN);
		GridData gd = new GridData(GridData.FILL, SWT.CENTER, true, true);
		directionGroup.setLayoutData(gd);
		directionGroup.setLayout(new GridLayout(1, false));
		directionGroup.setText(Messages.getString("find.direction.label"));

		// Only the stored value 0 means forward; any other value, such as the 1 written by
		// widgetSelected, selects the backward button.
		boolean downwardsSearch = fSettings.getInt(DIRECTION_ID) == 0;

		Button button = new Button(directionGroup, SWT.RADIO | SWT.LEFT);
		button.setText(Messages.getString("find.direction.forward"));
		GridData buttonGD = new GridData(GridData.BEGINNING, SWT.CENTER,
				false, false);
		button.setLayoutData(buttonGD);
		// widgetSelected tells the widgets apart by this data string, so the two must match
		// exactly.
		button.setData("forwardRadioButton");
		button.addSelectionListener(this);
		button.setSelection(downwardsSearch);

		button = new Button(directionGroup, SWT.RADIO | SWT.LEFT);
		button.setText(Messages.getString("find.direction.backward"));
		buttonGD = new GridData(GridData.BEGINNING, SWT.CENTER, false,
				false);
		button.setLayoutData(buttonGD);
		button.setData("backwardRadioButton");
		button.addSelectionListener(this);
		button.setSelection(!downwardsSearch);
	}

	private void createScopeGroup(Composite area) {
		Group scopeGroup = new Group(area, SWT.SHADOW_ETCHED_IN);
		GridData gd = new GridData(GridData.FILL, SWT.CENTER, true, true);
		scopeGroup.setLayoutData(gd);
		scopeGroup.setLayout(new GridLayout(2, false));
		scopeGroup.setText(Messages.getString("find.scope.label"));

		// The scope is kept as one of the provider's scope strings; null or an empty string means
		// search in all of them.
		String scopeValue = fSettings.get(SEARCH_SCOPE_ID);

		Button button = new Button(scopeGroup, SWT.RADIO | SWT.LEFT);
		button.setText(Messages.getString("find.scope.all"));
		GridData buttonGD = new GridData(GridData.BEGINNING, SWT.CENTER,
				false, false);
		buttonGD.horizontalSpan = 2;
		button.setLayoutData(buttonGD);
		button.setData("allScopeRadioButton");
		button.addSelectionListener(this);
		// The two radio buttons get opposite tests, so exactly one of them starts selected.
		button.setSelection(scopeValue == null || scopeValue.length() == 0);

		Button columnScopeButton = new Button(scopeGroup, SWT.RADIO | SWT.LEFT);
		columnScopeButton.setLayoutData(new GridData(GridData.BEGINNING,
				SWT.CENTER, false, false));
		columnScopeButton.setData("columnScopeRadioButton");
		columnScopeButton.addSelectionListener(this);
		columnScopeButton
				.setSelection(scopeValue != null && scopeValue.length() > 0);

		fScopeCombo = new Combo(scopeGroup, SWT.BORDER | SWT.READ_ONLY);
		fScopeCombo.setLayoutData(new GridData(GridData.FILL, SWT.CENTER,
				true, false));
		fScopeCombo.setData("scopeCombo");
		fScopeCombo.addSelectionListener(this);
		String[] scopeValues = fFindProvider.getScopeValues();
		// If the stored scope is not among the provider's current values, or is null, the combo
		// falls back to the first entry. Example: stored "b" with values {"a", "b"} gives index 1.
		int selectedIndex = 0;
		if (scopeValue != null) {
			for (int i = 0; i < scopeValues.length; i++) {
				if (scopeValues[i].equals(scopeValue)) {
					selectedIndex = i;
					break;
				}
			}
		}

		fScopeCombo.setItems(scopeValues);
		fScopeCombo.select(selectedIndex);
		// Follows the radio state at open; widgetSelected keeps it in step afterwards.
		fScopeCombo.setEnabled(columnScopeButton.getSelection());

	}

	private void createOptionsGroup(Composite area) {
		Group optionsGroup = new Group(area, SWT.SHADOW_ETCHED_IN);
		GridData gd = new GridData(GridData.FILL, SWT.CENTER, true, true);
		optionsGroup.setLayoutData(gd);
		optionsGroup.setLayout(new GridLayout(2, false));
		optionsGroup.setText(Messages.getString("find.options.label"));

		Button checkBox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
		checkBox.setText(Messages.getString("find.options.caseSensitive"));
		GridData checkBoxGD = new GridData(GridData.BEGINNING,
				SWT.CENTER, false, false);
		checkBox.setLayoutData(checkBoxGD);
		checkBox.setData("caseSensitiveCheckBox");
		checkBox.addSelectionListener(this);
		checkBox.setSelection(fSettings.getBoolean(CASE_SENSITIVE_ID));

		checkBox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
		checkBox.setText(Messages.getString("find.options.wrapSearch"));
		checkBoxGD = new GridData(GridData.BEGINNING, SWT.CENTER, false,
				false);
		checkBox.setLayoutData(checkBoxGD);
		checkBox.setData("wrapSearchCheckBox");
		checkBox.addSelectionListener(this);
		checkBox.setSelection(fSettings.getBoolean(WRAP_SEARCH_ID));

		checkBox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
		checkBox.setText(Messages.getString("find.options.regexSearch"));
		checkBoxGD = new GridData(GridData.BEGINNING, SWT.CENTER, false,
				false);
		checkBox.setLayoutData(checkBoxGD);
		checkBox.setData("regexSearchCheckBox");
		checkBox.addSelectionListener(this);
		boolean useRegEx = fSettings.getBoolean(REGEX_SEARCH_ID);
		checkBox.setSelection(useRegEx);
		// Content assist is offered only while regex search is on, matching what widgetSelected
		// does when the box is toggled.
		fContentAssistFindField.setEnabled(useRegEx);

	}

	protected void createButtonsForButtonBar(Composite parent) {
		// create Find and Close buttons
		createButton(parent, FIND_ID, FIND_LABEL, true);
		createButton(parent, IDialogConstants.CLOSE_ID,
				IDialogConstants.CLOSE_LABEL, false);
	}

	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		// An empty search text does nothing: no history change, no find call and no status update.
		case FIND_ID: {
			String findString = fFindCombo.getText();
			if (findString.length() > 0) {
				// put at the first position in combo history
				for (int i = 0; i < fFindCombo.getItemCount(); i++) {
					String item = fFindCombo.getItem(i);
					if (item.equals(findString)) {
						fFindCombo.remove(i);
						break;
					}
				}
				fFindCombo.add(findString, 0);
				// Puts the searched text back into the edit field after the item list has been
				// rearranged.
				fFindCombo.setText(findString);

				// put combo item list in settings
				fSettings.put(SEARCH_HISTORY_ID, fFindCombo.getItems());

				// The options come from the settings section, which widgetSelected keeps current,
				// not from the widgets.
				boolean downwardsSearch = fSettings.getInt(DIRECTION_ID) == 0;
				boolean caseSensitive = fSettings.getBoolean(CASE_SENSITIVE_ID);
				boolean wrapSearch = fSettings.getBoolean(WRAP_SEARCH_ID);
				boolean regEx = fSettings.getBoolean(REGEX_SEARCH_ID);
				String scope = fSettings.get(SEARCH_SCOPE_ID);

				boolean found = fFindProvider.find(findString,
						downwardsSearch, caseSensitive, wrapSearch, regEx,
						scope);

				// The status only reflects the latest search: it is cleared on a match and
				// replaced by the error text otherwise.
				if (found) {
					fStatusLabel.setText("");
				} else {
					fStatusLabel.setText(Messages
							.getString("find.dialog.error"));
				}
			}
			break;
		}
		// Close only closes the dialog; every option was already written to the settings section
		// when it changed.
		case IDialogConstants.CLOSE_ID: {
			close();
			break;
		}
		}
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("find.dialog.title")); //$NON-NLS-1$
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing
	}

	public void widgetSelected(SelectionEvent e) {
		// Every widget this dialog listens to carries a string from setData; that string picks the
		// branch below.
		String name = (String) ((Widget) e.getSource()).getData();
		if (name.equals("forwardRadioButton")) {
			fSettings.put(DIRECTION_ID, 0);
		} else if (name.equals("backwardRadioButton")) {
			fSettings.put(DIRECTION_ID, 1);
		} else if (name.equals("caseSensitiveCheckBox")) {
			// The checkboxes flip the stored value instead of reading the button. This is only
			// correct because createOptionsGroup started each checkbox from that same stored
			// value.
			fSettings.put(CASE_SENSITIVE_ID, !fSettings
					.getBoolean(CASE_SENSITIVE_ID));
		} else if (name.equals("wrapSearchCheckBox")) {
			fSettings.put(WRAP_SEARCH_ID, !fSettings
					.getBoolean(WRAP_SEARCH_ID));
		} else if (name.equals("regexSearchCheckBox")) {
			fSettings.put(REGEX_SEARCH_ID, !fSettings
					.getBoolean(REGEX_SEARCH_ID));
			// The content-assist state follows the checkbox's actual selection.
			fContentAssistFindField.setEnabled(((Button) e.widget)
					.getSelection());
		} else if (name.equals("allScopeRadioButton")) {
			// A null scope means search in all scopes, and the column combo is locked.
			fSettings.put(SEARCH_SCOPE_ID, (String) null);
			fScopeCombo.setEnabled(false);
		} else if (name.equals("columnScopeRadioButton")) {
			// Switching to column scope stores the scope currently picked in the combo, so the
			// scope is kept even if the combo is never touched.
			fSettings.put(SEARCH_SCOPE_ID, fScopeCombo.getItem(fScopeCombo
					.getSelectionIndex()));
			fScopeCombo.setEnabled(true);
		} else if (name.equals("scopeCombo")) {
			// Choosing another combo entry while column scope is active replaces the stored scope.
			fSettings.put(SEARCH_SCOPE_ID, fScopeCombo.getItem(fScopeCombo
					.getSelectionIndex()));
		}
	}
}
