/*
 * Edits a NatTable cell in an SWT Text that sits inside a Composite, which NatTable places over
 * the cell. activateCell decides what the editor starts with: a typed Character, with the caret
 * after it, or the cell's converted value, fully selected. It then wires the key and traverse
 * listeners. Enter commits and Escape closes. In inline mode, Up/Down and Tab/Shift+Tab commit,
 * move the selection, and reopen an editor on the new cell through doEditSelection. On every key
 * release the text is converted and validated. Both error handlers report through the one
 * InfoHoverProvider, which close disposes.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.ui.editor.InfoHoverProvider;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.edit.action.KeyEditAction;
import org.eclipse.nebula.widgets.nattable.edit.editor.AbstractCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.EditorSelectionEnum;
import org.eclipse.nebula.widgets.nattable.edit.editor.IEditErrorHandler;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer.MoveDirectionEnum;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.IStyle;
import org.eclipse.nebula.widgets.nattable.ui.action.IKeyAction;
import org.eclipse.nebula.widgets.nattable.widget.EditModeEnum;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class JIntoTextCellEditor extends AbstractCellEditor {

  /**
   * doEditSelection runs the edit action on this table, so after a committed move a new editor
   * opens on the newly selected cell.
   */
  private NatTable fTable;

  /**
   * selectText reads this to choose between selecting the whole text (ALL) and putting the caret
   * after the last character (END). activateCell sets it before it puts any text in.
   */
  private EditorSelectionEnum fSelectionMode;

  private Text fText;

  private Composite fComposite;

  /**
   * Both error handlers share this provider, so conversion and validation messages appear in one
   * hover.
   */
  final InfoHoverProvider fInfoHoverProvider;

  /**
   * Receives failures from converting the text to its canonical value on each key release.
   */
  IEditErrorHandler fInputConversionErrorHandler;

  /**
   * Receives failures from validating the converted value on each key release.
   */
  IEditErrorHandler fInputValidationErrorHandler;

  public JIntoTextCellEditor(NatTable table) {
    fTable = table;
    fSelectionMode = EditorSelectionEnum.ALL;
    fInfoHoverProvider = new InfoHoverProvider();
    fInputConversionErrorHandler = new JIntoErrorHandling(fInfoHoverProvider);
    fInputValidationErrorHandler = new JIntoErrorHandling(fInfoHoverProvider);
  }

  /**
   * Returns null until activateCell has created the text.
   */
  public Text getTextControl() {
    return fText;
  }

  public InfoHoverProvider getInfoHoverProvider() {
    return fInfoHoverProvider;
  }

  /**
   * Returns the Composite, not the Text, so getEditorControl and close both work on the wrapper
   * that holds the text.
   */
  @Override
  protected Control activateCell(Composite parent, Object originalCanonicalValue) {
    // NatTable 2 hands a typed character over as the value.
    Character initialEditValue =
        originalCanonicalValue instanceof Character ? (Character) originalCanonicalValue : null;

    fComposite = new Composite(parent, SWT.NONE);
    GridLayoutFactory.fillDefaults().applyTo(fComposite);

    fText = createTextControl(fComposite);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).applyTo(fText);

    fComposite.setBackground(fText.getBackground());
    fText.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_IBEAM));

    // For example, typing "a" on a selected cell opens the editor showing "a" with the caret after
    // it, so further typing appends. Opening with F2 instead shows the converted value fully
    // selected, so typing replaces it.
    if (initialEditValue != null) {
      fSelectionMode = EditorSelectionEnum.END;
      fText.setText(initialEditValue.toString());
      selectText();
    } else {
      fSelectionMode = EditorSelectionEnum.ALL;
      setCanonicalValue(originalCanonicalValue);
    }

    fText.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(KeyEvent event) {
        handleKeyPressed(event);
      }
    });

    fText.addTraverseListener(new TraverseListener() {

      @Override
      public void keyTraversed(TraverseEvent event) {
        handleKeyTraversed(event);
      }
    });
    // Only the editor for column index 0 attaches the hover to its text.
    if (getColumnIndex() == 0) {
      fInfoHoverProvider.createIfNeeded(fText);
    }
    // The text takes the focus at once, so keystrokes reach it; in inline mode, losing that focus
    // later commits through the focus listener.
    fText.forceFocus();

    return fComposite;
  }

  /**
   * Enter and keypad Enter commit only when no modifier is held, and the selection stays put. The
   * arrow checks ignore the state mask, so Shift+Up also commits. If commit returns false, no new
   * editor is opened and the current one stays open.
   */
  void handleKeyPressed(KeyEvent event) {

    if ((event.keyCode == SWT.CR && event.stateMask == 0)
        || (event.keyCode == SWT.KEYPAD_CR && event.stateMask == 0)) {

      commit(MoveDirectionEnum.NONE);
    }
    else if (event.keyCode == SWT.ESC && event.stateMask == 0) {

      close();
    } else if (editMode == EditModeEnum.INLINE) {
      if (event.keyCode == SWT.ARROW_UP) {

        if (commit(MoveDirectionEnum.UP)) {
          doEditSelection();
        }
      } else if (event.keyCode == SWT.ARROW_DOWN) {

        if (commit(MoveDirectionEnum.DOWN)) {
          doEditSelection();
        }
      }
    }
  }

  /**
   * The state mask must match exactly: Tab with Ctrl held neither commits nor moves.
   */
  void handleKeyTraversed(TraverseEvent event) {

    boolean committed = false;

    if (event.keyCode == SWT.TAB && event.stateMask == SWT.SHIFT) {

      committed = commit(MoveDirectionEnum.LEFT);
      if (committed) {
        doEditSelection();
      }
    } else if (event.keyCode == SWT.TAB && event.stateMask == 0) {

      committed = commit(MoveDirectionEnum.RIGHT);
      if (committed) {
        doEditSelection();
      }
    }

    // Cancelling the traversal keeps focus in the editor when nothing was committed. This covers a
    // failed commit and every traverse key other than Tab, such as Escape or Return, which SWT
    // then delivers to the key listener. After a commit it leaves the focus with the editor just
    // opened on the next cell, which would otherwise lose it to SWT's traversal and close.
    event.doit = false;
  }

  /**
   * Fires the edit command for the current selection of the table.
   */
  private void doEditSelection() {

    // create an empty key event with the text control as source
    Event swtEvent = new Event();
    // The event carries no key; only the text as its source widget. KeyEditAction opens an editor
    // on the table's current selection, which commit has just moved.
    swtEvent.widget = fText;
    KeyEvent keyEvent = new KeyEvent(swtEvent);

    // execute the edit action
    IKeyAction editAction = new KeyEditAction();
    editAction.run(fTable, keyEvent);
  }

  /**
   * Empty text leaves the selection unchanged. For "abc", ALL selects 0 to 3 and END puts the
   * caret at 3.
   */
  private void selectText() {
    int end = fText.getText().length();
    if (end > 0) {
      if (fSelectionMode == EditorSelectionEnum.ALL) {
        fText.setSelection(0, end);
      } else if (fSelectionMode == EditorSelectionEnum.END) {
        fText.setSelection(end, end);
      }
    }
  }

  @Override
  public Object getEditorValue() {
    // Returns the raw display text; getCanonicalValue converts it to the canonical value.
    return fText.getText();
  }

  @Override
  public void setEditorValue(Object value) {
    // A null value shows as empty text.
    fText.setText(value != null ? value.toString() : ""); //$NON-NLS-1$
  }

  @Override
  public Control getEditorControl() {
    // NatTable places this control on the cell
    return fComposite;
  }

  @Override
  public void addEditorControlListeners() {
    // The text has the focus: losing it commits, as with the NatTable text editor. Tab is handled
    // by handleKeyTraversed.
    if (editMode == EditModeEnum.INLINE && fText != null && !fText.isDisposed()) {
      // Only inline editors commit when the text loses focus.
      fText.addFocusListener(focusListener);
    }
  }

  @Override
  public void removeEditorControlListeners() {
    // The disposed check matters after close, because disposing the composite also disposes the
    // text.
    if (fText != null && !fText.isDisposed()) {
      fText.removeFocusListener(focusListener);
    }
  }

  @Override
  public Control createEditorControl(Composite parent) {
    // Unlike activateCell, this neither wraps the text in a composite nor stores it in fText.
    return createTextControl(parent);
  }

  protected Text createTextControl(Composite parent) {
    // Alignment, colours and font come from the cell style that the superclass holds for the
    // edited cell.
    IStyle cellStyle = this.cellStyle;
    Text textField =
        new Text(parent, HorizontalAlignmentEnum.getSWTStyle(cellStyle));
    textField.setBackground(cellStyle.getAttributeValue(CellStyleAttributes.BACKGROUND_COLOR));
    textField.setForeground(cellStyle.getAttributeValue(CellStyleAttributes.FOREGROUND_COLOR));
    textField.setFont(cellStyle.getAttributeValue(CellStyleAttributes.FONT));
    textField.addKeyListener(new KeyAdapter() {

      @Override
      public void keyReleased(KeyEvent e) {
        // Converting and validating on each key release reports errors while the user types,
        // without committing anything.
        validateCanonicalValue(getCanonicalValue(fInputConversionErrorHandler), fInputValidationErrorHandler);
      }
    });
    return textField;
  }

  public Object getCanonicalValue() {
    // Converts the current text through the cell's display converter, with no error handler
    // involved.
    return this.displayConverter.displayToCanonicalValue(layerCell, configRegistry,
        fText.getText());
  }

  public void setCanonicalValue(Object canonicalValue) {

    // The cast requires the display converter to return a String or null; any other type throws
    // ClassCastException.
    String displayValue =
        (String) this.displayConverter.canonicalToDisplayValue(layerCell, configRegistry, canonicalValue);

    String result =
        (displayValue != null && displayValue.toString().length() > 0) ? displayValue
            .toString() : ""; //$NON-NLS-1$

    fText.setText(result);

    // Applies whichever selection mode is current, so the caller must set fSelectionMode before
    // this runs.
    selectText();

  }

  @Override
  public void close() {
    // The composite is disposed only if it exists and is still alive, so a second close does not
    // dispose it again; the hover is disposed every time.
    super.close();
    if ((fComposite != null) && !fComposite.isDisposed()) {
      fComposite.dispose();
    }
    fInfoHoverProvider.dispose();
  }

}
