/*
 * Supplies images and text for resource bundles and content proposals shown in the bundle search
 * and choice lists. Images start from the shared bundle icon and pass through the given problems
 * decorator, which this provider then owns and disposes together with itself.
 */
package de.alvivik.jinto.ui.search;

import de.alvivik.jinto.core.Util;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.JIntoUI;

import org.eclipse.jdt.ui.ProblemsLabelDecorator;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ResourceBundleLabelProvider extends LabelProvider {
    
    private ProblemsLabelDecorator fProblemLabelProvider;
    
    
    public ResourceBundleLabelProvider(ProblemsLabelDecorator problemLabelProvider) {
        super();
        this.fProblemLabelProvider = problemLabelProvider;
    }
    
    /*
     * @see ILabelProvider#getImage(Object)
     */
    public Image getImage(Object element) {
        Image result = JIntoUI.getImage("resourceBundle");
        // A proposal without a bundle gets the plain warning icon instead of a decorated bundle
        // image; every other element, proposal or not, gets the bundle icon decorated for that
        // element.
        if(element instanceof ResourceSearch.ResourceBundleContentProposal) {
            ResourceBundleModel rem = ((ResourceSearch.ResourceBundleContentProposal)element).getResourceBundle();
            if(rem != null) {
                return this.fProblemLabelProvider.decorateImage(result, rem);
            } else {
                return JIntoUI.getImage("warningIcon");
            }
        }
        return this.fProblemLabelProvider.decorateImage(result, element);
    }
    
    /*
     * @see ILabelProvider#getText(Object)
     */
    public String getText(Object element) {
        if (element instanceof IContentProposal)
            return ((IContentProposal)element).getLabel();
        
        // A bundle shown directly uses its fully qualified name, handed to Util for the displayed
        // form.
        if (element instanceof ResourceBundleModel) {
            ResourceBundleModel rem = (ResourceBundleModel)element;
            String label = rem.getFullyQualifiedName(false);
            return Util.convertFullyQualifiedNameIntoLeadingName(label);
        }
        return super.getText(element);
    }

    public void dispose() {
        this.fProblemLabelProvider.dispose();
        super.dispose();
    }
    
}
