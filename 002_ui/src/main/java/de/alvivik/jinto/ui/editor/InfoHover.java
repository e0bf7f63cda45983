package de.alvivik.jinto.ui.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Small tooltip-like window that shows a message at a given display position. With auto hide it
 * vanishes at the next mouse click or key press.
 */
public class InfoHover {

	private Shell fShell;

	private Label fLabel;

	private boolean fAutoHide;

	/**
	 * Hides the hover at the next mouse click or key press, then removes itself.
	 */
	private final Listener fAutoHideListener = new Listener() {
		public void handleEvent(Event event) {
			hide();
		}
	};

	public InfoHover(Shell parent) {
		fShell = new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
		fShell.setLayout(new FillLayout());
		Display display = fShell.getDisplay();
		fShell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		fLabel = new Label(fShell, SWT.NONE);
		fLabel.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		fLabel.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
	}

	public void setAutoHide(boolean autoHide) {
		fAutoHide = autoHide;
	}

	/**
	 * Shows the text with the upper left corner at the given display coordinates.
	 */
	public void show(String text, Point location) {
		if (fShell.isDisposed()) {
			return;
		}
		fLabel.setText(text);
		fShell.pack();
		fShell.setLocation(location);
		fShell.setVisible(true);
		if (fAutoHide) {
			fShell.getDisplay().addFilter(SWT.MouseDown, fAutoHideListener);
			fShell.getDisplay().addFilter(SWT.KeyDown, fAutoHideListener);
		}
	}

	public void hide() {
		if (!fShell.isDisposed()) {
			fShell.getDisplay().removeFilter(SWT.MouseDown, fAutoHideListener);
			fShell.getDisplay().removeFilter(SWT.KeyDown, fAutoHideListener);
			fShell.setVisible(false);
		}
	}

	public void dispose() {
		hide();
		fShell.dispose();
	}
}
