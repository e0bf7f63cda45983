/*
 * Search backend used by FindDialog: it lists the choosable scope values and runs a search,
 * returning whether a match was found.
 */
package de.alvivik.jinto.ui.editor.find;

public interface IFindProvider {
	public String[] getScopeValues();

	public boolean find(String findString, boolean downwardsSearch,
			boolean caseSensitive, boolean wrapSearch, boolean regEx,
			String scope);

}
