/*
 * Exposes a ResourceBundleModel to the table column by column: column 0 carries the row keys and
 * column i+1 carries the values of the model's i-th resource file. As an IColumnAccessor it reads
 * and writes body cells given as ResourceRow objects, while as an IDataProvider and property
 * resolver it supplies one header row whose texts also serve as column property names. Writes
 * become undoable model operations run through the editor, so this class never changes a row
 * itself.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.core.model.AddRowOperation;
import de.alvivik.jinto.core.model.ModifyRowKeyOperation;
import de.alvivik.jinto.core.model.ModifyRowValueOperation;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceRow;
import de.alvivik.jinto.ui.Messages;
import de.alvivik.jinto.ui.editor.ResourceEditor;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.nebula.widgets.nattable.data.IColumnAccessor;
import org.eclipse.nebula.widgets.nattable.data.IColumnPropertyResolver;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;

/**
 * This data provider provides access to the columns, which are represented as Resource Property Files.
 */
public class JIntoColumnDataProvider implements IColumnPropertyResolver, IColumnAccessor<ResourceRow>, IDataProvider {

    /**
     * Header text of column 0, also its property name in getColumnIndex; looked up once when the
     * class is initialized.
     */
    private static final String KEYS = Messages.getString("editor.table.keys.title");
    
    private ResourceEditor fEditor;
    private ResourceBundleModel fModel;

    public JIntoColumnDataProvider(ResourceEditor editor, ResourceBundleModel model) {
        fEditor = editor;
        fModel = model;
    }

    @Override
    public String getColumnProperty(int columnIndex) {
        // A column's property name is its header text, so getColumnIndex inverts this mapping.
        return getDataValue(columnIndex, 0);
    }

    @Override
    public int getColumnIndex(String propertyName) {
        // The keys title is checked first, so a resource key equal to it would still resolve to 0.
        if (KEYS.equals(propertyName)) return 0;

        int resourceFileCount = this.fModel.getResourceFileCount();
        // Linear scan shifted by one for the key column: with files A and B, "B" gives 2; an
        // unknown name gives -1.
        for (int i = 0; i < resourceFileCount; i++) {
            if (this.fModel.getResourceFile(i).getResourceKey().equals(propertyName)) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public Object getDataValue(ResourceRow rowObject, int index) {
        if (index == 0) {
            return rowObject.getKey();
        } else {
            return rowObject.getColumnValue(this.fModel.getResourceFile(index - 1).getResourceKey());
        }
    }

    @Override
    public void setDataValue(ResourceRow rowObject, int columnIndex, Object newValue) {
        // A null value is ignored and leaves the row unchanged.
        if (newValue != null) {
            if (columnIndex == 0) {
                String oldKey = rowObject.getKey();
                String newKey = String.valueOf(newValue);
                // An unchanged key records no operation, so no empty undo step appears.
                if (!oldKey.equals(newKey)) {
                    IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
                    IUndoContext undoContext = this.fModel.getUndoContext();

                    // Both are read before execute, because executing the rename adds it to the
                    // history and would hide the previous operation.
                    IUndoableOperation[] redoHistory = operationHistory.getRedoHistory(undoContext);
                    IUndoableOperation lastOperation = operationHistory.getUndoOperation(undoContext);
                    ModifyRowKeyOperation modifyRowKey = new ModifyRowKeyOperation(this.fModel, oldKey, newKey);
                    this.fEditor.execute(modifyRowKey);

                    // renaming a just added row is merged into the add operation
                    if ((redoHistory == null || redoHistory.length == 0) && (lastOperation instanceof AddRowOperation)) {
                        AddRowOperation addRow = (AddRowOperation) lastOperation;
                        // Only merges when the add created exactly the key being renamed; the add
                        // then carries the new key and the rename is removed from the history
                        // while its effect stays, so one undo drops the whole new row.
                        if (oldKey.equals(addRow.getKey())) {
                            addRow.setKey(newKey);
                            operationHistory.replaceOperation(modifyRowKey, new IUndoableOperation[0]);
                        }
                    }
                }
            } else {
                String columnKey = this.fModel.getResourceFile(columnIndex - 1).getResourceKey();
                String newValueString = String.valueOf(newValue);
                // Equal strings produce no operation; values of any type are stored as their
                // String.valueOf form.
                if (!rowObject.getColumnValue(columnKey).equals(newValueString)) {
                    this.fEditor.execute(new ModifyRowValueOperation(this.fModel, rowObject, columnKey, newValueString));
                }
            }
        }
    }

    @Override
    public int getColumnCount() {
        // One key column plus one per resource file, e.g. 3 files give 4 columns.
        return this.fModel.getResourceFileCount() + 1;
    }

    @Override
    public int getRowCount() {
        // A single header row; rowIndex is therefore ignored below.
        return 1;
    }

    @Override
    public String getDataValue(int columnIndex, int rowIndex) {
        if (columnIndex == 0) {
            return KEYS;
        } else {
            return this.fModel.getResourceFile(columnIndex - 1).getResourceKey();
        }
    }

    @Override
    public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
        // column headers are read-only
        throw new UnsupportedOperationException();
    }
}
