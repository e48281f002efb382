/*
 * Boots the application. main builds a Guice injector for MainModule, in a stage taken from the
 * guiceStage system property, and gets Main with its injected controller, splash display,
 * uncaught-exception handler and base-directory configuration. It then calls parseArguments and
 * start, in that order. parseArguments sets static flags on BradeviaConstants, the config base
 * directory, the data directory field and log levels, and it installs the exception handler. start
 * hands the data directory to the controller on the Swing event thread and waits for it.
 */
package de.bradevia;

import com.birosoft.liquid.LiquidLookAndFeel;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Stage;

import de.bradevia.control.ApplicationController;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.gui.SplashDisplay;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.persistent.BasedirConfiguration;
import de.bradevia.paypalapi.PaypalApi;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.persistence.AbstractPersistenceHandler;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.util.OS;

/**
 * Class containing the application's main method.
 *
 */
public class Main {
  /**
   * Taken when the class is initialized, so the startup time logged at the end of main includes
   * Guice setup, argument parsing and opening the main view.
   */
  private final static long start = System.currentTimeMillis();
  private final static Log log = LogFactory.getLog(Main.class);

  private static final String OPTION_SANDBOX = "sandbox";
  private static final String OPTION_CONFIGDIR = "configdir";
  private static final String OPTION_DATADIR = "datadir";
  private static final String OPTION_EXCEPTIONTEST = "exceptiontest";
  private static final String OPTION_DEBUGGING = "debugging";
  private static final String OPTION_LOG_LEVEL = "loglevel";
  private static final String OPTION_PROFILING = "profiling";
  private final ApplicationController controller;
  private final Options options = new Options();
  private final SplashDisplay splashDisplay;
  /**
   * Default data directory. parseArguments replaces it when the datadir option is given, and start
   * reads it, so it must be settled before start runs.
   */
  private File bradeviaHomeDir = new File(BradeviaConstants.DEFAULT_HOMEDIR + File.separator + "Bradevia");
  private final Thread.UncaughtExceptionHandler exceptionHandler;
  private final BasedirConfiguration basedirConfiguration;

  /**
   * The main method of the Bradevia application.  Method hierarchy:
   * <ol>
   * <li>{@link #main(java.lang.String[]) }
   * <li>{@link #Main(de.bradevia.control.ApplicationController, SplashDisplay, Thread.UncaughtExceptionHandler, BasedirConfiguration) }
   * <li>{@link #start() }
   * <li>{@link ApplicationController#openMainView(java.io.File) }, when all basic actions have taken
   * place.
   * </ol>
   * <p>
   * @param args command line arguments
   */
  public static void main(final String[] args) {
    // Requires the root logger to have an appender named SystemLog. Its layout is reused to echo
    // this class's log output to standard out while main runs.
    final ConsoleAppender appender =
            new ConsoleAppender(Logger.getRootLogger().getAppender("SystemLog").getLayout(), "System.out");
    /* Always remove appender, in case of exceptions or similar! */
    try {
      Logger.getLogger(Main.class).addAppender(appender);
      final String stageString = System.getProperty("guiceStage");
      final Stage stage;
      if (stageString != null) {
        // Upper-casing lets, for example, guiceStage=development select Stage.DEVELOPMENT. A name
        // that matches no Stage constant makes valueOf throw IllegalArgumentException, which ends
        // startup before any injection happens.
        stage = Stage.valueOf(stageString.toUpperCase());
      } else {
        stage = Stage.PRODUCTION;
      }
      final long startupTime = System.currentTimeMillis();
      // In the PRODUCTION stage Guice creates singletons eagerly, so that work is included in the
      // duration printed on the next line.
      final Injector injector = Guice.createInjector(stage, new MainModule());
      System.out.println(MessageFormat.format("Guice startup time: {0} {1}", String.valueOf(System.currentTimeMillis() - startupTime), "ms"));
      final Main main = injector.getInstance(Main.class);
      // Must run before start(), which reads bradeviaHomeDir and relies on the flags and log
      // levels set here.
      main.parseArguments(args);
      main.start();
      log.info(MessageFormat.format(ResourceProvider.instance().getText("TEXT_startup_time_ms"), String.valueOf(System.currentTimeMillis() - start)));
    } finally {
      Logger.getLogger(Main.class).removeAppender(appender);
    }
  }

  /**
   * Constructor of the Main class. Only stores the injected collaborators.
   *
   * @param appController the controller of Bradevia's model, aka
   *                      ApplicationController.
   * @param aSplashDisplay the splash screen of Bradevia.
   * @param aExceptionHandler the handler for uncaught exceptions.
   * @param aBasedirConfiguration the configuration of the base directory.
   */
  @Inject
  Main(final ApplicationController appController, final SplashDisplay aSplashDisplay, final Thread.UncaughtExceptionHandler aExceptionHandler, final BasedirConfiguration aBasedirConfiguration) {
    controller = appController;
    splashDisplay = aSplashDisplay;
    exceptionHandler = aExceptionHandler;
    basedirConfiguration = aBasedirConfiguration;
  }

  /**
   * Method to parse all given command line parameters.
   *
   * @param cmdLineArgs an array of parameters.
   */
  private void parseArguments(String[] cmdLineArgs) {
    splashDisplay.update("Lese Kommandozeilenparameter");
    log.info("Programmaufruf mit Parametern:" + Arrays.asList(cmdLineArgs));
    // Options are registered into the options field just before parsing, because the parser only
    // accepts options already present there.
    initCmdLineOptions();
    // Stays null unless debugging or loglevel is given; with null, initLogLevel leaves the
    // configured levels untouched.
    Level logLevel = null;
    CommandLineParser parser = new GnuParser();
    CommandLine line;
    try {
      // GnuParser throws ParseException for an unknown option or a missing option argument. The
      // exception comes before any flag is set, so all flags keep their defaults, and the setup
      // after the catch still runs.
      line = parser.parse(options, cmdLineArgs);
      // Debug mode raises logging to DEBUG, but an explicit loglevel checked below overrides that
      // level, while DEBUG_MODE stays true.
      if (line.hasOption(OPTION_DEBUGGING)) {
        BradeviaConstants.DEBUG_MODE = true;
        logLevel = Level.DEBUG;
      }
      if (line.hasOption(OPTION_SANDBOX)) {
        BradeviaConstants.USE_SANDBOX = true;
      }
      if (line.hasOption(OPTION_EXCEPTIONTEST)) {
        BradeviaConstants.EXCPTION_TEST = true;
      }
      if (line.hasOption(OPTION_CONFIGDIR)) {
        final File configDir = new File(line.getOptionValue(OPTION_CONFIGDIR));
        // A config directory that does not exist is ignored, and the configuration keeps its
        // current base directory, which the warning reports.
        if (configDir.exists()) {
          basedirConfiguration.setBaseDir(configDir);
        } else {
          log.warn(configDir + " does not exist, using " + basedirConfiguration.getBaseDir());
        }
      }
      if (line.hasOption(OPTION_DATADIR)) {
        // Unlike configdir, the data directory is taken as given, without checking that it exists.
        bradeviaHomeDir = new File(line.getOptionValue(OPTION_DATADIR));
      }
      if (line.hasOption(OPTION_LOG_LEVEL)) {
        // Level.toLevel falls back to DEBUG for names it does not recognize, so loglevel=verbose,
        // for example, yields DEBUG.
        logLevel = Level.toLevel(line.getOptionValue(OPTION_LOG_LEVEL));
      }
    } catch (ParseException e) {
      log.warn("could not parse command line: " + e.getLocalizedMessage());
    }
    if (OS.isMacOSX()) {
      macInit();
    }
    initLogLevel(logLevel);
    // Installed before start, so an uncaught exception on any thread from here on reaches the
    // injected handler.
    Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    // Only the handler's class name is published through this property, not the injected instance
    // itself.
    System.setProperty("sun.awt.exception.handler", exceptionHandler.getClass().getName());
    LiquidLookAndFeel.setShowTableGrids(true);
  }

  /**
   * With an explicit level, sets it on the root logger and on the listed loggers, except those
   * whose names contain apache. In every case it turns off additivity for all listed loggers, so
   * their events no longer also go to the root logger's appenders.
   */
  private void initLogLevel(final Level logLevel) {
    // The last entry is a class name rather than a package, so it addresses that single class's
    // logger.
    final String LOG_LEVEL_PACKAGES[] = new String[]{EbayApi.class.getPackage().getName(), PaypalApi.class.getPackage().getName(), "com.ebay", "com.paypal", "org.apache", AbstractPersistenceHandler.class.getName()};
    if (logLevel != null) {
      Logger.getRootLogger().setLevel(logLevel);
      // apache loggers keep their configured level
      for (final String packageName : LOG_LEVEL_PACKAGES) {
        if (!packageName.contains("apache")) {
          Logger.getLogger(packageName).setLevel(logLevel);
        }
      }
    }
    for (final String packageName : LOG_LEVEL_PACKAGES) {
      Logger.getLogger(packageName).setAdditivity(false);
    }
  }

  /**
   * Runs only on macOS, from parseArguments. It moves menus into the system menu bar and replaces
   * all four option-pane icons with the application logo.
   */
  private void macInit() {
    System.setProperty("apple.laf.useScreenMenuBar", Boolean.TRUE.toString());
    final ImageIcon icon = new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.FRAME_LOGO_ICON_MEDIUM));
    UIManager.put("OptionPane.errorIcon", icon);
    UIManager.put("OptionPane.informationIcon", icon);
    UIManager.put("OptionPane.questionIcon", icon);
    UIManager.put("OptionPane.warningIcon", icon);
  }

  private void initCmdLineOptions() {
    options.addOption(OPTION_PROFILING, false, "turn on profiling mode");
    options.addOption(OPTION_DEBUGGING, false, "turn on debug mode");
    options.addOption(OPTION_SANDBOX, false, "when set, make all ebay api calls to the sandbox instead of the production environment");
    options.addOption(OPTION_EXCEPTIONTEST, false, "throw a test exception after GUI has been shown");
    // OptionBuilder keeps these settings in static state until create is called, so each group of
    // settings must end with its own create before the next option is built.
    OptionBuilder.withArgName(OPTION_CONFIGDIR);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("set the directory where the global configuration should be stored");
    final Option configOption = OptionBuilder.create(OPTION_CONFIGDIR);
    options.addOption(configOption);
    OptionBuilder.withArgName(OPTION_DATADIR);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("set the directory where all of Bradevia's data should be stored");
    final Option dataOption = OptionBuilder.create(OPTION_DATADIR);
    options.addOption(dataOption);
    OptionBuilder.withArgName(OPTION_LOG_LEVEL);
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("set the detail level of all logging activity (e. g. info, debug, error, etc.");
    final Option logLevelOption = OptionBuilder.create(OPTION_LOG_LEVEL);
    options.addOption(logLevelOption);
  }

  /**
   * Method to invoke the controller to open the main view. The controller is
   * called on the event dispatching thread (EDT) and this method waits for it.
   */
  public void start() {
    splashDisplay.update("starte Controller");
    try {
      // invokeAndWait blocks the calling thread until openMainView returns. Calling start from the
      // event thread itself would make invokeAndWait throw an Error.
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          controller.openMainView(bradeviaHomeDir);
        }
      });
    } catch (InterruptedException ex) {
      // Restores the interrupt flag, which catching the exception cleared. main then goes on to
      // log the startup time.
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException ex) {
      // An exception thrown by openMainView arrives wrapped in InvocationTargetException. It is
      // passed, still wrapped, to the same handler that receives uncaught exceptions.
      exceptionHandler.uncaughtException(Thread.currentThread(), ex);
    }
  }
}
