/*
 * Creates, reads and compares problem markers of one custom type on property files. Callers fill
 * an attribute map with setSeverity, setMessage and addRow, may test it against existing markers
 * with isEqual, and then pass it to createMarker. Rows are stored as a count under one key plus
 * one key per row, which getRows reads back. findMarkersForModel gathers these markers from the
 * files of a model.
 */
package de.alvivik.jinto.core;

import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.core.model.ResourceFile;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Marker for problems in property files.
 * 
 */
public class JIntoBundleMarker {

	public static final String ID= "de.alvivik.jinto.core.bundle.problem"; //$NON-NLS-1$
	
	private static final String ROW_COUNT = "rowCount"; //$NON-NLS-1$
	
	private static final String ROW_INDEX = "rowIndex"; //$NON-NLS-1$
	
	public static IMarker[] findMarkersForModel(ResourceBundleModel model) throws CoreException{
		
		IMarker[] result = new IMarker[0];
		
		// Files whose storage does not adapt to a workspace resource are skipped. The arrays found
		// are joined in file order, starting from an empty array so that no null is returned.
		for(int i = 0; i < model.getResourceFileCount(); i++){
			ResourceFile resourceFile = model.getResourceFile(i);
			IResource file = resourceFile.getFileStorage().getAdapter(IResource.class);
			
			if(file != null) {
				// false excludes subtypes of the marker type, and depth zero looks only at the
				// file itself.
				IMarker[] newMarkers = file.findMarkers(JIntoBundleMarker.ID, false, IResource.DEPTH_ZERO);
				if(newMarkers != null && newMarkers.length > 0) {
					IMarker[] tmp = new IMarker[result.length + newMarkers.length];
					
					System.arraycopy(result, 0, tmp, 0, result.length);
					System.arraycopy(newMarkers, 0, tmp, result.length, newMarkers.length);
					result = tmp;
				}
			}
		}
		
		return result;
	}
	
	public static void createMarker(IResource resource, Map<String, Object>  attributes)throws CoreException{
		createMarker(resource, attributes, ID);
	}
	
	public static void setSeverity(Map<String, Object> attributes, int severity){
		attributes.put(IMarker.SEVERITY, new Integer(severity));
	}
	
	public static void setMessage(Map<String, Object> attributes, String message){
		attributes.put(IMarker.MESSAGE, message);
	}
	
	public static void addRow(Map<String, Object> attributes, String row){
		// Rows go under the keys rowIndex0, rowIndex1 and so on. On an empty map the first call
		// stores rowIndex0 and sets rowCount to 1; the second stores rowIndex1 and sets it to 2.
		Integer i = (Integer) attributes.get(ROW_COUNT);
		if(i == null){
			i = new Integer(0);
		}
		
		int index = i.intValue();
		attributes.put(ROW_COUNT, new Integer(index+1));
		attributes.put(ROW_INDEX+index, row);
	}
	
	public static String[] getRows(IMarker marker)throws CoreException{
		checkMarkerType(marker);
		
		// A marker without the count yields an empty array.
		int rowCount = marker.getAttribute(ROW_COUNT, 0);
		String[] result = new String[rowCount];
		for(int i = 0; i < rowCount; i++){
			result[i] = (String) marker.getAttribute(ROW_INDEX+i);
		}
		
		return result;
	}
	
	public static boolean isBundleMarker(IMarker marker)throws CoreException{
		return ID.equals(marker.getType());
	}
	
	public static boolean isEqual(IMarker marker, Map<String, Object> attributes){
		if(marker.getAttribute(IMarker.SEVERITY, -1) != ((Integer)attributes.get(IMarker.SEVERITY)).intValue()){
			return false;
		}
		
		if(!marker.getAttribute(IMarker.MESSAGE, "").equals(attributes.get(IMarker.MESSAGE))){ //$NON-NLS-1$
			return false;
		}
		
		int markerRowCount = marker.getAttribute(ROW_COUNT, -1);
		int attrsRowCount = ((Integer) attributes.get(ROW_COUNT)).intValue();
		if(markerRowCount != attrsRowCount){
			return false;
		}
		
		// Rows are compared as multisets that ignore order: each expected row removes one matching
		// marker row. With marker rows a, a, b and expected rows a, b, b the counts match, but the
		// second b finds nothing left, so the result is false.
		List<String> markerRows = new LinkedList<String>();
		for(int i = 0; i < markerRowCount; i++){
			markerRows.add(marker.getAttribute(ROW_INDEX+i, "")); //$NON-NLS-1$
		}
		
		List<Object> attrsRows = new LinkedList<Object>();
		for(int i = 0; i < attrsRowCount; i++){
			attrsRows.add(attributes.get(ROW_INDEX+i));
		}
		
		for(int i = 0; i < attrsRows.size(); i++){
			if(!markerRows.remove(attrsRows.get(i))){
				return false;
			}
		}
		
		return true;
	}
	
	private static void checkMarkerType(final IMarker marker)throws CoreException{
		if(!isBundleMarker(marker)){
			throw new CoreException(new Status(IStatus.ERROR, JIntoCore.getID(), IStatus.ERROR, "Invalid marker type: " + marker.getType(), new Throwable())); //$NON-NLS-1$
		}
	}
	
	private static void createMarker(final IResource resource, final Map<String, ? extends Object>  attributes, final String markerType)throws CoreException{
		final IWorkspaceRunnable r = new IWorkspaceRunnable(){
			public void run(IProgressMonitor monitor) throws CoreException{
				IMarker m = resource.createMarker(markerType);
				m.setAttributes(attributes);
			}
		};
		// Running inside a workspace runnable makes creating the marker and setting its attributes
		// one workspace operation. AVOID_UPDATE holds back change notifications until it ends, and
		// the null rule and monitor mean no scheduling rule and no progress reporting.
		resource.getWorkspace().run(r, null, IWorkspace.AVOID_UPDATE, null);
	}
}
