/*
 * Central application controller that wires persistence, the eBay and PayPal API access, backups
 * and the main window, and drives the application's life cycle. Startup runs through openMainView,
 * which initialises storage in read-only mode, starts backups, unpacks resources, shows the window
 * and calls loadData. loadData may convert old data, then loads it and clears read-only mode on
 * the Swing event thread. exit saves state in the background, then cleans up and closes every
 * registered exit listener. The class also builds random test orders, handles user removal with
 * undo, moves agent customers between eBay users, and matches PayPal transactions to orders.
 */
package de.bradevia.control;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;
import com.google.inject.Inject;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.InstantiationListener;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.config.EbayUser.TokenData;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.ebayapi.ApiAccessInvocationHandler;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.gui.BradeviaExceptionHandler;
import de.bradevia.gui.ErrorMessageException;
import de.bradevia.gui.MainView;
import de.bradevia.gui.SplashDisplay;
import de.bradevia.gui.TaskIds;
import de.bradevia.gui.config.ConfigurationWizard;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Address;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.Buyer;
import de.bradevia.model.CombinedArticle;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.FeedbackRatingCollection;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.PaymentMethod;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.RatedArticle;
import de.bradevia.model.ShippingInformation;
import de.bradevia.model.persistent.BackupService;
import de.bradevia.model.persistent.PersistenceLayerInit;
import de.bradevia.model.persistent.Versioning;
import de.bradevia.paypalapi.PayPalTransaction;
import de.bradevia.paypalapi.PaypalApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.gui.undo.AbstractNamedUndoableEdit;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;
import net.jakobmagiera.lang.Cloner;
import net.jakobmagiera.persistence.DataIncompatibilityException;
import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.persistence.PersistenceLayer;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;
import net.magiera.jakob.rib.BackgroundWorkDisplayer.ResultReceiver;
import net.magiera.jakob.rib.UpdateCallable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.util.OS;
import org.netbeans.api.wizard.WizardDisplayer;

/**
 * Implements the application controller interface for the GUI and receives the exception handler
 * instance once it is created, so that handler can be given its configuration, view and mail
 * sender.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Controller implements InstantiationListener<BradeviaExceptionHandler>, ApplicationController {

	// Holds both the model (BradeviaData) and the configuration (BradeviaConfiguration); both
	// getters read from it on every call instead of caching a reference.
	private final PersistenceLayer persistenceLayer;
	// Proxy built in the constructor, so every EbayApi call passes through the injected invocation
	// handler.
	private final EbayApi apiAccess;
	private final PaypalApi paypalapiAccess;
	private final MainView mainView;
	// A set, so adding the same listener twice registers it once; exit walks it twice, running
	// every cleanup before any close.
	private final Collection<ExitListener> exitListeners = new HashSet<ExitListener>();
	private final SplashDisplay splashdisplay;
	private final EmailSender emailSender;
	private final GlobalConfiguration globalConfiguration;
	private final BackupService backupService;
	private final PersistenceLayerInit persistenceLayerInit;

	// Created by Guice. The EbayApi instance is not injected directly; it is built here as a proxy
	// around the injected handler.
	@Inject
	Controller(PersistenceLayer persistenceLayer, SplashDisplay splashdisplay,
			EmailSender emailSender, GlobalConfiguration globalConfiguration, MainView mainView,
			PaypalApi paypalapiAccess, ApiAccessInvocationHandler handler, BackupService backupService,
			PersistenceLayerInit persistenceLayerInit) {
		this.persistenceLayer = persistenceLayer;
		this.splashdisplay = splashdisplay;
		this.emailSender = emailSender;
		this.globalConfiguration = globalConfiguration;
		this.mainView = mainView;
		// Makes the main view take part in both the cleanup and the close steps of exit.
		addExitListener(mainView);

		// Registers for the exception handler's creation callback, which then calls
		// classInstantiated with the new handler.
		BradeviaExceptionHandler.addInstantiationListener(this);
		apiAccess = BradeviaUtil.createProxy(EbayApi.class, handler);
		// Gives the proxied API a commons-logging log named after the EbayApi package.
		apiAccess.setLogger(LogFactory.getLog(EbayApi.class.getPackage().getName()));
		this.paypalapiAccess = paypalapiAccess;
		this.backupService = backupService;
		this.persistenceLayerInit = persistenceLayerInit;
	}

	public void addExitListener(ExitListener listener) {
		exitListeners.add(listener);
	}

	public void removeExitListener(ExitListener listener) {
		exitListeners.remove(listener);
	}

	@Override
	public BradeviaData getModel() {
		return persistenceLayer.getStorable(BradeviaData.class);
	}

	@Override
	public BradeviaConfiguration getConfiguration() {
		return persistenceLayer.getStorable(BradeviaConfiguration.class);
	}

	// Checks that users are configured, then asks the API to fetch new orders for each user in
	// turn. The user's existing order list from the model is passed along, with daysBack limiting
	// how far back to look.
	@Override
	public void getNewAuctionsApiCall(List<? extends AbstractUser> users, int daysBack) {
		BradeviaUtil.checkUsersEmpty(getConfiguration(), getMainView());
		for (AbstractUser user : users) {
			List myOrders = getModel().getOrders(user);
			apiAccess.getNewOrders(user, myOrders, daysBack);
		}
	}

	// Per-owner anchor date for generated test orders. It is shared by all callers in the JVM and
	// moves forward after each batch.
	private final static Map<EbayUser, Date> lastStartDate = new HashMap<EbayUser, Date>();
	// Global counter for generated transaction ids, so ids stay distinct across batches and owners
	// within one run.
	private static AtomicLong dummyebayIdCount = new AtomicLong(4305435);

	// Builds number random orders for owner. Each order date is 1 to 600 days before the owner's
	// anchor date, since nextInt(600) - 600 lies in -600..-1. The anchor then moves 601 days
	// forward. Example: anchor day 0 gives days -600..-1; the next batch uses anchor 601 and gets
	// days 1..600, so the two batches never share a date.
	public static List<Order> createDummyData(int number, EbayUser owner, BradeviaConfiguration config) {
		if (!lastStartDate.containsKey(owner)) {
			lastStartDate.put(owner, Calendar.getInstance().getTime());
		}

		List<Order> orders = new ArrayList<Order>();

		long start = System.currentTimeMillis();
		// Seeded with the current time, so every run produces different data.
		Random random = new Random(start);
		int max = 600;

		final Date startTime = lastStartDate.get(owner);

		for (int i = 1; i <= number; i++) {

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startTime);

			int randomNegative = random.nextInt(max) - max;

			calendar.add(Calendar.DATE, randomNegative);

			// Each order gets between 1 and 5 articles, since random.nextInt(5) + 1 lies in 1..5.
			Order order = createOneOrder(random, config, i, calendar, random.nextInt(5) + 1);
			order.setOrderOwner(owner);
			orders.add(order);
		}

		Calendar newTime = Calendar.getInstance();
		newTime.setTime(startTime);
		newTime.add(Calendar.DATE, max + 1);
		lastStartDate.put(owner, newTime.getTime());
		LogFactory.getLog(Controller.class).debug(
				"creating " + number + " orders took "
						+ (System.currentTimeMillis() - start) + " ms");
		return orders;
	}

	// Fills one order from config: articles, a random order state, a fixed test buyer and address,
	// a packaging price and a random shipping type. number sets the buyer's name and email. Every
	// article gets bank transfer; when number is a multiple of five (5, 10, 15...) PayPal is added
	// too.
	public static Order createOneOrder(Random random, BradeviaConfiguration config, int number,
			Calendar calendar, final int amount) {
		Order order;
		List<OrderState> orderstates = config.getOrderstates();
		order = new Order(config);
		CombinedArticle articles = createOneCombinedArticle(random, calendar, amount);

		for (PurchasedArticle article : articles.getArticles()) {
			article.setConfiguration(config);
			article.addPaymentMethod(PaymentMethod.BankTransfer);
			if (number % 5 == 0) {
				article.addPaymentMethod(PaymentMethod.PayPal);
			}
		}

		order.setArticle(articles);

		// config must hold at least one order state, because Random.nextInt(0) throws
		// IllegalArgumentException.
		order.setStatus(orderstates.get(random.nextInt(orderstates.size())));
		Buyer buyer = new Buyer();
		buyer.setEbayName("auctobertest" + number);
		buyer.setEmailAddress(new EmailAddress(buyer.getEbayName() + "@testshop.example"));
		Address address = new Address();
		address.setName("Auc" + number + " Bradevia" + number);
		address.setCountryCode(CountryCodeType.DE);
		address.clearAddressLines();
		address.addAddressLine("Kaufstr. 24");
		address.addAddressLine("12345 Kaufstadt");
		buyer.setAddress(address);
		// Shipping and billing addresses are clones, so later edits to one address do not change
		// the others.
		buyer.setShippingAddress(Cloner.clone(address));
		buyer.setBillingAddress(Cloner.clone(address));
		order.setBuyer(buyer);

		// Packaging price is 30..79 in MonetaryValue's units.
		order.setPackagingPrice(new MonetaryValue(30 + random.nextInt(50)));
		int shippingType = random.nextInt(config.getShippingTypes().size());
		// The shipping types are copied into a list so a random index can pick one; at least one
		// shipping type is needed.
		order.setShippingInformation(new ArrayList<ShippingInformation>(config
				.getShippingTypes()).get(shippingType));
		return order;
	}

	// Creates amount articles and moves the shared calendar back 1..600 minutes before each one.
	// The shifts add up, so later articles are older, and the caller's calendar is changed. Each
	// article's quantity is 1..3.
	public static CombinedArticle createOneCombinedArticle(Random random, Calendar calendar,
			int amount) {
		CombinedArticle articles = new CombinedArticle();
		for (int i = 0; i < amount; i++) {
			int randomNegative = random.nextInt(600) - 600;
			calendar.add(Calendar.MINUTE, randomNegative);

			PurchasedArticle article = createOnePurchasedArticle(random, calendar.getTime(), i);

			article.setAmount(random.nextInt(3) + 1);

			articles.addArticle(article);
		}
		return articles;
	}

	// Price is 300..799 and shipping 100..599. The index only ends up in the article
	// title.
	public static PurchasedArticle createOnePurchasedArticle(Random random, Date saledate, int index) {

		return createOnePurchasedArticle(random, saledate, index, new MonetaryValue(300 + random.nextInt(500)), new MonetaryValue(100 + random.nextInt(500)));
	}

	// The transaction id comes from the global counter, so it is unique within a run. The article
	// number is random in 1,000,000..1,000,999,999, so it may repeat. Both are formatted with the
	// eBay article number format, and the title joins the transaction id and index.
	public static PurchasedArticle createOnePurchasedArticle(Random random, Date saledate, int index, MonetaryValue price, MonetaryValue shippingPrice) {
		final String transactionId = BradeviaConstants.EBAY_ARTICLENUMBER_DECIMAL_FORMAT
				.format(dummyebayIdCount.getAndIncrement());
		String articlenumber = BradeviaConstants.EBAY_ARTICLENUMBER_DECIMAL_FORMAT
				.format(random.nextInt(1000000000) + 1000000);
		PurchasedArticle article = new PurchasedArticle("Artikel_" + transactionId + "_" + index,
				transactionId, shippingPrice,
				price, saledate, articlenumber);
		return article;
	}

	// Saves and shuts down in two stages. A background task writes the view state, waits for
	// storage commits and stops the backup service. The result receiver then shows the returned
	// status text, cleans up all exit listeners, and resets log4j to a basic configuration at INFO
	// level. Only after that are the listeners closed.
	@Override
	public void exit() {
		Callable<String> saveData = new Callable<String>() {
			@Override
			public String call() {
				getMainView().writeCurrentState();
				persistenceLayer.waitForCommit(true);
				// backupService is checked for null here, although initBackupService uses it
				// without a check.
				if (backupService != null) {
					backupService.stop();
				}
				return "Daten gespeichert.";
			}
		};
		BackgroundWorkDisplayer.ResultReceiver<String> onSaved = new BackgroundWorkDisplayer.ResultReceiver<String>() {

			@Override
			public void receiveResult(final String text) {
				getMainView().setStatusText(text);
				for (ExitListener exitlistener : exitListeners) {
					exitlistener.cleanup();
				}

				BasicConfigurator.resetConfiguration();
				BasicConfigurator.configure();
				Logger.getRootLogger().setLevel(Level.INFO);

				for (ExitListener exitlistener : exitListeners) {
					exitlistener.close();
				}
                // Only on Mac OS X does this method end the JVM itself; elsewhere exit stops after
                // closing the listeners.
                if (OS.isMacOSX()) {
					System.exit(0);
                }
			}
		};

		getMainView().displayLengthyOperation(TaskIds.STORE_DATA, saveData,
				"Daten Speichern", "Daten werden gespeichert...", onSaved);
	}

	// Order matters here: storage must be initialised before backups read its data directory.
	// Read-only mode set here stays on until loadData's final event-thread step clears it. The
	// window is shown before loading, so progress can be displayed in it.
	@Override
	public void openMainView(File targetDir) {
		persistenceLayerInit.init(targetDir);
		persistenceLayer.setReadOnly(true);
		initBackupService();

		splashdisplay.update("Initialisiere Texte und Bilder");
		initResources();
		getMainView().setVisible(true);
        loadData();
	}

	// Creates the image, invoice and template directories, then copies bundled images and report
	// templates into them. Files that already exist are never overwritten. Finally it sets the
	// fallback image used by ImageHelper.
	private void initResources() {
		BradeviaUtil.maybeCreateDir(globalConfiguration.getImageDir());
		BradeviaUtil.maybeCreateDir(globalConfiguration.getInvoiceDir());
		BradeviaUtil.maybeCreateDir(globalConfiguration.getTemplateDir());

		// Ten status images (articlestatus0..9) plus two named images at the end, twelve in all.
		String[] filenames = new String[10 + 2];
		for (int i = 0; i < 10; i++) {
			filenames[i] = "articlestatus" + i + ".png";
		}
		filenames[filenames.length - 2] = "imagenotfound.png";
		filenames[filenames.length - 1] = "companylogo.jpg";
		for (String filename : filenames) {
			String path = BradeviaConstants.RESOURCE_PACKAGEPATH + "/"
					+ filename;
            InputStream resourceAsStream = getClass().getResourceAsStream(
                    "/" + path);
			// An image missing from the classpath is skipped without error; a failed copy of one
			// that exists is rethrown unchecked.
			if (resourceAsStream != null) {
				try {
					String targetfile = globalConfiguration.getImageDir() + File.separator
							+ filename;
					File f = new File(targetfile);
					// Keeps any file already in the image directory, including one a user
					// replaced.
					if (!f.exists()) {
						FileOutputStream out = new FileOutputStream(f);
						try {
							IOUtils.copy(resourceAsStream, out);
						} finally {
							out.close();
						}
					}
				} catch (FileNotFoundException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					IOUtils.closeQuietly(resourceAsStream);
				}
			}
		}

		String[] templates = {"/de/bradevia/res/addresses.jrxml",
				"/de/bradevia/res/invoice.jrxml",
				"/de/bradevia/res/packinglist.jrxml",
                "/de/bradevia/res/agentinvoice.jrxml"};
		for (String template : templates) {
			// Unlike the images, templates are not checked for null; each template is expected to
			// be on the classpath.
			InputStream resourceAsStream = this.getClass().getResourceAsStream(
					template);
			try {
				String targetfile = globalConfiguration.getTemplateDir() + File.separator
						+ template.substring(template.lastIndexOf('/'));
				File f = new File(targetfile);
				if (!f.exists()) {
					FileOutputStream out = new FileOutputStream(f);
					try {
						IOUtils.copy(resourceAsStream, out);
					} finally {
						out.close();
					}
				}
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(resourceAsStream);
			}
		}

		ImageHelper.setDefaultImage(ImageHelper
				.loadImageAsResource(BradeviaConstants.RESOURCE_PACKAGEPATH
						+ "/" + "imagenotfound.png"));
	}

    // Loads the stored model under the name auctoberdata.auc. If data was stored before, a version
    // conversion task runs first and loading starts when it finishes; otherwise loading starts at
    // once. After loading, first-time users (outside test mode) get the configuration wizard.
    @Override
    public void loadData() {
        DataStore bradeviaData = persistenceLayer.getStorage(BradeviaData.class);
        bradeviaData.setName("auctoberdata.auc");

        ResultReceiver finishedaction;
        // Read once, before any loading, so all three callbacks agree on whether this is a first
        // run.
        final boolean hasBeenPersisted = persistenceLayer.hasBeenPersisted();
        finishedaction = new ResultReceiver() {
            @Override
            public void receiveResult(Object result) {
                if (hasBeenPersisted || BradeviaConstants.TEST_MODE) {
                    // keep current data

                } else {
                    runConfigWizard();
                }
            }
        };
        ResultReceiver persistenceInitDone = new ResultReceiver() {
            @Override
            public void receiveResult(Object result) {
                // The load runs as a lengthy operation. Its finally block always finishes
                // initialisation on the event thread, even when the data was incompatible.
                getMainView().displayLengthyOperation(TaskIds.LOAD_DATA, new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            BradeviaData data = persistenceLayer.load(BradeviaData.class);
                            // The loaded model is linked to the current configuration before any
                            // order conversion uses it.
                            data.setConfiguration(getConfiguration());
                            // Only existing data needs its orders converted; a fresh model is
                            // skipped.
                            if (hasBeenPersisted) {
                                Versioning.convertOrders(persistenceLayer.getStorage(BradeviaData.class),
                                        getConfiguration(), persistenceLayer.getStorable(BradeviaData.class));
                            }
                        } catch (DataIncompatibilityException ex) {
                            final String incompatibilityText = ResourceProvider.instance().getText("TEXT_orderdata_incompatible");
                            LogFactory.getLog(getClass()).info(MessageFormat.format(incompatibilityText, Versioning.getBradeviaVersionWithSvnRevision()), ex);
                            BradeviaUtil.invokeOnEDT(new Runnable() {
                                @Override
                                public void run() {
                                    if (JOptionPane.showConfirmDialog(getMainView().getFrame(),
                                            MessageFormat.format(
                                                    incompatibilityText + BradeviaConstants.NEWLINE +
                                                            ResourceProvider.instance().getText("TEXT_Data_will_be_erased_continue"), Versioning.getBradeviaVersionWithSvnRevision()),
                                            ResourceProvider.instance().getText("TEXT_Data_incompatible"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION
                                            ) {
                                        System.exit(0);
                                    }
                                }
                            });
                        } finally {
                            BradeviaUtil.invokeOnEDT(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Recomputes each eBay user's sale count from the loaded
                                        // orders before the view is told the model is ready.
                                        for (EbayUser ebayUser : getConfiguration().getEbayConfiguration().getEbayUsers()) {
                                            ebayUser.setNumberofsales(BradeviaUtil.countArticles(getModel().getOrders(ebayUser)));
                                        }
                                        getMainView().modelInitialized(getModel());
                                        getConfiguration().fireGlobalChange();
                                    } finally {
                                        // In a finally block, so storage becomes writable even if
                                        // notifying the view fails.
                                        persistenceLayer.setReadOnly(false);
                                    }

                                }
                            });
                        }
                        return null;
                    }
                }, "Daten Laden", ResourceProvider.instance().getText("TEXT_orders_loading"),
                        finishedaction);
            }
        };

        // The conversion callable works on the persistence layer before any load; its completion
        // triggers persistenceInitDone.
        if (hasBeenPersisted) {
            String textfmt = "Daten auf Version {0} konvertieren";
            String text = MessageFormat.format(textfmt, Versioning.getBradeviaVersion());
            getMainView().displayLengthyOperation(TaskIds.CONVERT_DATA, Versioning.createUpdateCallable(persistenceLayer), "Datenkonvertierung", text, persistenceInitDone);
        } else {
            persistenceInitDone.receiveResult(null);
        }
    }

    @Override
	public MainView getMainView() {
		return mainView;
	}

	// Called once a BradeviaExceptionHandler exists; it needs a configuration, so getModel's
	// storage must already be usable then.
	@Override
	public void classInstantiated(BradeviaExceptionHandler exceptionHandler) {
		exceptionHandler.setConfiguration(getConfiguration());
		exceptionHandler.setMainView(getMainView());
		exceptionHandler.setEmailSender(emailSender);
	}

	@Override
	public void moveOrders(AbstractUser sourceUser, List<Order> sourceOrders,
			AbstractUser targetUser) {
		getModel().moveOrders(sourceUser, sourceOrders, targetUser);
	}

	// Builds the feedback task from the API and runs it as a lengthy operation; the caller's
	// receiver gets the rated articles.
	@Override
	public void leaveFeedback(EbayUser user,
			List<FeedbackRatingCollection> ratings,
			ResultReceiver<List<RatedArticle>> resultreceiver) {
		UpdateCallable<List<RatedArticle>, String> run = apiAccess.leaveFeedback(user, ratings);
		getMainView().displayLengthyOperation(TaskIds.LEAVE_FEEDBACK,  run,
				"Bewertungen abgeben", "Bewertung abgeben", resultreceiver);
	}

	// Removes a user and its orders, and posts an undo edit that can restore them. For an eBay
	// user the token is saved; for an agent customer, ebayUser is the eBay user that owns it, so
	// undo can reattach it. Children and their order lists are copied first, because removal
	// changes them.
	@Override
	public void removeUserWithUndo(AbstractUser user) {
		final TokenData savedToken;
		final EbayUser ebayUser;
		if (user instanceof EbayUser) {
			ebayUser = (EbayUser) user;
			savedToken = ebayUser.getToken();
		} else {
			savedToken = null;
			ebayUser = getConfiguration().getEbayUser(user);
		}
		// copy for undo
		final List<Order> orders = getModel().getOrders(user);
		final List<? extends AbstractUser> copyOfChildren = new ArrayList<AbstractUser>(
				user.getChildren());
		final Map<AbstractUser, List<Order>> oldOrders = new HashMap<AbstractUser, List<Order>>();
		for (AbstractUser c : copyOfChildren) {
			oldOrders.put(c, new ArrayList<Order>(getModel().getOrders(c)));
		}

		// The edit is posted before the removal below; redo simply removes the user again.
		UndoManagerSingleton.instance()
				.postEdit(new AbstractNamedUndoableEdit(
						ResourceProvider.instance().getText(
								"TEXT_Menu_Delete_user")) {

					@Override
					protected void performRedo() throws CannotRedoException {
						getModel().removeUserAndOrders(user);
					}

					@Override
					protected void performUndo() throws CannotUndoException {
						AbstractUser restored;

						if (user instanceof EbayUser) {
							restored = getConfiguration().getEbayUser(
									user.getUsername());
							getConfiguration().setToken(user.getUsername(),
									savedToken);
						} else {
							restored = getConfiguration().getAgentCustomer(
									user.getUsername());
							moveAgentCustomer(
									(AgentCustomer) restored, ebayUser);
						}

						if (restored instanceof EbayUser) {
							for (AbstractUser c : copyOfChildren) {
								AgentCustomer baseCustomer = getConfiguration()
										.getAgentCustomer(c.getUsername());
								moveAgentCustomer(
                                        baseCustomer, (EbayUser) restored);
								getModel().addOrders(baseCustomer,
										oldOrders.get(c));
							}
						}
						getModel().addOrders(restored, orders);
					}
				});
		getModel().removeUserAndOrders(user);
	}

    // Attaches agentCustomer to user and brings its orders along. Does nothing when the customer
    // is already a child of user. The customer's orders are read before the configuration changes.
    @Override
    public void moveAgentCustomer(AgentCustomer agentCustomer, EbayUser user) {
        if (user.getChildren().contains(agentCustomer)) {
            return;
        }
        List<Order> agentOrders = getModel().getOrders(agentCustomer);
        getConfiguration().addChildUser(user, agentCustomer);
        // Only the first other eBay user owning the customer is handled. Its orders go to the new
        // eBay user, the old link is removed, and the orders then go on to the customer, whose
        // count is taken from the new eBay user's list.
        for(EbayUser oldEbayUser:getConfiguration().getEbayConfiguration().getEbayUsers())
            if (!oldEbayUser.equals(user))
                if (oldEbayUser.getChildren().contains(agentCustomer)) {
                    getModel().moveOrders(
                      oldEbayUser, agentOrders,
                      user);
                    getConfiguration().removeChildUser(oldEbayUser, agentCustomer);
                    getModel().moveOrders(
                      user, agentOrders,
                      agentCustomer);
                    break;
                }
    }

	@Override
	public void runConfigWizard() {
        WizardDisplayer.showWizard(ConfigurationWizard.createConfigurationWizard(getConfiguration()));
	}

    // Replaces the data directory with a backup and reloads. Pending commits are awaited and the
    // layer is reset before the directory is deleted, so nothing writes into it during the copy.
    // Storage is then reinitialised from the home directory and loaded again. A missing backup
    // raises an ErrorMessageException before anything is touched.
    @Override
    public void restoreBackup(File backup) {
        try {
            if (!backup.exists()) {
                throw new ErrorMessageException(MessageFormat.format(
                        ResourceProvider.instance().getText("TEXT_directory_x_does_not_exist"), backup.getAbsolutePath()));
            }
            persistenceLayer.waitForCommit(true);
            persistenceLayer.reset();
            FileUtils.deleteDirectory(globalConfiguration.getDataDir());
            // The backup is copied into the home directory, not into the data directory, so it is
            // expected to hold the data directory inside it.
            FileUtils.copyDirectory(backup, globalConfiguration.getBradeviaHomeDir());
            LogFactory.getLog(getClass()).info("Backup aus " + backup + " wiederhergestellt.");
            persistenceLayerInit.init(globalConfiguration.getBradeviaHomeDir());
            loadData();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Runs even when the backup is missing or copying fails.
            persistenceLayer.setReadOnly(false);
        }
    }

    @Override
    public void makeBackup() {
        try {
            // I/O failures are rethrown unchecked.
            backupService.forceBackup();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Registers the data directory for backups. Before each backup, view state is written, commits
    // are awaited and storage is made read-only; afterwards it becomes writable again. The view is
    // also a listener, and it is shown the existing backup directories before the service starts.
    private void initBackupService() {
        backupService.addDirectory(globalConfiguration.getDataDir());
        backupService.addBackupListener(new BackupService.BackupListener() {
            @Override
            public void preBackup() {
                getMainView().writeCurrentState();
                persistenceLayer.waitForCommit(false);
                persistenceLayer.setReadOnly(true);
            }

            @Override
            public void postBackup(List<File> olddirs) {
                persistenceLayer.setReadOnly(false);
            }
        });
        backupService.addBackupListener(getMainView());
        getMainView().postBackup(backupService.getBackupDirs());
        backupService.start();
    }

    @Override
	public void syncEbayTime(final EbayUser user) {
        // 10080 minutes is 7 days. A last sync 3 days ago gives 4320 minutes, so the method
        // returns without calling eBay.
        int minutes = BradeviaUtil.dateDiffInMinutes(Calendar.getInstance().getTime(),
                getConfiguration().getEbayConfiguration().getLastEbayTimeDiff());
        // sync at most once a week
        if (minutes < 10080) {
            return;
        }
		// Runs in the background. The receiver posts three status texts in a row: local time, eBay
		// time, then a done message.
		getMainView().displayLengthyOperationInBackground(TaskIds.UPDATE_EBAY_TIME, new Callable<Date>() {
			@Override
			public Date call() throws Exception {
				return apiAccess.updateEbayTime(user);
			}
		}, "ebay Systemzeit holen", "ebay Systemzeit holen",
        new ResultReceiver<Date>() {
            @Override
            public void receiveResult(Date ebaytime) {
                getMainView().setStatusText(MessageFormat.format("lokale Uhrzeit: {0}", 
                        DateFormat.getDateTimeInstance(DateFormat.LONG,
                                DateFormat.LONG).format(Calendar.getInstance().getTime())));
                getMainView().setStatusText(MessageFormat.format("offizielle ebay Zeit: {0}", 
                        DateFormat.getDateTimeInstance(DateFormat.LONG,
                                DateFormat.LONG).format(ebaytime)));
                getMainView().setStatusText("ebay Zeit abgeglichen");
            }
        });
	}

	// The old URL is cleared first, so if the API call throws, the article is left with no picture
	// URL.
	@Override
	public void updateItemPictureUrl(EbayUser user, PurchasedArticle article) {
		article.getArticleInformation().setPictureURL(null);
        URL ebayArticleImageUrl = apiAccess.getItemPictureUrl(
                user, article.getArticlenumber());
        article.getArticleInformation().setPictureURL(
                ebayArticleImageUrl);
	}

	@Override
	public EbayApi getApiAccess() {
		return apiAccess;
	}

	@Override
	public void createTestSales(final AbstractUser owner, EbayUser user,
			int number) {
        
        try {
            persistenceLayer.setReadOnly(true);
            final List<Order> dummyOrders = createDummyData(number, user, getConfiguration());
            getMainView().getMainTable().getSelectionModel().clearSelection();
            persistenceLayer.setReadOnly(false);
            getModel().addOrders(owner, dummyOrders);
            UndoManagerSingleton.instance().postEdit(new AbstractNamedUndoableEdit(
                    ResourceProvider.instance().getText("TEXT_Menu_Generate_testorders")) {
                @Override
                protected void performRedo() throws CannotRedoException {
                    getModel().addOrders(owner, dummyOrders);
                }
                @Override
                protected void performUndo() throws CannotUndoException {
                    getModel().removeOrders(owner, dummyOrders);
                }
            });
            getMainView().getMainTable().getSelectionModel().clearSelection();
        } finally {
            persistenceLayer.setReadOnly(false);
        }
	}

	@Override
	public PaypalApi getPaypalApiAccess() {
		return paypalapiAccess;
	}

	// Returns true at the first transaction that is a completed payment whose gross value equals
	// the order total and whose payer matches the buyer. Other transaction types or states are
	// ignored; an empty collection gives false.
	@Override
	public boolean isOrderPaid(Order order,
			Collection<PayPalTransaction> transactions) {
		for (PayPalTransaction transaction : transactions) {
			if (transaction.getStatus() == PayPalTransaction.PaypalTransactionStatus.Completed &&
					transaction.getType() == PayPalTransaction.PaypalTransactionType.Payment) {
                LogFactory.getLog(getClass()).debug(MessageFormat.format(ResourceProvider.instance().getText(
                        "TEXT_check_payment_received_for_x"), 
                      DateFormat.getDateTimeInstance().format(transaction.getTimestamp()),
                      transaction.getGrossValue().toCurrencyString(),
                      transaction.getPayername(),
                      transaction.getPayeremail()));
				if (transaction.getGrossValue().equals(order.getTotal())
						&& matchBuyer(order.getBuyer(), transaction)) {
					LogFactory.getLog(getClass()).info("Zahlung erfolgreich zugeordnet");
					return true;
				}
			}
        }
		return false;
	}

	// A match on buyer id against the eBay name wins first; otherwise the address name is compared
	// with the payer name, ignoring case.
	private boolean matchBuyer(Buyer buyer, PayPalTransaction transaction) {
		if (transaction.getBuyerId().equals(buyer.getEbayName())) {
			return true;
		} else if (buyer.getAddress().getName().equalsIgnoreCase(transaction.getPayername())) {
			return true;
		} else {
			return false;
		}
	}

	// In debug mode a one-second pause stands in for the eBay call; the success message is logged
	// in both modes.
	@Override
	public void setArticleShipped(EbayUser ebayUser, PurchasedArticle purchasedArticle, Date shipDate) {
		if (BradeviaConstants.DEBUG_MODE) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see the interruption.
				Thread.currentThread().interrupt();
			}
		} else {
			getApiAccess().setItemSent(ebayUser, purchasedArticle.getArticlenumber(), purchasedArticle.getTransactionId(), shipDate);
		}
		LogFactory.getLog(getClass()).info(
                MessageFormat.format(
                    ResourceProvider.instance().getText("TEXT_set_article_shipped_on_ebay"), 
                    purchasedArticle.getArticleInformation()));
	}

	// Same pattern as setArticleShipped: marks the item paid on eBay unless in debug mode, then
	// logs it.
	@Override
	public void setArticlePaid(EbayUser ebayUser, PurchasedArticle purchasedArticle) {
		if (BradeviaConstants.DEBUG_MODE) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else {
		
		getApiAccess().setItemPaid(ebayUser, purchasedArticle.getArticlenumber(), purchasedArticle.getTransactionId());
		}
        LogFactory.getLog(getClass()).info(MessageFormat.format(
            ResourceProvider.instance().getText("TEXT_set_article_paid_on_ebay"),
            purchasedArticle.getArticleInformation()));
	}

}
