/*
 * Serves the rows of a ResourceBundleModel to NatTable and also acts as the table's sort model.
 * Each sort fetches the rows from the model again and orders them with RowComparator by the chosen
 * column, and refresh repeats the last sort. Cell values are read and written through the column
 * accessor. The column property resolver maps column indexes to the keys the comparator reads.
 * insertRow and removeRow change only the local list until the next sort.
 */
package de.alvivik.jinto.ui.editor.nattable;

import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.nebula.widgets.nattable.data.IColumnAccessor;
import org.eclipse.nebula.widgets.nattable.data.IColumnPropertyResolver;
import org.eclipse.nebula.widgets.nattable.data.IRowDataProvider;
import org.eclipse.nebula.widgets.nattable.sort.ISortModel;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class JIntoRowDataProvider implements IRowDataProvider<ResourceRow>, ISortModel {

    private ResourceBundleModel fModel;
    private IColumnAccessor<ResourceRow> fColumnAccessor;
    private IColumnPropertyResolver fColumnPropertyResolver;

    private Integer fSortedColumn;
    private SortDirectionEnum fSortDirection;
    /**
     * The row list taken from the model and sorted in place; the row indexes used by the get and
     * set methods refer to this order.
     */
    private List<ResourceRow> fList;

    public JIntoRowDataProvider(ResourceBundleModel model, IColumnAccessor<ResourceRow> accessor, IColumnPropertyResolver columnPropertyResolver) {
        fModel = model;
        fColumnAccessor = accessor;
        fColumnPropertyResolver = columnPropertyResolver;
        // Starts ascending by the key column, so fList is set before any other method runs.
        sort(0, SortDirectionEnum.ASC, true);
    }

    public void insertRow(int index, ResourceRow r) {
        // Only the local list changes; the next sort or refresh replaces it with the model's rows.
        fList.add(index, r);
    }

    public boolean removeRow(ResourceRow r) {
        return fList.remove(r);
    }

    @Override
    public int getRowCount() {
        return fList.size();
    }

    @Override
    public ResourceRow getRowObject(int rowIndex) {
        return fList.get(rowIndex);
    }

    @Override
    public int indexOfRowObject(ResourceRow rowObject) {
        return fList.indexOf(rowObject);
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        ResourceRow r = fList.get(rowIndex);
        return fColumnAccessor.getDataValue(r, columnIndex);
    }

    @Override
    public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
        ResourceRow r = fList.get(rowIndex);
        fColumnAccessor.setDataValue(r, columnIndex, newValue);
    }

    @Override
    public int getColumnCount() {
        return fColumnAccessor.getColumnCount();
    }

    @Override
    public List<Integer> getSortedColumnIndexes() {
        List<Integer> result = new ArrayList<Integer>();
        if (fSortedColumn != null) {
            result.add(fSortedColumn);
        }
        return result;
    }

    @Override
    public boolean isColumnIndexSorted(int columnIndex) {
        if (fSortedColumn != null && fSortedColumn.intValue() == columnIndex) {
            return true;
        }
        return false;
    }

    @Override
    public SortDirectionEnum getSortDirection(int columnIndex) {
        return (fSortedColumn != null && fSortedColumn.intValue() == columnIndex)
                ? fSortDirection
                : SortDirectionEnum.NONE;
    }

    @Override
    public int getSortOrder(int columnIndex) {
        // Only one sorted column is tracked, so every column reports order 0.
        return 0;
    }

    @Override
    public List<Comparator> getComparatorsForColumnIndex(int columnIndex) {
        List<Comparator> result = new ArrayList<Comparator>();
        SortDirectionEnum sd = SortDirectionEnum.NONE;
        if (fSortedColumn != null && fSortedColumn.intValue() == columnIndex) {
            sd = fSortDirection;
        }
        // An unsorted column gets a comparator with direction NONE, which rates all rows as equal.
        result.add(new RowComparator(getColumnKeyForIndex(columnIndex), sd));
        return result;
    }

    @Override
    public Comparator<?> getColumnComparator(int columnIndex) {
        return getComparatorsForColumnIndex(columnIndex).get(0);
    }

    @Override
    public void sort(int columnIndex, SortDirectionEnum direction, boolean accumulate) {
        fSortedColumn = columnIndex;
        fSortDirection = direction;
        // The rows are reloaded from the model on every sort, so rows added to or removed from the
        // model show up here.
        fList = fModel.getRows();
        Collections.sort(fList, new RowComparator(getColumnKeyForIndex(columnIndex), direction));
    }

    public void refresh() {
        // After clear(), the direction is NONE, so refresh reloads the rows but keeps the model's
        // order. Column 0 is used when no column is set.
        sort(fSortedColumn != null ? fSortedColumn : 0, fSortDirection, true);
    }

    /**
     * Index 0 maps to null, which RowComparator reads as the row key; other indexes resolve to a
     * column property name.
     */
    private String getColumnKeyForIndex(int columnIndex) {
        if (columnIndex == 0) {
            return null;
        }
        return fColumnPropertyResolver.getColumnProperty(columnIndex);
    }

    @Override
    public void clear() {
        fSortedColumn = null;
        fSortDirection = SortDirectionEnum.NONE;
    }

    private static final class RowComparator implements Comparator<ResourceRow> {

        private String fColumnKey;
        private SortDirectionEnum fSortDirection;

        public RowComparator(String columnKey, SortDirectionEnum sortDirection) {
            fColumnKey = columnKey;
            fSortDirection = sortDirection;
        }

        @Override
        public int compare(ResourceRow o1, ResourceRow o2) {
            int result = 0;
            if (fSortDirection != SortDirectionEnum.NONE) {
                String s1 = null;
                String s2 = null;
                if (fColumnKey == null) {
                    s1 = o1.getKey();
                    s2 = o2.getKey();
                } else {
                    s1 = o1.getColumnValue(fColumnKey);
                    s2 = o2.getColumnValue(fColumnKey);
                }
                // Non-null values sort before null ones, and two nulls compare equal. For example,
                // ASC with "b", null, "a" gives "a", "b", null, while DESC negates each result and
                // gives null, "b", "a".
                if (s1 != null && s2 == null) {
                    result = -1;
                } else if (s1 == null && s2 != null) {
                    result = 1;
                } else if (s1 != null && s2 != null) {
                    result = s1.compareTo(s2);
                }
                if (fSortDirection == SortDirectionEnum.DESC) {
                    result = -result;
                }
            }
            return result;
        }
    }
}
