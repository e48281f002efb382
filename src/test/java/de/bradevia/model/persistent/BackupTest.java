/*
 * Drives the running program through its menu and backup configuration. Before each test the
 * program starts in test mode in a temporary folder with 100 test sales for one seller, and the
 * backup directory is read from the global backup configuration. After each test the program
 * leaves test mode and exits. One test makes a backup from the menu, removes the seller and
 * restores the backup. The other lets scheduled backups run every second and waits for the oldest
 * one to be replaced.
 */
package de.bradevia.model.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.global.BackupConfiguration;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.control.ApplicationController;
import de.bradevia.gui.UserTreeTable;
import de.bradevia.gui.UserView;
import de.bradevia.model.UserNode;
import net.jakobmagiera.util.Pair;

/**
 * Backups made from the System menu and on schedule, and restoring one from the menu.
 */
public class BackupTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private ApplicationController controller;

	private File backups;

	@Before
	public void startWithOrders() throws Exception {
		program = ProgramFixture.startInTestMode(folder.getRoot());
		controller = program.get(ApplicationController.class);
		backups = program.get(GlobalConfiguration.class).getBackupConfiguration().getBackupFileDir();
		program.createTestSales(100, "seller_one");
		ProgramFixture.idle();
	}

	@After
	public void exit() throws Exception {
		program.leaveTestModeAndExit();
	}

	@Test
	public void backupFromTheMenuIsRestoredFromTheMenu() throws Exception {
		program.menu("Jetzt ein Backup erstellen");
		ProgramFixture.press("OK");
		File[] made = backups.listFiles();
		// Exactly one entry is expected: the new backup directory, which must hold both the data
		// file and the configuration.
		assertEquals(1, made.length);
		assertTrue(new File(made[0], "data/auctoberdata.auc").isFile());
		assertTrue(new File(made[0], "data/config.xml").isFile());

		// onEdt returns only once the callable has run on the event thread, so the assertion below
		// sees the removal.
		onEdt(new Runnable() {
			@Override
			public void run() {
				controller.removeUserWithUndo(controller.getConfiguration().getEbayUser("seller_one"));
			}
		});
		assertFalse(controller.getConfiguration().userExists("seller_one"));

		// The restore item is labelled with the backup's time. The directory name, without
		// DIR_PREFIX, is parsed with BACKUPDIRNAME_FORMAT and reformatted with the default
		// date-time format, so the label only matches if the program formats it the same way.
		program.menu(MessageFormat.format("Backup vom {0} wiederherstellen", DateFormat.getDateTimeInstance().format(
				BackupService.BACKUPDIRNAME_FORMAT.parse(made[0].getName().substring(BackupService.DIR_PREFIX.length())))));
		ProgramFixture.press("Ja");
		// The restore does not finish before press returns. The test polls for the user, then
		// waits for idle before counting the 100 orders.
		ProgramFixture.waitFor("the restored user", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return controller.getConfiguration().userExists("seller_one");
			}
		});
		ProgramFixture.idle();
		assertEquals(100, controller.getModel().getOrders(controller.getConfiguration().getEbayUser("seller_one")).size());

		// Each poll expands the tree again and passes only on exactly one row whose node holds the
		// restored seller.
		ProgramFixture.waitFor("the restored user in the tree", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				UserTreeTable tree = (UserTreeTable) program.get(UserView.class);
				tree.expandAll();
				return tree.getRowCount() == 1
						&& "seller_one".equals(((UserNode<?>) tree.getPathForRow(0).getLastPathComponent()).getUser().getUsername());
			}
		});
	}

	@Test
	public void scheduledBackupsKeepTheConfiguredNumber() throws Exception {
		BackupConfiguration configuration = program.get(GlobalConfiguration.class).getBackupConfiguration();
		configuration.setNumberOfBackupsToKeep(2);
		configuration.setBackupFrequency(Pair.create(1, TimeUnit.SECONDS));
		ProgramFixture.waitFor("two backups", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return backups.list().length == 2;
			}
		});
		// Rotation is shown by a later listing of two names that lacks at least one of these, and
		// whose alphabetically first name holds a data file.
		final List<String> first = Arrays.asList(backups.list());
		ProgramFixture.waitFor("the oldest backup replaced by a new one", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> now = Arrays.asList(backups.list());
				Collections.sort(now);
				return now.size() == 2 && !now.containsAll(first)
						&& new File(backups, now.get(0) + "/data/auctoberdata.auc").isFile();
			}
		});
	}

	/**
	 * Wraps a Runnable as the Callable that ProgramFixture.onEdt takes, returning null.
	 */
	private static void onEdt(final Runnable runnable) throws Exception {
		ProgramFixture.onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				runnable.run();
				return null;
			}
		});
	}
}
