/*
 * Collects a new resource key and one message per resource file of a bundle model, then adds that
 * row to the model and saves it. createDialogArea builds a key field with Ctrl+Space completion
 * from the existing keys, a locale-sorted table with one TableRow per resource file, and a message
 * editor below it in a sash. Selection, focus and modify listeners keep the editor and the
 * selected row in sync, and each edit runs validate to enable or disable OK. okPressed copies the
 * rows into a ResourceRow, saves the model through the workbench progress service, reloads the
 * model if saving fails, and refreshes any open ResourceEditor on it. validateEdit and
 * findResourceEditor let a caller refuse to continue while such an editor is dirty.
 */
package de.alvivik.jinto.ui.codeAssist;

import de.alvivik.jinto.core.JIntoCore;
import de.alvivik.jinto.core.Util;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceFile;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.core.preferences.IPreferenceConstants;
import de.alvivik.jinto.core.util.LocaleComparator;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.ResourceEditor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * A dialog for entering a new key.
 * 
 */
public class AddNewKeyDialog extends TitleAreaDialog {

	/**
	 * Supplies the resource files that become table rows and the existing keys used for completion
	 * and validation, and receives and saves the new row in okPressed.
	 */
	ResourceBundleModel fModel;

	/**
	 * Holds the key passed to the constructor until okPressed replaces it with the trimmed text of
	 * the key field; getKey returns it.
	 */
	private String fKey;

	/**
	 * When true and a key was given, the key field stays editable and focus is not moved to the
	 * table at start.
	 */
	private boolean fDuplicate;

	private Text fKeyField;

	/**
	 * Its input is the TableRow array set in createDialogArea; validate and okPressed cast
	 * getInput to TableRow[], so the input must stay that type.
	 */
	TableViewer fTableViewer;

	/**
	 * Created in createButtonBar and read in okPressed to decide whether messages are trimmed
	 * before they are stored.
	 */
	Button fTrimButton;

	public AddNewKeyDialog(Shell parentShell, ResourceBundleModel model, String key) {
		// With duplicate false, a non-null key makes the key field read-only.
		this(parentShell, model, key, false);
	}

	/**
	 * Creates a new dialog to enter a new key.
	 * 
	 * @param parentShell
	 * @param model
	 *            the data model for ResourceBundle that is used to determine the
	 *            ResourceFiles available
	 * @param key
	 *            the default for the key to be created
	 * @param duplicate
	 *            <tt>true</tt> if the key field stays editable
	 */
	public AddNewKeyDialog(Shell parentShell, ResourceBundleModel model, String key,
			boolean duplicate) {
		super(parentShell);
		// RESIZE is added so the user can enlarge the dialog; the sash and table fill whatever
		// space they get.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		fModel = model;
		fKey = key;
		fDuplicate = duplicate;
	}

	@Override
	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		// Enforces a minimum of 400 by 550 pixels; for example, a computed size of 350 by 600
		// becomes 400 by 600.
		return new Point(Math.max(400, size.x), Math.max(550, size.y));
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("codeAssist.quickAssist.addNewKeyDialog.title"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		setHelpAvailable(false);
		setTitle(Messages.getString("codeAssist.quickAssist.addNewKeyDialog.titleMessage",
				fModel.getFullyQualifiedName(false)));
		setMessage(Messages.getString("codeAssist.quickAssist.addNewKeyDialog.message"));
		setTitleImage(JIntoUI.getImage("addNewKeyWizard"));

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.getString("codeAssist.quickAssist.addNewKeyDialog.labelKey"));

		// The key field is read-only only when a key was given and duplicate is false; with a null
		// key it is always editable.
		int keyflags = SWT.BORDER;
		if (fKey != null && !fDuplicate)
			keyflags |= SWT.READ_ONLY;

		fKeyField = new Text(container, keyflags);
		fKeyField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		installKeyAutocompletion(fKeyField);

		final Composite tableComposite = new Composite(container, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = 2;
		tableComposite.setLayoutData(data);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		tableComposite.setLayout(layout);
		// The vertical sash holds the table above and the message editor below; their weights are
		// set later in the deferred layout runnable.
		final SashForm sashForm = new SashForm(tableComposite, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// SINGLE selection means getFirstElement is always the only selected row.
		fTableViewer = new TableViewer(sashForm, SWT.SINGLE | SWT.FULL_SELECTION);
		final Table table = fTableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		fTableViewer.setContentProvider(new ArrayContentProvider());

		TableViewerColumn localeViewer = new TableViewerColumn(fTableViewer, SWT.LEFT);
		final TableColumn localeColumn = localeViewer.getColumn();
		localeColumn.setText(Messages.getString("codeAssist.quickAssist.addNewKeyDialog.column.locale"));
		localeColumn.setResizable(false);
		localeViewer.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				TableRow tableRow = (TableRow) element;
				return tableRow.getResourceFile().getResourceKey();
			}

			@Override
			public Image getImage(Object element) {
				TableRow tableRow = (TableRow) element;
				String message = tableRow.getMessage();
				// A null or empty message shows the warning icon; validate uses the same test to
				// decide whether any row has a value.
				if (message == null || message.length() == 0) {
					return JIntoUI.getImage("warningIcon");
				}
				return JIntoUI.getImage("okIcon");
			}

		});

		TableViewerColumn messageViewer = new TableViewerColumn(fTableViewer, SWT.LEFT);
		final TableColumn messageColumn = messageViewer.getColumn();
		messageColumn.setText(Messages.getString("codeAssist.quickAssist.addNewKeyDialog.column.messages"));
		messageColumn.setResizable(false);
		messageViewer.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				TableRow tableRow = (TableRow) element;
				return tableRow.getMessage();
			}

		});

		// Rows are ordered by the locale of their resource file; isLastRowSelected and
		// tableTabNext sort with this same sorter so their notion of first, next and last matches
		// the display.
		fTableViewer.setSorter(new ViewerSorter() {

			private final LocaleComparator fComparator = new LocaleComparator();

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof TableRow && e2 instanceof TableRow) {
					Locale locale1 = ((TableRow) e1).getResourceFile().getLocaleInfos();
					Locale locale2 = ((TableRow) e2).getResourceFile().getLocaleInfos();
					return fComparator.compare(locale1, locale2);
				}
				// Elements that are not TableRow fall back to the default label-based comparison.
				return super.compare(viewer, e1, e2);
			}
		});

		// Builds one row per resource file in model index order; if the key already exists in the
		// model, each row is prefilled with that row's value for the file.
		int size = fModel.getResourceFileCount();
		TableRow[] rows = new TableRow[size];
		ResourceRow existingRow = fModel.getRow(fKey);
		for (int i = 0; i < size; i++) {
			ResourceFile current = fModel.getResourceFile(i);
			rows[i] = new TableRow(current);
			if (existingRow != null)
				rows[i].setMessage(existingRow.getColumnValue(current.getResourceKey()));
		}
		fTableViewer.setInput(rows);

		// message editor in the lower part of the sash
		final Composite messageComposite = new Composite(sashForm, SWT.NONE);
		GridLayout messageCompositeLayout = new GridLayout();
		messageCompositeLayout.marginWidth = 0;
		messageCompositeLayout.marginHeight = 0;
		messageCompositeLayout.horizontalSpacing = 0;
		messageCompositeLayout.verticalSpacing = 0;
		messageComposite.setLayout(messageCompositeLayout);
		Label separator = new Label(messageComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final Text messageText = new Text(messageComposite, SWT.MULTI | SWT.V_SCROLL
				| SWT.H_SCROLL);
		messageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The editor stays disabled until selectionChanged receives a selected row.
		messageText.setEnabled(false);
		messageText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				ISelection sel = fTableViewer.getSelection();
				if (sel instanceof IStructuredSelection) {
					TableRow selItem = (TableRow) ((IStructuredSelection) sel).getFirstElement();
					if (selItem != null) {
						// Carriage returns are removed so line breaks are stored as plain LF
						// before escaping; selectionChanged reverses this with unescapeForLabel.
						String text = messageText.getText().replaceAll("\r", "");
						selItem.setMessage(Util.escapeForLabel(text));

						// Refreshing the row updates its label and may switch its icon between
						// warning and ok.
						fTableViewer.refresh(selItem, true);
					}
				}
				// Runs even when no row is selected, so the OK state follows every edit.
				validate();
			}
		});

		// Selecting an already selected row fires no selection event, so gaining focus reloads the
		// current row into the editor.
		table.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				selectionChanged(fTableViewer.getSelection(), messageText);
			}
		});

		fTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				AddNewKeyDialog.this.selectionChanged(event.getSelection(), messageText);
			}
		});

		// Tab in the key field jumps straight to the first table row; setting doit to false
		// cancels the default traversal.
		fKeyField.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					tableTabNext(false);
					e.doit = false;
				}
			}
		});

		fKeyField.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		messageText.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				// Ctrl+Tab in the editor moves to the next row, or on the last row clears the
				// selection and focuses OK.
				if (e.detail == SWT.TRAVERSE_TAB_NEXT && (e.stateMask & SWT.CTRL) != 0) {
					// CTRL+Tab
					if (isLastRowSelected()) {
						// change focus to OK button
						fTableViewer.setSelection(new StructuredSelection());
						// Clearing the selection just before makes selectionChanged empty and
						// disable the editor; the modify event this fires finds no selected row,
						// so no row is overwritten.
						getButton(IDialogConstants.OK_ID).setFocus();
					}
					else {
						// tableTabNext fires a selection change that loads the next row; the
						// asyncExec then focuses the editor again after the current traversal
						// event is handled.
						tableTabNext(true);

						// user probably want to edit the new text
						messageText.getDisplay().asyncExec(new Runnable() {

							public void run() {
								messageText.setFocus();
							}
						});
					}
				}
			}
		});

		messageText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+Enter
				if (e.stateMask == SWT.CONTROL && e.character == SWT.CR) {
					if (getButton(IDialogConstants.OK_ID).isEnabled())
						buttonPressed(IDialogConstants.OK_ID);
					// The key is swallowed even when OK is disabled and nothing is submitted.
					e.doit = false;
				}
			}
		});

		// Column sizing is deferred until the dialog is laid out, so the table's client area has
		// its real size.
		parent.getDisplay().asyncExec(new Runnable() {

			public void run() {
				table.setRedraw(false);
				localeColumn.pack();
				messageColumn.pack();
				Rectangle clientArea = table.getClientArea();
				int width = clientArea.width;
				// When more rows exist than fit, the scroll bar width is subtracted; for example,
				// a height of 200 with 20-pixel items shows 10 rows, so 12 rows need a scroll bar.
				if (table.getItemCount() > clientArea.height / table.getItemHeight()) {
					ScrollBar verticalBar = table.getVerticalBar();
					if (verticalBar != null)
						width -= verticalBar.getSize().x;
				}
				int indexWidth = localeColumn.getWidth() + table.getGridLineWidth();
				// Width left for the message column; for example, a 400-pixel client area with an
				// 80-pixel locale column and 1-pixel grid line leaves 319.
				int partnerWidth = width - indexWidth;
				int messageColumnWidth = messageColumn.getWidth();

				// The message column is widened to fill the rest but never shrunk below its packed
				// width; a packed width of 200 becomes 319 in the example above.
				int max = Math.max(messageColumnWidth, partnerWidth);
				if (messageColumnWidth != max) {
					messageColumn.setWidth(max);
				}
				table.setRedraw(true);

				// Height the table needs for all rows; for example, header 20, five items of 18
				// plus a 1-pixel grid line giving 95, and trim 4 give 119.
				int tableHeight = table.getHeaderHeight() + table.getItemCount()
						* (table.getItemHeight() + table.getGridLineWidth())
						+ table.computeTrim(0, 0, 0, 0).height;
				Rectangle sashClientArea = sashForm.getClientArea();
				// Only when the table fits is the sash split; with a 400-pixel sash the weights
				// 119 and 281 give the table just the height it needs and the editor the rest.
				if (tableHeight < sashClientArea.height) {
					sashForm.setWeights(new int[] { tableHeight,
							sashClientArea.height - tableHeight });
				}
			}
		});

		if (fKey != null) {
			// Setting the text fires the key field's modify listener and so validate, before the
			// OK button exists.
			fKeyField.setText(fKey);
			// Selecting the first row loads its message into the editor and focuses it, because
			// the key is already fixed.
			if (!fDuplicate)
				// give focus to the message table
				tableTabNext(false);
		}
		return area;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite buttonBar = new Composite(parent, SWT.NONE);
		// The left column holds the trim checkbox, the right one the standard buttons.
		GridLayout layout = new GridLayout(2, false); // 2 columns
		layout.marginLeft = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		buttonBar.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		buttonBar.setLayoutData(data);
		buttonBar.setFont(parent.getFont());

		fTrimButton = new Button(buttonBar, SWT.CHECK);
		fTrimButton.setText(Messages.getString("codeAssist.quickAssist.addNewKeyDialog.trimValues"));
		// The checkbox starts from the stored preference, and each toggle writes it back at once,
		// whether the dialog ends with OK or Cancel.
		boolean trimValues = JIntoCore.getPreferences().getBoolean(
				IPreferenceConstants.ADD_NEW_KEY_DIALOG_TRIM_VALUES.key(),
				IPreferenceConstants.ADD_NEW_KEY_DIALOG_TRIM_VALUES.defaultValue());
		fTrimButton.setSelection(trimValues);
		fTrimButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				JIntoCore.getPreferences().putBoolean(
						IPreferenceConstants.ADD_NEW_KEY_DIALOG_TRIM_VALUES.key(),
						fTrimButton.getSelection());
			}
		});

		// The standard buttons are created inside this composite, and their composite is made to
		// take the remaining width beside the checkbox.
		Control result = super.createButtonBar(buttonBar);
		data = (GridData) result.getLayoutData();
		data.grabExcessHorizontalSpace = true;

		// OK starts disabled; only validate enables it.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		return buttonBar;
	}

	/**
	 * installs the autocompletion for the text field
	 * 
	 * @param field
	 */
	private void installKeyAutocompletion(Text field) {
		// Every existing key in the model becomes a completion proposal.
		List allRowKeys = new LinkedList();
		Iterator iter = fModel.getRowKeys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			allRowKeys.add(key);
		}

		TextContentAdapter contentAdapter = new TextContentAdapter();
		SimpleContentProposalProvider proposalProvider = new SimpleContentProposalProvider(
				(String[]) allRowKeys.toArray(new String[allRowKeys.size()]));

		// Filtering narrows the proposal list to the keys matching what has been typed.
		proposalProvider.setFiltering(true);

		KeyStroke keyStroke = KeyStroke.getInstance(SWT.CTRL, SWT.SPACE);
		// With no auto-activation characters, the popup opens only through Ctrl+Space.
		ContentProposalAdapter adapter = new ContentProposalAdapter(field, contentAdapter,
				proposalProvider, keyStroke, null);
		// Keys typed while the popup is open still reach the text field.
		adapter.setPropagateKeys(true);
		// An accepted proposal replaces the whole field content rather than inserting at the
		// caret.
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		adapter.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				return ((IContentProposal) element).getContent();
			}

			@Override
			public Image getImage(Object element) {
				return JIntoUI.getImage("key");
			}

		});

		// show a content assist hint on the field
		ControlDecoration contentProposal = new ControlDecoration(field, SWT.TOP | SWT.LEFT);
		FieldDecorationRegistry registry = FieldDecorationRegistry.getDefault();
		FieldDecoration decoration = registry.getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL);
		contentProposal.setImage(decoration.getImage());
		// The hint appends the formatted key stroke to the standard content-assist description and
		// shows only while the field has focus.
		contentProposal.setDescriptionText(decoration.getDescription() + " ("
				+ keyStroke.format() + ")");
		contentProposal.setShowOnlyOnFocus(true);
	}

	/**
	 * validates the dialog and enables or disables the ok button and the error
	 * message
	 */
	void validate() {
		String errorMessage = null;

		// Checks are ordered: an empty key is reported first, an existing key only when the key is
		// not empty; the key is trimmed the same way okPressed trims it.
		String key = fKeyField.getText().trim();
		if (key.length() == 0) {
			errorMessage = Messages.getString("codeAssist.quickAssist.addNewKeyDialog.keyEmpty");
		}
		if (errorMessage == null && fModel.getRow(key) != null) {
			errorMessage = Messages.getString("codeAssist.quickAssist.addNewKeyDialog.keyExists");
		}
		// OK also needs at least one row with a non-empty message; for example, a new key with
		// every row empty shows no error but keeps OK disabled.
		boolean entryFound = false;
		TableRow[] rows = (TableRow[]) fTableViewer.getInput();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].getMessage() != null && rows[i].getMessage().length() > 0) {
				// found at least a valid message
				entryFound = true;
				break;
			}
		}

		setErrorMessage(errorMessage);

		Button okButton = getButton(IDialogConstants.OK_ID);
		// The button is null while the dialog area is built, because createButtonBar runs after
		// createDialogArea.
		if (okButton != null) {
			okButton.setEnabled(entryFound && (errorMessage == null));
		}
	}

	/**
	 * copies the text from the selection to the text field
	 * 
	 * @param sel
	 * @param messageText
	 */
	void selectionChanged(ISelection sel, final Text messageText) {
		if (sel instanceof IStructuredSelection) {
			TableRow selItem = (TableRow) ((IStructuredSelection) sel).getFirstElement();
			if (selItem != null) {
				// Loads the selected row's message without the escaping used for storage and with
				// CR removed, then selects all of it and focuses the editor.
				if (!messageText.isEnabled())
					messageText.setEnabled(true);
				String text = selItem.getMessage();
				// A row with no message yet is shown as an empty editor.
				if (text == null)
					text = "";
				text = Util.unescapeForLabel(text);
				text = text.replaceAll("\r", "");
				// Setting the text fires the editor's modify listener, which stores the text back
				// into the same row in escaped form and runs validate.
				messageText.setText(text);
				messageText.setSelection(0, messageText.getText().length());
				messageText.setFocus();
			}
			else {
				// An empty selection clears and disables the editor.
				messageText.setText("");
				messageText.setEnabled(false);
			}
		}
	}

	/**
	 * checks if the last row is selected
	 * 
	 * @return <tt>true</tt> if the last row is selected
	 */
	boolean isLastRowSelected() {
		// Expects at least one row; returns true only when the selected row is the last one in
		// sorted order.
		Object selectedRow = null;
		ISelection sel = fTableViewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			selectedRow = ((IStructuredSelection) sel).getFirstElement();
		}
		Object input = fTableViewer.getInput();
		Object[] children = ((IStructuredContentProvider) fTableViewer.getContentProvider()).getElements(input);
		// Sorting with the viewer's own sorter makes the array order match the displayed order.
		fTableViewer.getSorter().sort(fTableViewer, children);
		return children[children.length - 1].equals(selectedRow);
	}

	/**
	 * selects the next (or the first) table entry
	 * 
	 * @param next
	 *            <tt>true</tt> if the next entry should be selected, otherwise
	 *            (at least) the first entry is selected
	 */
	void tableTabNext(boolean next) {
		// Selects the first row in sorted order, or with next the row after the current one.
		Object input = fTableViewer.getInput();
		Object[] children = ((IStructuredContentProvider) fTableViewer.getContentProvider()).getElements(input);
		fTableViewer.getSorter().sort(fTableViewer, children);

		Object select = children[0];

		if (next) {
			ISelection sel = fTableViewer.getSelection();
			if (sel instanceof IStructuredSelection) {
				Object selectedRow = ((IStructuredSelection) sel).getFirstElement();
				for (int i = 0; i < children.length; i++) {
					if (children[i].equals(selectedRow)) {
						// On the last row the index check fails and select keeps the first row, so
						// with three rows and the third selected, the first is chosen; with no
						// selection the first is chosen as well.
						if (i + 1 < children.length) {
							select = children[i + 1];
						}
						break;
					}
				}
			}
		}
		// Setting the selection fires the selection listener, which loads the row into the editor.
		fTableViewer.setSelection(new StructuredSelection(select));
	}

	@Override
	protected void okPressed() {
		// The trimmed key is kept in fKey before saving, so getKey returns it even when saving
		// then fails.
		fKey = fKeyField.getText().trim();
		TableRow[] input = (TableRow[]) fTableViewer.getInput();

		// copy the values from the table
		ResourceRow row = new ResourceRow(fKey, fModel);
		for (int i = 0; i < input.length; i++) {
			String resourceKey = input[i].getResourceFile().getResourceKey();
			String message = input[i].getMessage();
			if (message != null) {
				if (fTrimButton.getSelection())
					message = message.trim();
				row.setColumnValue(resourceKey, message, false);
			}
		}
		fModel.addRow(fKey, row, false);

		// The save runs in the UI thread and cannot be cancelled.
		IProgressService ps = PlatformUI.getWorkbench().getProgressService();
		try {
			ps.run(false, false, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {

					// The two saving preferences are read at save time and passed to the model.
					boolean savingEmptyValues = JIntoCore.getPreferences().getBoolean(
							IPreferenceConstants.SAVING_EMPTY_VALUES.key(),
							IPreferenceConstants.SAVING_EMPTY_VALUES.defaultValue());

					boolean savingIncludeHeader = JIntoCore.getPreferences().getBoolean(
							IPreferenceConstants.SAVING_INCLUDE_HEADER.key(),
							IPreferenceConstants.SAVING_INCLUDE_HEADER.defaultValue());

					// error stays true if save throws any exception, so the finally block reloads
					// the model from its files to drop the added row; failures during that reload
					// are ignored.
					boolean error = true;
					try {
						fModel.save(monitor, savingEmptyValues, savingIncludeHeader);
						error = false;
					}
					catch (IOException e) {
						throw new InvocationTargetException(e);
					}
					catch (CoreException e) {
						throw new InvocationTargetException(e);
					}
					finally {
						if (error) {
							// something went wrong, reset to old values
							try {
								fModel.load();
							}
							catch (Throwable th) {
								// ignore
							}
						}
						// Any open editor on this model is refreshed, dirty or not, after both
						// success and failure.
						ResourceEditor resourceEditor = findResourceEditor(fModel, false);
						if (resourceEditor != null) {
							resourceEditor.refreshTable(true);
						}
					}
				}
			});
			// The dialog closes only after a successful save; on failure it stays open with the
			// entered values.
			super.okPressed();
		}
		catch (InvocationTargetException e) {
			// The cause of the wrapped exception is logged and shown, or the wrapper itself when
			// it has no cause.
			Throwable cause = e.getCause();
			if (cause == null)
				cause = e;
			IStatus status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR,
					"Exception occurred", cause);
			JIntoUI.getDefault().getLog().log(status);
			ErrorDialog.openError(getShell(), Messages.getString("error.dialog.title"),
					Messages.getString("error.saving"), status);
		}
		catch (InterruptedException e) {
			IStatus status = new Status(IStatus.ERROR, JIntoUI.getID(), IStatus.ERROR,
					"IOException occurred", e);
			JIntoUI.getDefault().getLog().log(status);
			ErrorDialog.openError(getShell(), Messages.getString("error.dialog.title"),
					Messages.getString("error.saving"), status);
		}
	}

	/**
	 * checks if the edited file is dirty and notifies the user if so
	 */
	public boolean validateEdit() {
		// Returns false and informs the user when a dirty ResourceEditor on this model is open in
		// the active page; otherwise returns true.
		ResourceEditor resourceEditor = findResourceEditor(fModel, true);
		if (resourceEditor != null) {
			String title = Messages.getString("codeAssist.quickAssist.addNewKeyDialog.dirtyInfo.title");
			String message = Messages.getString("codeAssist.quickAssist.addNewKeyDialog.dirtyInfo.message");
			MessageDialog.openInformation(getParentShell(), title, message);
			return false;
		}
		return true;
	}

	/**
	 * Finds the ResourceEditor for the given model. Optionally finds only dirty
	 * editors and their parts.
	 * 
	 * @param model
	 * @param onlyDirty
	 * @return <tt>null</tt> if none found
	 */
	ResourceEditor findResourceEditor(ResourceBundleModel model, boolean onlyDirty) {
		// Only the active window and page are searched; without either, null is returned.
		IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (win == null)
			return null;

		IWorkbenchPage page = win.getActivePage();
		if (page == null)
			return null;

		IEditorReference[] editors = page.getEditorReferences();
		for (IEditorReference reference : editors) {
			if (onlyDirty && !reference.isDirty())
				continue;

			// Passing true restores the editor part when it has not been created yet, so it can be
			// compared by model.
			IEditorPart part = reference.getEditor(true);
			if (part != null && part instanceof ResourceEditor) {
				// Editors match by model equality, and the first match in reference order is
				// returned.
				if (model.equals(((ResourceEditor) part).getResourceDataModel())) {
					return (ResourceEditor) part;
				}
			}
		}
		return null;
	}

	public String getKey() {
		// Returns the constructor's key until okPressed replaces it with the trimmed entered key.
		return fKey;
	}

	/**
	 * Pairs one resource file with the message being edited for it; the message stays null until
	 * set and is kept in the escaped form written by the editor's modify listener.
	 */
	private static class TableRow {

		private ResourceFile fResourceFile;

		private String fMessage;

		public TableRow(ResourceFile resourceFile) {
			fResourceFile = resourceFile;
			fMessage = null;
		}

		public ResourceFile getResourceFile() {
			return fResourceFile;
		}

		public String getMessage() {
			return fMessage;
		}

		public void setMessage(String message) {
			fMessage = message;
		}
	}

}
