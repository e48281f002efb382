/*
 * Starts the program in test mode in a temporary folder, changes a global backup setting and adds
 * three test sales. It then polls until the compressed data file holds those orders. After a plain
 * exit it checks the global and the per-user configuration files. It then starts the program again
 * with start and compares the setting and a list of the orders' transactions with what they were
 * before the exit.
 */
package de.bradevia.model.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;

/**
 * The program keeps its global configuration, configuration and orders in the files of its stores and reads them
 * back on the next start.
 */
public class PersistenceLayerInitTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	@After
	public void exit() throws Exception {
		program.leaveTestModeAndExit();
	}

	@Test
	public void changesAreStoredInTheBackgroundAndReadBackOnTheNextStart() throws Exception {
		program = ProgramFixture.startInTestMode(folder.getRoot());
		final ApplicationController controller = program.get(ApplicationController.class);
		program.get(GlobalConfiguration.class).getBackupConfiguration().setNumberOfBackupsToKeep(7);
		program.createTestSales(3, "seller_one");
		// The data file is read as a zip whose first entry holds the orders as XML.
		final File data = new File(folder.getRoot(), "data/data/auctoberdata.auc");
		ProgramFixture.waitFor("the orders in the compressed data file", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (!data.isFile()) {
					return false;
				}
				try (ZipFile zip = new ZipFile(data)) {
					String xml = IOUtils.toString(zip.getInputStream(zip.entries().nextElement()), StandardCharsets.UTF_8);
					// Splitting with limit -1 yields one piece more than there are matches, so 4
					// pieces means exactly three order elements.
					return xml.split("<de.bradevia.model.Order>", -1).length == 4;
				} catch (ZipException stillBeingWritten) {
					return false;
				}
			}
		});
		// Taken before the exit so that the reloaded orders can be compared with it entry by
		// entry.
		List<String> transactions = transactions(controller);
		program.exit();
		assertTrue(FileUtils.readFileToString(new File(folder.getRoot(), "config/.bradeviaConfig.config"), "UTF-8")
				.contains("<numberOfBackupsToKeep>7</numberOfBackupsToKeep>"));
		assertTrue(FileUtils.readFileToString(new File(folder.getRoot(), "data/data/config.xml"), "UTF-8")
				.contains("<username>seller_one</username>"));

		program = ProgramFixture.start(folder.getRoot());
		assertEquals(transactions, transactions(program.get(ApplicationController.class)));
		assertEquals(7, program.get(GlobalConfiguration.class).getBackupConfiguration().getNumberOfBackupsToKeep());
	}

	/**
	 * Builds one "transactionId date status" string per purchased article, order by order. Equal
	 * lists therefore mean the same articles, dates and states in the same sequence.
	 */
	private static List<String> transactions(ApplicationController controller) {
		List<String> result = new ArrayList<String>();
		for (Order order : controller.getModel().getOrders(controller.getConfiguration().getEbayUser("seller_one"))) {
			for (PurchasedArticle article : order.getArticles()) {
				result.add(article.getTransactionId() + " " + article.getDateOfPurchase() + " " + order.getStatus());
			}
		}
		return result;
	}
}
