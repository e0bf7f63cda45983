package de.alvivik.jinto.ui.search;

/**
 * Receives the accessor calls found by a {@link JIntoSearchQuery}.
 * <p>
 * The query calls {@link #beginSearch()}, then {@link #acceptSearchMatch(Object)} for every call
 * found, then {@link #endSearch()}.
 * </p>
 */
public interface IJIntoSearchRequestor {

	/**
	 * Called before the first match of a run.
	 */
	public void beginSearch();

	/**
	 * Called for every call of a configured accessor method in the scope.
	 * 
	 * @param element <code>Object[]{MethodInvocation, MethodReference, IJavaElement}</code>: the
	 *        invocation (with resolved bindings), the configured method it calls and the
	 *        compilation unit or class file containing it.
	 */
	public void acceptSearchMatch(Object element);

	/**
	 * Called after the last match of a run.
	 */
	public void endSearch();

	/**
	 * Set the query which feeds this requestor.
	 * 
	 * @param query The query.
	 */
	public void setQuery(JIntoSearchQuery query);
}
