/*
 * Undoable bundle edit that also reports the resource files it changes.
 */
package de.alvivik.jinto.core.model;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

public interface IResourceBundleOperation extends IUndoableOperation {
    List<ResourceFile> getAffectedFiles(); 
}
