/*
 * Extracts compile-time string values from an expression and finds the method call that the
 * expression is an argument of, looking through parentheses and conditional expressions.
 * getStringLiterals collects literals and String constants, each keyed by the node that holds it.
 * getMethodInvocationParent climbs to the enclosing invocation, and indexOf then gives the
 * argument's position within it.
 */
package de.alvivik.jinto.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

/**
 * 
 * Utility class to help ease with common AST operations
 */
public class ASTUtil {

	public static Map<ASTNode, String> getStringLiterals(ASTNode parent){
		Map<ASTNode, String> results = new HashMap<ASTNode, String>();
		resolveStringLiterals(parent, results);
		return results;
	}
	
	public static MethodInvocation getMethodInvocationParent(ASTNode node){
		return getMethodInvocationParentImpl(node);
	}
	
	public static int indexOf(MethodInvocation methodInvocation, ASTNode node){
		ASTNode parent = node;
		// Climbs until the next parent is the invocation, so parent ends as the invocation's
		// direct child; if the invocation is never reached, the loop stops at the root and indexOf
		// yields -1, as it also does for a receiver expression.
		while(parent.getParent() != null && !parent.getParent().equals(methodInvocation)){
			parent = parent.getParent();
		}
		
		return methodInvocation.arguments().indexOf(parent);
	}
	
	private static void resolveStringLiterals(ASTNode parent, Map<ASTNode, String> result) {
		switch (parent.getNodeType()) {
			// Only the then and else branches are searched, so both possible results are collected
			// while the condition is ignored.
			case ASTNode.CONDITIONAL_EXPRESSION:
				ConditionalExpression condExpr = (ConditionalExpression) parent;
				resolveStringLiterals(condExpr.getThenExpression(), result);
				resolveStringLiterals(condExpr.getElseExpression(), result);
				break;
			case ASTNode.STRING_LITERAL:
				StringLiteral stringLiteral = (StringLiteral) parent;
				String value = stringLiteral.getEscapedValue();
				// Escapes stay as written in the source: the literal "a\n" is stored as the three
				// characters a, backslash, n.
				result.put(stringLiteral, value.substring(1, value.length()-1)); //get rid of the quotes
				break;
			case ASTNode.SIMPLE_NAME:
				SimpleName simpleName = (SimpleName) parent;
				IBinding binding = simpleName.resolveBinding();
				// Only names bound to variables with a String constant value, such as a static
				// final field initialised by a literal, are recorded; other names add nothing.
				if(binding instanceof IVariableBinding){
					Object constantValue = ((IVariableBinding)binding).getConstantValue();
					if(constantValue instanceof String){
						result.put(simpleName, (String) constantValue);
					}
				}
				break;
			case ASTNode.PARENTHESIZED_EXPRESSION:
				ParenthesizedExpression parenthesizedExpression = (ParenthesizedExpression) parent;
				resolveStringLiterals(parenthesizedExpression.getExpression(), result);
				break;
		}		
	}


	private static MethodInvocation getMethodInvocationParentImpl(ASTNode node) {
		ASTNode parent = node.getParent();
		switch (parent.getNodeType()) {
		case ASTNode.CONDITIONAL_EXPRESSION:
		case ASTNode.PARENTHESIZED_EXPRESSION:
			return getMethodInvocationParentImpl(parent);
		case ASTNode.METHOD_INVOCATION:
			return (MethodInvocation) parent;
		}
		return null;
	}
}
