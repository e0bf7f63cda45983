/*
 * Turns a position in a Java editor into a hyperlink when the node there is a string key passed to
 * an accessor call that the accessor configuration maps to a resource bundle. detectHyperlinks
 * goes from the editor to its type root, its shared AST and the node at the region. It then asks
 * ASTUtil for the key and the enclosing invocation, and AccessorConfigurationManager for the
 * bundle model. Any missing step returns null, meaning no link.
 */
package de.alvivik.jinto.ui.editor.hyperlink;

import de.alvivik.jinto.core.ASTUtil;
import de.alvivik.jinto.core.configuration.accessor.AccessorConfigurationManager;
import de.alvivik.jinto.core.model.ResourceBundleModel;
import de.alvivik.jinto.ui.JIntoUI;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.SharedASTProvider;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Detects a key in the Java editor: a string literal or String constant passed to a configured
 * accessor method. The hyperlink opens the key in the resource bundle editor.
 */
@SuppressWarnings("deprecation")
public class JIntoHyperlinkDetector extends AbstractHyperlinkDetector {

	public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region,
			boolean canShowMultipleHyperlinks) {
		// Without a text editor adapter there is no input to resolve, so no link is offered.
		ITextEditor editor = getAdapter(ITextEditor.class);
		if (editor == null || region == null)
			return null;

		ITypeRoot typeRoot = JavaUI.getEditorInputTypeRoot(editor.getEditorInput());
		if (typeRoot == null)
			return null;

		try {
			// WAIT_YES blocks until the shared AST is available, so the node lookup below sees the
			// current source.
			CompilationUnit ast = SharedASTProvider.getAST(typeRoot, SharedASTProvider.WAIT_YES,
					null);
			if (ast == null)
				return null;

			ASTNode node = NodeFinder.perform(ast, region.getOffset(), region.getLength());
			if (node == null || node.getParent() == null)
				return null;

			// only a string literal or a String constant is a key
			Map<ASTNode, String> keys = ASTUtil.getStringLiterals(node);
			// The lookup succeeds only when the node itself is one of the literals found, not when
			// it merely contains one.
			String key = keys.get(node);
			if (key == null)
				return null;

			MethodInvocation mi = ASTUtil.getMethodInvocationParent(node);
			if (mi == null)
				return null;

			ResourceBundleModel model = AccessorConfigurationManager.getInstance()
					.getResourceBundle(typeRoot.getJavaProject(), mi, ASTUtil.indexOf(mi, node));
			if (model == null)
				return null;

			// The link covers the whole literal or constant, not just the hovered region.
			Region nodeRegion = new Region(node.getStartPosition(), node.getLength());
			return new IHyperlink[] { new JIntoHyperlink(nodeRegion, key, model, editor) };
		}
		catch (IOException | CoreException e) {
			// Failures are logged and end in the null return below, so detection simply offers no
			// link.
			JIntoUI.getDefault().getLog().log(
					new Status(IStatus.ERROR, JIntoUI.getID(), "Error while detecting hyperlinks.", e));
		}
		return null;
	}
}
