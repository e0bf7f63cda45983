package de.alvivik.jinto.ui.editor;

import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.ui.JIntoUI;
import de.alvivik.jinto.ui.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Resizable dialog for editing one key or value. When editing a key, the text is validated on
 * every key release and OK stays disabled while it is invalid.
 */
public class EditorDialog extends Dialog implements KeyListener {

    private Text fText;

    private CLabel fErrorLabel;

    private final String fTitle;

    private String fValue;

    private ResourceEditor fEditor;

    private boolean fIsKey;

    public EditorDialog(Shell shell, String title, String value,
            ResourceEditor editor, boolean isKey) {
        super(shell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        fTitle = title;
        fValue = value;
        fEditor = editor;
        fIsKey = isKey;
    }

    public String getValue() {
        return fValue;
    }

    protected Point getInitialSize() {
        return new Point(450, 300);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        if (fTitle != null) {
            newShell.setText(fTitle);
        }
    }

    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout());

        fErrorLabel = new CLabel(composite, SWT.LEFT);
        fErrorLabel.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));

        fText = new Text(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        fText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // fValue must be non-null here, since SWT Text rejects a null string.
        fText.setText(fValue);

        fText.addKeyListener(this);
        return composite;

    }

    /**
     * Called when the dialog's OK/Cancel button has been pressed.
     * 
     * @param id the id of the button that was pressed (see <code>IDialogConstants.*_ID</code
     *        > constants)
     */
    protected void buttonPressed(int id) {
        if (id == IDialogConstants.OK_ID) {
            // fValue changes only on OK, so after Cancel getValue returns the value passed in.
            // Carriage returns are stripped so only "\n" line breaks remain, e.g. "a\r\nb" becomes
            // "a\nb".
            fValue = fText.getText().replaceAll("\r", "");
        }
        super.buttonPressed(id);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
        // Ctrl+Enter confirms the dialog while OK is enabled. The state mask must be exactly CTRL,
        // so Ctrl+Shift+Enter does not match. Setting doit to false keeps the Enter out of the text.
        if (e.stateMask == SWT.CTRL && e.character == '\r') {
            if (getButton(IDialogConstants.OK_ID).isEnabled())
                buttonPressed(IDialogConstants.OK_ID);
            e.doit = false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
     */
    public void keyReleased(KeyEvent e) {
        // A key is validated against the first selected row, and a null message means it
        // is valid. Values are never rejected, so OK is always enabled for them.
        if (fIsKey) {
            String errorMsg;
            errorMsg = null;
            // As JIntoDataValidator: a key held by a row other than the first selected one is taken.
            ResourceRow row = fEditor.getResourceDataModel().getRow(fText.getText());
            ISelection selection = fEditor.getSelection();
            if (row != null && !selection.isEmpty() && selection instanceof IStructuredSelection
                    && !row.equals(((IStructuredSelection) selection).getFirstElement())) {
                errorMsg = Messages.getString("editor.validate.keyAlreadyExists"); //$NON-NLS-1$
            }
            if (errorMsg != null) {
                getButton(IDialogConstants.OK_ID).setEnabled(false);
                fErrorLabel.setImage(JIntoUI.getImage("errorIcon"));
                fErrorLabel.setText(errorMsg);
            } else {
                getButton(IDialogConstants.OK_ID).setEnabled(true);
                fErrorLabel.setImage(null);
                fErrorLabel.setText("");
            }
        } else {
            getButton(IDialogConstants.OK_ID).setEnabled(true);
            fErrorLabel.setImage(null);
            fErrorLabel.setText("");
        }
    }
}
