/*
 * Swing window that calls a remote Clock over XML-RPC. A dynamic proxy implementing Clock passes
 * each call to an XmlRpcProxyHandler, which sends it as "Clock." plus the method name to port
 * 8499. The buttons show the results in the label, and the address field retargets the handler.
 */
package de.bradevia.rpc.client;

import de.bradevia.rpc.Clock;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.lang.reflect.Proxy;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class ClockClient extends JFrame {
	private final Clock clockproxy;
	private final JTextField serverField = new JTextField("localhost");
	private final JLabel timeLabel = new JLabel(
			"                 ");
	private final XmlRpcProxyHandler handler;

	public ClockClient() {
		super(ClockClient.class.getSimpleName());
		setLayout(new BorderLayout());
		setSize(800, 600);

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING));
		add(p, BorderLayout.SOUTH);
		p.add(timeLabel);
		p.add(new JButton(new AbstractAction("getTime") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				timeLabel.setText(clockproxy.getTime().toString());
			}
		}));
		p.add(new JButton(new AbstractAction("getCreationTime") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Concatenation prints "null" if no creation time comes back, while the toString
				// call above would throw NullPointerException.
				timeLabel.setText("" + clockproxy.getCreationTime());
			}
		}));

		p = new JPanel(new FlowLayout(FlowLayout.LEADING));
		p.add(new JLabel("Server address:"));
		p.add(serverField);
		serverField.setColumns(20);
		add(p, BorderLayout.NORTH);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		handler = new XmlRpcProxyHandler(serverField.getText(), 8499,
				Clock.class.getSimpleName());
		clockproxy = (Clock) Proxy.newProxyInstance(getClass()
				.getClassLoader(), new Class[] { Clock.class }, handler);
		// keep the handler's server in sync with the address field
		serverField.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(final CaretEvent e) {
				// This overload keeps the port of the current URL, so only the host changes.
				handler.setServer(serverField.getText());
			}
		});
	}

	public static void main(final String[] args) {
		new ClockClient().setVisible(true);
	}
}
