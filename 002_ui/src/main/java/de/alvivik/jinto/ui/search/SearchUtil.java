package de.alvivik.jinto.ui.search;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IParent;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.ISourceReference;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * Static helpers for reading keys from source expressions and walking the Java model.
 */
public class SearchUtil {
    
    /**
     * Get the key for the given source expression node.
     * <p>
     * String literals, constants and concatenations of them with <code>+</code>
     * are resolved to their string value.
     * </p>
     * 
     * @param exp The expression node to read it's key.
     * @return The source key of the given node or <code>null</code> if it cannot be determined.
     * */
    public static String buildSourceKeyValue(Expression exp) {
        String result = null;
        // Example: "a." + "b" yields "a.b"; a constant KEY = "x" joined with "y" yields "xy".
        if(exp.getNodeType() == Expression.STRING_LITERAL) {
            result = ((StringLiteral)exp).getLiteralValue();   
        } else if(exp.getNodeType() == Expression.INFIX_EXPRESSION) {
            InfixExpression ie = ((InfixExpression)exp);
            // Only + is folded; any other operator leaves the result null.
            if(ie.getOperator() == InfixExpression.Operator.PLUS) {
                String l = buildSourceKeyValue(ie.getLeftOperand());
                // The right side is built only when the left resolved, so one unresolvable part
                // makes the whole key null.
                if(l != null) {
                    String r = buildSourceKeyValue(ie.getRightOperand());
                    if(r != null) {
                        result = new StringBuilder(l).append(r).toString();
                    }
                }
            }
        } else if(exp.getNodeType() == Expression.QUALIFIED_NAME) {
            // For a name like Keys.TITLE only the final simple name is resolved, through its
            // binding.
            result = buildSourceKeyValue(((QualifiedName)exp).getName());
        } else if(exp.getNodeType() == Expression.SIMPLE_NAME) {
            // Needs an AST with resolved bindings; a name yields a key only when its variable has
            // a constant value, which is taken as text, as the compiler folds it ("k" + 1 is "k1").
            IVariableBinding vb = (IVariableBinding)((SimpleName)exp).resolveBinding();
            Object cv = vb != null ? vb.getConstantValue() : null;
            if(cv != null) {
                result = String.valueOf(cv);
            }
        }
        return result;
    }
    
    /**
     * Finds the innermost <code>IJavaElement</code> below <code>parent</code>, which contains the
     * range <code>start</code> to <code>start+length</code>.
     * <p>
     * If <code>parent</code> has no children or no child contains the range <code>start</code> to
     * <code>start+length</code>, null will be returned.
     * </p>
     * 
     * @param parent The start <code>IJavaElement</code>
     * @param start The start position of the search range
     * @param length The length of the search range
     * @return The innermost <code>IJavaElement</code> or <code>null</code>.
     */
    public static IJavaElement findClosestJavaElement(IJavaElement parent, int start, int length) {
        IJavaElement result = null;
        
        IParent p = parent.getAdapter(IParent.class);
        if(p != null) {
            try {
                IJavaElement[] ies = p.getChildren();
                for(int i=0;i<ies.length;i++) {
                    ISourceReference sr = ies[i].getAdapter(ISourceReference.class);
                    if(sr != null) {
                        ISourceRange sourceRange = sr.getSourceRange();
                        // Containment is inclusive at both ends: a child at offset 10 with length
                        // 20 contains start 12 with length 18 (ending at 30), but not length 19.
                        if(sourceRange.getOffset() <= start && sourceRange.getOffset()+sourceRange.getLength()>=start+length) {
                            result = ies[i];
                            // A deeper match returns at once; otherwise the loop goes on and a
                            // later containing sibling replaces this one.
                            IJavaElement c = findClosestJavaElement(ies[i], start, length);
                            if(c != null) return c;
                        }
                    }
                }
            } catch (JavaModelException e) {
            }
        }
        return result;
    }
    
    /**
     * Returns the <code>IJavaElement</code> which context will be checked. As the name says, 
     * it will pass out all <code>ICompilationUnit</code> and try to get a possible child for
     * this unit, which would be returned. Possible children are <code>IImportContainer</code>,
     * <code>IImportDeclaration</code>, <code>IType</code>, <code>IPackageDeclaration</code> or
     * <code>IInitializer</code>.
     * 
     * @param start The 'start' parent, which context will be checked.
     * @param necessaryElements Only children which are one of these elements or one of their ancestors are kept.
     * @return A array of new parent <code>IJavaElement</code>s, which should be choosed.
     */
    public static IJavaElement[] getChildrenWithSkippingCompilationUnitsAndNotNeededElements(IJavaElement start, IJavaElement[] necessaryElements) {
        List list = new LinkedList();
        
        // Direct children of start, or an empty list when it has none or they cannot be read.
        IParent p = start.getAdapter(IParent.class);
        if(p != null) {
            try {
                IJavaElement[] ies = p.getChildren();
                for(int i=0;i<ies.length;i++) {
                    list.add(ies[i]);
                }
            } catch (JavaModelException e) {
            }
        }
        
        for(int i=0;i<list.size();i++) {
            IJavaElement ie = (IJavaElement)list.get(i);
            // Compilation units are replaced in place by their children. Example: a unit at index
            // 2 with package, imports and type becomes indexes 2 to 4, and i moves to 4.
            if(ie.getElementType() == IJavaElement.COMPILATION_UNIT) {
                
                IJavaElement[] ies = null;
                try {
                    ies = ((ICompilationUnit)ie).getChildren();
                } catch (JavaModelException e) {
                    ies = new IJavaElement[0];
                }
                // A unit with no readable children is dropped; i-- revisits the element shifted
                // into this index.
                if(ies.length == 0) {
                    list.remove(i);
                    i--;
                } else if(ies.length==1){
                    list.set(i, ies[0]);
                } else {
                    list.remove(i);
                    for(int i2=0;i2<ies.length;i2++) {
                        list.add(i+i2,ies[i2]);
                    }
                    // Skips the inserted children; children of a compilation unit are never units
                    // themselves.
                    i+=ies.length-1;
                }
            }
        }
        
        // Keeps an element only if it equals a necessary element or is one of its ancestors; an
        // empty necessary array removes everything.
        for(Iterator it=list.iterator(); it.hasNext();) {
            IJavaElement ie = (IJavaElement)it.next();
            for(int i=0;i<necessaryElements.length;i++) {
                IJavaElement elem = necessaryElements[i];
                while(elem != null) {
                    if(elem.equals(ie)) {
                        // Null marks the element as kept; later comparisons against null never
                        // match.
                        ie = null;
                        break;
                    }
                    elem = elem.getParent();
                }
            }
            if(ie!=null) {
                it.remove();
            }
        }
        
        IJavaElement[] result = new IJavaElement[list.size()];
        list.toArray(result);
        return result;
    }
}
