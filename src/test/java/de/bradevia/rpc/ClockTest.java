package de.bradevia.rpc;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

import de.bradevia.ProgramFixture;
import de.bradevia.rpc.client.ClockClient;
import de.bradevia.rpc.server.ClockServer;

/**
 * The XML-RPC clock: ClockServer serves SimpleClock on port 8499, ClockClient's buttons ask it
 * through its XmlRpcProxyHandler.
 */
public class ClockTest {

	@Test
	public void theClientShowsTheTimeAndCreationTimeOfTheServedClock() throws Exception {
		ClockServer.main(new String[0]);
		ClockClient.main(new String[0]);
		final Window client = ProgramFixture.window("ClockClient");
		ProgramFixture.onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				ProgramFixture.find(client, JTextField.class).get(0).setText("127.0.0.1");
				return null;
			}
		});
		// Truncated to whole seconds because the label shows seconds only. For example,
		// 12:00:05.700 becomes 12:00:05.000, which a label showing 12:00:05 still meets.
		long before = System.currentTimeMillis() / 1000 * 1000;
		ProgramFixture.press("getTime");
		Date time = shownDate(client);
		assertTrue(time + " is not the time", time.getTime() >= before && time.getTime() <= System.currentTimeMillis());

		ProgramFixture.press("getCreationTime");
		Date created = shownDate(client);
		assertTrue(created + " is after " + time, !created.after(time));
	}

	/** Waits until the time label shows a new date and returns it. */
	private static Date shownDate(Window client) throws Exception {
		final JLabel label = ProgramFixture.find(client, JLabel.class).get(0);
		final String[] shown = new String[1];
		ProgramFixture.waitFor("a date in the label", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shown[0] = label.getText();
				// Clearing the label after each read means the next poll, and the next call, only
				// accept text set after this point.
				label.setText("");
				return !shown[0].trim().isEmpty();
			}
		});
		// The pattern of Date.toString output, parsed with Locale.US for English day and month
		// names.
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(shown[0]);
	}
}
