package de.alvivik.jinto.ui.editor;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Text;

/**
 * Creates an {@link InfoHover} for a text control on demand and shows messages below that
 * control. A provider never bound to a text shows nothing.
 */
public class InfoHoverProvider {

	private InfoHover fInfoHover;

	private Text fText;

	/**
	 * Binds the provider to the text; a hover is created once per text control.
	 */
	public void createIfNeeded(Text text) {
		if (fInfoHover == null || fText != text) {
			dispose();
			fText = text;
			fInfoHover = new InfoHover(text.getShell());
		}
	}

	public void show(String message) {
		if (fInfoHover != null && !fText.isDisposed()) {
			Rectangle bounds = fText.getBounds();
			fInfoHover.show(message, fText.getParent().toDisplay(bounds.x, bounds.y + bounds.height));
		}
	}

	public void hide() {
		if (fInfoHover != null) {
			fInfoHover.hide();
		}
	}

	public void dispose() {
		if (fInfoHover != null) {
			fInfoHover.dispose();
			fInfoHover = null;
			fText = null;
		}
	}
}
