/*
 * Converts parameter types between JDT signature strings, readable type names and resolved DOM
 * bindings. Binary methods carry qualified signatures such as "Ljava.lang.String;", and source
 * methods carry unresolved ones such as "QString;". The encode helpers pick the form that matches
 * the method. toQualifiedString gets a qualified name from a source parameter's type binding. When
 * the binding is missing, it logs an error and returns null.
 */
package de.alvivik.jinto.core.util;

import de.alvivik.jinto.core.JIntoCore;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * Utility to convert different representations of parameter types of methods /
 * types
 */
public class ParameterTypeConverter {

	/**
	 * Returns the encoded parameter types of the method: unchanged for binary
	 * methods, as simple type signatures otherwise.
	 * 
	 * @param method IMethod
	 * @return String[]
	 */
	public static String[] getEncodedParameterTypes(IMethod method) {
		String[] types = method.getParameterTypes();
		if (method.isBinary()) {
			return types;
		}

		// Source signatures are reduced to their simple name and rebuilt as unresolved signatures.
		// Example: "Qjava.util.List;" becomes "QList;".
		String[] encodedTypes = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			encodedTypes[i] = Signature.createTypeSignature(Signature
					.getSignatureSimpleName(types[i]), false);
		}
		return encodedTypes;
	}

	public static String encodeQualifiedString(String typeName, IMethod method) {
		if (method.isBinary()) {
			// Binary signatures keep the qualified name; source ones get the simple name in
			// unresolved form.
			return Signature.createTypeSignature(typeName, true);
		} else {
			return Signature.createTypeSignature(getSimpleName(typeName), false);
		}
	}

	public static String decodeQualifiedSignatureString(String typeName) {
		// Example: "Ljava.lang.String;" gives "java.lang.String", and "[I" gives "int[]".
		return Signature.toString(typeName);
	}

	public static String getSimpleName(String typename) {
		return Signature.getSimpleName(typename);
	}

	public static String toQualifiedString(SingleVariableDeclaration parameter) {
		ITypeBinding type = parameter.getType().resolveBinding();
		if (type != null) {
			// Extra dimensions count brackets after the name, so "String s[]" has 1.
			int arrayDimensions = parameter.getExtraDimensions();
			if (parameter.isVarargs()) {
				// Varargs are treated as a one-dimensional array, replacing any extra dimensions.
				// Example: "String... a" gives "java.lang.String[]".
				arrayDimensions = 1;
			}
			if (arrayDimensions > 0) {
				type = type.createArrayType(arrayDimensions);
			}
			return type.getQualifiedName();
		} else {
			StringBuffer message = new StringBuffer();
			message.append("Could not resolve type binding of paramater '");
			message.append(parameter);
			message.append("'");
			JIntoCore.getDefault().getLog().log(
					new Status(IStatus.ERROR, JIntoCore.getID(), message
							.toString()));
		}
		// A null result means the binding could not be resolved; callers treat it as a non-match
		// or skip the method.
		return null;
	}
}
