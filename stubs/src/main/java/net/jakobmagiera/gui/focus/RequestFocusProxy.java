// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.focus;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wraps a container in a panel that passes focus requests on to one component inside it.
 */
public class RequestFocusProxy {

	private final JComponent proxy;

	private RequestFocusProxy(JComponent container, final JComponent focusTarget) {
		proxy = new JPanel(new BorderLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			public void requestFocus() {
				focusTarget.requestFocus();
			}

			@Override
			public boolean requestFocusInWindow() {
				return focusTarget.requestFocusInWindow();
			}
		};
		proxy.setOpaque(false);
		proxy.add(container, BorderLayout.CENTER);
	}

	public static RequestFocusProxy installOn(JComponent container, JComponent focusTarget) {
		return new RequestFocusProxy(container, focusTarget);
	}

	/**
	 * The wrapping panel, to be used in place of the container.
	 */
	public JComponent getProxy() {
		return proxy;
	}
}
