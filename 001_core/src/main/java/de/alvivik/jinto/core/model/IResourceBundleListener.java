/*
 * Callbacks that a bundle model's observers receive when rows are added, removed, rekeyed or
 * edited per column, and when columns change.
 */
package de.alvivik.jinto.core.model;

public interface IResourceBundleListener {
    void rowAdded(String key, ResourceRow row);

    void rowRemoved(String key, ResourceRow row);

    void rowKeyChanged(String oldKey, String newKey, ResourceRow row);

    void rowValueChanged(ResourceRow row, String columnName, String newValue);

    void columnAdded(String columnName);

    void columnRemoved(String columnName);
}
