/*
 * Sets up persistence at startup in two phases: the global configuration from the home directory
 * first, then the regular configuration and the main data file. Each storable type goes through
 * the same steps. A PersistenceHandler is created from the injected factory and its data store is
 * named. The stored file is converted from older versions if it exists. The handler is registered
 * with the shared PersistenceLayer and then loaded. The data handler's default object is built
 * from the configuration registered in the layer, so the configuration handler must be registered
 * first.
 */
package de.bradevia.model.persistent;

import com.google.inject.Inject;
import com.google.inject.Injector;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaDataStore;
import de.bradevia.BradeviaUtil;
import de.bradevia.CompressingBradeviaDataStore;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.DefaultConfiguration;
import de.bradevia.config.global.DefaultGlobalConfiguration;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.gui.config.DocumentTemplateStoreFactory;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.DefaultBradeviaData;
import de.bradevia.model.OrderState;
import de.bradevia.model.persistent.annotation.GlobalFileStore;

import java.io.File;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import net.jakobmagiera.persistence.DataIncompatibilityException;
import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.persistence.DataStoreFactory;
import net.jakobmagiera.persistence.PersistenceHandler;
import net.jakobmagiera.persistence.PersistenceHandlerFactory;
import net.jakobmagiera.persistence.PersistenceLayer;

import org.apache.commons.logging.LogFactory;

public class PersistenceLayerInit {
	/*==========================
	 * members
	 *==========================*/
	@Inject private final Injector injector;
	
	/**
	 * Injected instance handed to DefaultConfiguration; it is a different object from the one
	 * createGlobalConfiguration builds and registers.
	 */
	private final GlobalConfiguration globalConfiguration;

	private final OrderState.Factory orderstateFactory;
	
	private final PersistenceLayer persistenceLayer;
	private final PersistenceHandlerFactory persistenceHandlerFactory;
	/**
	 * Backs the global configuration file.
	 */
	private final DataStoreFactory fileDataStoreFactory;
	/**
	 * Backs config.xml.
	 */
	private final DataStoreFactory bradeviaDataStoreFactory;
	private final DocumentTemplateStoreFactory documentTemplateStoreFactory;
	/**
	 * Backs the compressed data file.
	 */
	private final DataStoreFactory compressingBradeviaDataStoreFactory;
	
	
	/*==========================
	 * methods
	 *==========================*/
	@Inject
	PersistenceLayerInit(final OrderState.Factory orderstateFactory, @GlobalFileStore final DataStoreFactory fileDataStoreFactory, @BradeviaDataStore final DataStoreFactory bradeviaDataStoreFactory, @CompressingBradeviaDataStore final DataStoreFactory compressingBradeviaDataStoreFactory, final PersistenceHandlerFactory persistenceHandlerFactory, final PersistenceLayer persistenceLayer, final DocumentTemplateStoreFactory doumentTemplateStoreFactory, final Injector injector, final GlobalConfiguration globalConfiguration) {
		this.persistenceLayer = persistenceLayer;
		this.persistenceHandlerFactory = persistenceHandlerFactory;
		this.fileDataStoreFactory = fileDataStoreFactory;
		this.bradeviaDataStoreFactory = bradeviaDataStoreFactory;
		this.compressingBradeviaDataStoreFactory = compressingBradeviaDataStoreFactory;
		
		this.orderstateFactory = orderstateFactory;
		this.documentTemplateStoreFactory = doumentTemplateStoreFactory;
		
		this.injector = injector;
		this.globalConfiguration = globalConfiguration;
	}
	
	/**
	 * Initializes the persistence layer.
	 * Loads the global configuration from the given home directory
	 * and then the configuration.
	 * 
	 * If there is a previous configuration it is converted
	 * to the current version before it is loaded.
	 */
	public void init(final File initialBradeviaHomeDir) {
		//first we need to read the global configuration:
		createGlobalConfiguration(initialBradeviaHomeDir);
		
		// Runs only after the global configuration is registered, loaded and its data directory
		// created.
		initPersistenceLayer();
	}
	
	/*
	 * Inits the persistence handlers for the regular configuration and for the bradeviaData,
	 * then loads the configuration.
	 */
	private void initPersistenceLayer() {
		DefaultConfiguration defaultConfiguration = new DefaultConfiguration(orderstateFactory, globalConfiguration);
		
		PersistenceHandler<BradeviaConfiguration> configurationHandler = persistenceHandlerFactory.create(defaultConfiguration, bradeviaDataStoreFactory);
		DataStore configurationDataStore = configurationHandler.getDataStore();
		configurationDataStore.setName("config.xml");
		// Conversion is skipped on a fresh install, where no stored file exists and the defaults
		// are used.
		if (configurationHandler.isPersisted()) {
			/*
			 * we are going to convert the configuration data file and the
			 * document templates from older versions.
			 * We then have to inject our members into the loaded configurationObject.
			 */
			long converstionTimeStart = System.currentTimeMillis();
			
			// The configuration file is converted before the templates, so the template
			// conversions read the already converted configuration. Each template call fetches the
			// store's readable stream anew rather than sharing one.
			Versioning.convertDataFileFromOldVersion(Versioning.VersionedDocumentType.CONFIGURATION, configurationDataStore);
			Versioning.convertDocumentTemplateFromOldVersion(configurationDataStore.getReadableStream(), Versioning.VersionedDocumentType.INVOICE, documentTemplateStoreFactory.create("/de/bradevia/res/invoice.jrxml"));
			// The packing list template is converted with the INVOICE document type, as the
			// invoice template is.
			Versioning.convertDocumentTemplateFromOldVersion(configurationDataStore.getReadableStream(), Versioning.VersionedDocumentType.INVOICE, documentTemplateStoreFactory.create("/de/bradevia/res/packinglist.jrxml"));
			Versioning.convertDocumentTemplateFromOldVersion(configurationDataStore.getReadableStream(), Versioning.VersionedDocumentType.AGENTCUSTOMERINVOICE, documentTemplateStoreFactory.create("/de/bradevia/res/agentinvoice.jrxml"));
			
			LogFactory.getLog(this.getClass()).debug("conversion of configuration and doc templates took " + (System.currentTimeMillis() - converstionTimeStart) + " ms");
		}
		// Must be registered before getStorable below can return the configuration for the data
		// object.
		persistenceLayer.registerPersistenceHandler(BradeviaConfiguration.class, configurationHandler);

		// The default data object is tied to the configuration storable held by the layer.
		DefaultBradeviaData defaultDataFileObject = new DefaultBradeviaData(persistenceLayer.getStorable(BradeviaConfiguration.class));
		PersistenceHandler<BradeviaData> dataHandler = persistenceHandlerFactory.create(defaultDataFileObject, compressingBradeviaDataStoreFactory);
		// Uses the compressing store factory, unlike the configuration handler.
		dataHandler.getDataStore().setName("auctoberdata.auc");
		persistenceLayer.registerPersistenceHandler(BradeviaData.class, dataHandler);

		// Only the configuration is loaded here; the data handler is registered but not loaded in
		// this method.
		try {
			// first we need to load the configuration.
			persistenceLayer.load(BradeviaConfiguration.class);
			/*
			 * now we are going to inject the members
			 */
			BradeviaConfiguration configuration = persistenceLayer.getStorable(BradeviaConfiguration.class);
			// Members are injected into the handler's own object, while the order states come from
			// the layer's storable.
			BradeviaConfiguration configurationUninjected = configurationHandler.getStorableObject(); 
			injector.injectMembers(configurationUninjected);
			for (OrderState orderState : configuration.getOrderstates()) {
				injector.injectMembers(orderState);
				
				// The image name of each order state also needs its members injected.
				injector.injectMembers(orderState.getImagename());
			}
		} catch (DataIncompatibilityException e) {
			String errormsg =
				ResourceProvider.instance().getText("TEXT_Configurationdata_incompatible");
			// The message is formatted with the version string, which fills its placeholder.
			LogFactory.getLog(this.getClass()).info(MessageFormat.format(errormsg, Versioning.getBradeviaVersionWithSvnRevision()), e);
			
			// The same text plus a continue question is shown as a yes/no dialog with no parent
			// window.
			int answer = JOptionPane.showConfirmDialog(null, MessageFormat.format(errormsg + BradeviaConstants.NEWLINE + ResourceProvider.instance().getText("TEXT_Data_will_be_erased_continue"), Versioning.getBradeviaVersionWithSvnRevision()), ResourceProvider.instance().getText("TEXT_Data_incompatible"), JOptionPane.YES_NO_OPTION); 
			
			// Any answer other than yes, including closing the dialog, ends the program; on yes
			// this method simply returns.
			if (answer != JOptionPane.YES_OPTION) {
				System.exit(0);
			}
		}
	}
	
	/**
	 * Initializes the global configuration from the given home directory.
	 */
	private void createGlobalConfiguration(final File initialBradeviaHomeDir) {
		// Shadows the field, so the object persisted here is this new one built from the home
		// directory, not the injected instance.
		GlobalConfiguration globalConfiguration = new DefaultGlobalConfiguration(initialBradeviaHomeDir);
		
		//get a persistence handler for the global configuration
		PersistenceHandler<GlobalConfiguration> globalconfigHandler = persistenceHandlerFactory.create(
				(DefaultGlobalConfiguration)globalConfiguration, fileDataStoreFactory);
		// The file name of the global configuration in the file data store.
		globalconfigHandler.getDataStore().setName(".bradeviaConfig.config");
		if (globalconfigHandler.isPersisted()) {
			// Converted before registration and loading so the load reads the current format.
			Versioning.convertDataFileFromOldVersion(Versioning.VersionedDocumentType.GLOBAL_CONFIGURATION, globalconfigHandler.getDataStore());
		}
		persistenceLayer.registerPersistenceHandler(GlobalConfiguration.class, globalconfigHandler);
		
		// With no stored file, storing is scheduled so the defaults get written out.
		if (!globalconfigHandler.isPersisted()) {
			globalconfigHandler.scheduleStoring();
		}
		
		try {
			// On incompatible data only a warning is logged, and the handler's object keeps its
			// default values.
			persistenceLayer.load(GlobalConfiguration.class);
		} catch (DataIncompatibilityException e) {
			LogFactory.getLog(this.getClass()).warn("globale Einstellungen inkompatibel, Standardeinstellungen werden verwendet");
			
		}
		//create datadir if needed
		BradeviaUtil.maybeCreateDir(globalconfigHandler.getStorableObject().getDataDir());
		// change systemlogfile default
		BradeviaUtil.refreshSystemLogFile(globalconfigHandler.getStorableObject());
	}
}
