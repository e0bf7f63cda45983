package de.alvivik.jinto.ui.search;

import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.ResourceBundleReference;
import de.alvivik.jinto.core.model.ResourceBundleModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.ui.JavaElementImageDescriptor;
import org.eclipse.jdt.ui.ProblemsLabelDecorator;

/**
 * Label provider that adorns bundles whose accessor configuration does not validate.
 */
public class ResourceBundleSearchLabelProvider extends ResourceBundleLabelProvider {
    
    /*
     * @see ResourceBundleLabelProvider#ResourceBundleLabelProvider(ProblemsLabelDecorator)
     */
    public ResourceBundleSearchLabelProvider(final HashMap<ResourceBundleModel, AccessorConfiguration> configurations) {
        // The decorator is built here because it needs the configurations map;
        // computeAdornmentFlags casts every element it gets to ResourceBundleModel.
        super(new ProblemsLabelDecorator() {
            protected int computeAdornmentFlags(Object element) {
                if(!isValid(configurations, (ResourceBundleModel)element)) {      
                    // A non-zero flag marks an invalid bundle; 0 leaves the image undecorated.
                    return JavaElementImageDescriptor.WARNING;
                }
                return 0;
            }
        });
    }
    
    /**
     * Checks if the bundle determined by the parameter <code>element</code> is a
     * valid bundle to choose and returns a boolean whether is or not.
     * 
     * @param acs The accessor configurations per bundle.
     * @param element The {@link ResourceBundleModel} which should be validated.
     * @return boolean whether the {@link ResourceBundleModel} is valid or not
     */
    final static boolean isValid(HashMap<ResourceBundleModel, AccessorConfiguration> acs, ResourceBundleModel element) {
        if(acs != null) {
        AccessorConfiguration ac = acs.get(element);
        if(ac != null) {
            List reb_list = ac.getResourceBundleReferences();
            if(reb_list != null) {
                for(Iterator it = reb_list.iterator(); it.hasNext();) {
                    ResourceBundleReference reb = (ResourceBundleReference)it.next();
                    // Only the first reference whose name matches the bundle decides; any severity
                    // other than OK counts as invalid.
                    if(element.getFullyQualifiedName(false).equals(reb.getFullyQualifiedName())) {
                        IStatus status = ac.validate(reb, true);
                        if(status.getSeverity() == IStatus.OK) return true;
                        else return false;
                    }
                }
            }
        }
        }
        
        // A null map, no configuration, no references or no matching reference all mean invalid.
        return false;
    }

}
