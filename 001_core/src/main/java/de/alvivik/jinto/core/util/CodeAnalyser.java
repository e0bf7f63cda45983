/*
 * Finds the methods of a type that take a java.lang.String parameter, so they can be offered as
 * message accessor methods. Binary types are read through IMethod signatures. Source types are
 * parsed into a DOM AST and walked by SourceTypeVisitor. Both paths add MethodReference objects,
 * each holding the qualified type and name of every parameter, to a list the caller passes in. One
 * static ASTParser is reused by every source analysis.
 */
package de.alvivik.jinto.core.util;

import de.alvivik.jinto.core.configuration.accessor.AccessorConfiguration;
import de.alvivik.jinto.core.configuration.accessor.ClassReference;
import de.alvivik.jinto.core.configuration.accessor.MethodReference;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * Java source/binary analyser to search for valid methods
 * that accept a string parameter.
 */
public class CodeAnalyser {
    
    /**
     * The parser is reset after each createAST, so source, bindings and other settings must be set
     * again before every parse.
     */
    private static final ASTParser AST_PARSER = ASTParser.newParser(AST.getJLSLatest());
    
	/**
	 * Requires an exact match with "java.lang.String"; a simple name "String", String[] or null
	 * all give false.
	 */
	public static boolean isRightParameterType(String fullQualifiedClassName) {
		if (String.class.getName().equals(fullQualifiedClassName)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if we have a method that accepts a String parameter.
	 * @param type IType
	 * @return true, if some method accepts a String parameter, otherwise false.
	 * @throws JavaModelException Exception
	 */
	public static boolean hasValidMethods(IType type) throws JavaModelException {
		// Stops at the first hit, and no class reference is needed because only emptiness is
		// checked.
		List<MethodReference> methods = getValidMethods(type, null, true);
		if (methods.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves a list of methods that are valid with regard to the given AccessorConfiguration.
	 * 
	 * @param config AccessorConfiguration
	 * @param classReference ClassReference
	 * @return list of valid methods
	 * @throws JavaModelException Exception
	 */
	public static List<MethodReference> getValidMethods(final AccessorConfiguration config, final ClassReference classReference) throws JavaModelException {
		// When resolve gives null, the result is Collections.emptyList(), which is immutable.
		final IType   accessor = config.resolve(classReference);
		List<MethodReference> validMethods;
		if (accessor != null) {
			validMethods = getValidMethods(accessor, classReference, false);
		} else {
			validMethods = Collections.emptyList();
		}

		return validMethods;
	}

/**
 * Binary types have compiled signatures only, while source types need parsing to resolve their
 * parameter types.
 */
private static List<MethodReference> getValidMethods(final IType type, final ClassReference classReference, boolean doFind1stMatch) throws JavaModelException {
		List<MethodReference> validMethods = new LinkedList<MethodReference>();
		if (type.isBinary()) {
			resolveMethodsFromBinaryType(type, classReference, doFind1stMatch, validMethods);
		} else {
			resolveMethodsFromSourceType(type, classReference, doFind1stMatch, validMethods);
		}
		return validMethods;
	}

	private static void resolveMethodsFromSourceType(final IType type, final ClassReference classReference, boolean doFind1stMatch, List<MethodReference> validMethods) {
		ITypeRoot source = type.getTypeRoot();
		// Bindings must be on because ParameterTypeConverter.toQualifiedString resolves each
		// parameter's type binding; without them every lookup returns null.
		AST_PARSER.setSource(source);
		AST_PARSER.setResolveBindings(true);
		ASTNode compilationUnit = AST_PARSER.createAST(null);
		SourceTypeVisitor visitor = new SourceTypeVisitor(classReference, doFind1stMatch, validMethods);
		// The visitor walks every method declaration in the parsed compilation unit, including
		// those of other or nested types it contains.
		compilationUnit.accept(visitor);
	
	}

	private static void resolveMethodsFromBinaryType(final IType type, final ClassReference classReference, boolean doFind1stMatch, List<MethodReference> validMethods) throws JavaModelException {
		IMethod[] methods = type.getMethods();

		for (int i = 0; i < methods.length; i++) {
			if (!methods[i].isConstructor()) {
				String[] parameterTypes = methods[i].getParameterTypes();
				// Each method is added at most once. Example: foo(int, String, String) matches at
				// its second parameter, and the break skips the third.
				for (int j = 0; j < parameterTypes.length; j++) {
					// Binary signatures are qualified, so "Ljava.lang.String;" decodes to
					// "java.lang.String".
					String fullQualifiedClassName = ParameterTypeConverter.decodeQualifiedSignatureString(parameterTypes[j]);
					if (isRightParameterType(fullQualifiedClassName)) {
						validMethods.add(createMethodReference(classReference, methods[i]));
						if (doFind1stMatch) {
							// In first-match mode, the whole scan ends here with one entry in the
							// list.
							return;
						}
						break;
					} else {
						continue;
					}
				}
			}
		}
	}

	private final static MethodReference createMethodReference(ClassReference classReference, IMethod method) {
		final String[] parameterTypes = method.getParameterTypes();
		String[] parameterNames = null;
		
		// Parameter names may be unavailable; fall back to unnamed parameters.
		try {
			// When names cannot be read, the fallback array holds only nulls, so each pair carries
			// a null name.
			parameterNames = method.getParameterNames();
		} catch(JavaModelException e) {
			parameterNames = new String[parameterTypes.length];
		}
			
		
		List<String[]> parameters = new LinkedList<String[]>();
		for(int i = 0; i < parameterTypes.length; i++) {
			parameters.add(new String[]{ParameterTypeConverter.decodeQualifiedSignatureString(parameterTypes[i]), parameterNames[i]});
		}
		
		return new MethodReference(classReference, method.getElementName(), parameters);
	}
	
	/**
	 * Returns null as soon as any parameter type cannot be resolved, even one that is not a
	 * String; callers skip a null reference.
	 */
	final static MethodReference createMethodReference(ClassReference classReference, MethodDeclaration methodDeclaration) {
		// The JDT parameters() list holds SingleVariableDeclaration elements; the conversion is
		// unchecked.
		List<SingleVariableDeclaration>declaredParameters = methodDeclaration.parameters();
		List<String[]> parameters = new LinkedList<String[]>();
		for (SingleVariableDeclaration parameter : declaredParameters) {
			String typeName = ParameterTypeConverter.toQualifiedString(parameter);
			if (typeName == null) {
				return null;
			}
			String parameterName = parameter.getName().getFullyQualifiedName();
			parameters.add(new String[]{typeName, parameterName});
		}
		
		return new MethodReference(classReference, methodDeclaration.getName().getFullyQualifiedName(), parameters);
	}



	private static final class SourceTypeVisitor extends ASTVisitor {
		private ClassReference      fClassReference;
		private boolean             fReturnOnFirstMatch; 
		private List<MethodReference> fValidMethods;
		
		SourceTypeVisitor(ClassReference classReference, boolean returnOnFirstMatch, List<MethodReference> validMethods) {
			fClassReference	    = classReference;
			fReturnOnFirstMatch = returnOnFirstMatch;
			fValidMethods       = validMethods;
		}

		/**
		 * Constructors never count, but visiting continues into their bodies because this returns
		 * true.
		 */
		public boolean visit(MethodDeclaration methodDeclaration) {
			if (methodDeclaration.isConstructor()) {
				return true;
			}
			List declaredParameters = methodDeclaration.parameters();
			for (Iterator itr = declaredParameters.iterator(); itr.hasNext();) {
				SingleVariableDeclaration parameter 	 = (SingleVariableDeclaration)itr.next();
				// An unresolved type gives null here, which isRightParameterType treats as a
				// non-match.
				String              fullQualifiedClassName = ParameterTypeConverter.toQualifiedString(parameter);
				if (isRightParameterType(fullQualifiedClassName)) {
					MethodReference mref = createMethodReference(fClassReference, methodDeclaration);
					if (mref != null) {
						fValidMethods.add(mref);
					}
					if (fReturnOnFirstMatch) {
						// Returning false only skips this declaration's children; the visitor
						// still goes on to later method declarations.
						return false;
					}
					break;
				} else {
					continue;
				}
			}
			return true;
		}
	}
}
