/*
 * Migrates persisted XML data written by older program versions to the current format. The data's
 * version is read from the first "auctoberversion" node found, and a missing node counts as 0.6.2.
 * ConversionDefinitions then supplies the steps for that version and document type.
 * startConversion runs the whole-stream steps first and writes their result back to the DataStore.
 * It then runs the node-level steps, each of which re-serializes the whole document through
 * traverseAndConvert into memory, and copies the final result to the store. Loaded Order objects
 * are converted separately by convertOrders, and version strings are mapped to numbers for
 * comparison and for the serial version.
 */
package de.bradevia.model.persistent;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.AbstractXmlDriver;
import com.thoughtworks.xstream.io.xml.XppDriver;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.Order;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.persistence.PersistenceLayer;
import net.jakobmagiera.util.Pair;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;
import net.magiera.jakob.rib.UpdateCallable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;

/**
 * central class for handling version dependend problems
 *
 */
public class Versioning {

   /**
    * Used both for reading and for writing in convert, so the bytes of each step decode the same
    * way as the step before wrote them.
    */
   static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
   static final String VERSION_DUMMY = "999.999.999"; // | numeric Value of VERSION_DUMMY must be larger or equal to any other Version
   static final String VERSION_0_6_2 = "0.6.2";
   static final String VERSION_1_0_2 = "1.0.2";
   static final String VERSION_1_2_3 = "1.2.3";
   static final String VERSION_1_4_2 = "1.4.2";
   static final String VERSION_1_4_4 = "1.4.4";
   static final String VERSION_1_5 = "1.5";
   public static final String VERSION_1_5_6 = "1.5.6";

   /**
    * converts a document template of an older version and writes the result
    * to the given store
    *
    * @param documentTemplate
    *           the template data to convert
    * @param type
    *           the type of the document
    * @param output
    *           the store that receives the converted data
    */
   public static void convertDocumentTemplateFromOldVersion(final InputStream documentTemplate, final VersionedDocumentType type, final DataStore output) {
      // The version is taken from documentTemplate, but the conversion steps read their input from
      // output's readable stream, so the store must already hold the data that is to be converted.
      convertFileFromOldVersion(documentTemplate, Pair.<VersionedDocumentType, DataStore> create(type, output));
   }

   /**
    * Converts the data file in the PersistenceLayer to conform to the
    * relase of the newest program version.
    */
   public static void convertDataFileFromOldVersion(final VersionedDocumentType type, final DataStore output) {
      // getVersion consumes and closes this stream; the conversion itself opens fresh streams on
      // the store.
      convertFileFromOldVersion(output.getReadableStream(), Pair.<VersionedDocumentType, DataStore> create(type, output));
   }

   /**
    * reads the version from the stream and runs the conversion steps for that
    * version and document type
    *
    * @param in
    *           the data whose version is read; the stream is closed
    * @param output
    *           the document type and the store holding the data to convert
    */
   private static void convertFileFromOldVersion(final InputStream in, final Pair<VersionedDocumentType, DataStore> output) {
      // Read before any step runs, because the version selects which steps apply; an IOException
      // from the steps is rethrown unchecked.
      final String documentVersion = getVersion(in);
      try {
         final StreamConversionAction[] streamconversionSteps = getStreamConversionActions(documentVersion, output.getFirst());
         startConversion(getConversionActions(documentVersion, output.getFirst()), streamconversionSteps, output.getSecond());
      } catch (final IOException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Looks up order-level actions for the version stored in backupVersion and returns without
    * touching data if there are none. Otherwise config is set on data before its orders are
    * fetched. Every order of every eBay user is passed through every action in turn; the counter
    * only advances when an action reports a change, so two actions both changing one order log 1
    * and 2.
    */
   public static void convertOrders(final DataStore backupVersion, final BradeviaConfiguration config, final BradeviaData data) {

      final Collection<ObjectConversionAction<Order>> orderConversionActions = ConversionDefinitions.getOrderConversionActions(getVersion(backupVersion.getReadableStream()));
      if (orderConversionActions.isEmpty()) {
         return;
      }
      data.setConfiguration(config);
      int orderNumber = 0;

      for (final EbayUser user : config.getEbayConfiguration().getEbayUsers()) {
         for (final Order order : data.getOrders(user, true)) {
            for (final ObjectConversionAction<Order> action : orderConversionActions) {
               if (action.convert(order)) {
                  LogFactory.getLog(Versioning.class).debug("converted order " + ++orderNumber);
               }
            }
         }
      }
   }

   /**
    * Thin delegate to ConversionDefinitions, with the argument order swapped.
    */
   static ConditionalConversionAction[] getConversionActions(final String backupVersion, final VersionedDocumentType type) {
      return ConversionDefinitions.getConversionActions(type, backupVersion);
   }

   static StreamConversionAction[] getStreamConversionActions(final String backupVersion, final VersionedDocumentType type) {
      return ConversionDefinitions.getStreamConversionActions(type, backupVersion);
   }

   /**
    * Applies one node-level action to a whole document: parses in and writes the converted copy
    * into a new buffer. Closing the writer in the finally block flushes it before the buffer is
    * returned. The initial capacity of 10000 is only a size hint, and the buffer grows as needed.
    */
   private static ByteArrayOutputStream convert(final InputStream in, final ConditionalConversionAction conversion) throws IOException {
      final ByteArrayOutputStream out = new ByteArrayOutputStream(10000);
      final AbstractXmlDriver driver = new XppDriver();
      final HierarchicalStreamWriter writer = driver.createWriter(new OutputStreamWriter(out, UTF8_CHARSET));
      final HierarchicalStreamReader reader = driver.createReader(new InputStreamReader(in, UTF8_CHARSET));
      try {
         traverseAndConvert(reader, writer, conversion);
      } finally {
         reader.close();
         writer.close();
      }
      return out;
   }

   /**
    * Same conversion without progress reporting.
    */
   private static void startConversion(final ConditionalConversionAction[] conversionActionSteps, final StreamConversionAction[] streamconversionSteps, final DataStore output) throws IOException {
      startConversion(conversionActionSteps, streamconversionSteps, output, null);
   }

   /**
    * runs the stream conversion steps and then the node conversion steps on
    * the data of the given store, reporting the current step to the receiver
    *
    * @param conversionActionSteps
    * @param streamconversionSteps
    * @param output
    * @param resultreceiver
    *           may be <code>null</code>
    * @throws IOException
    */
   static void startConversion(final ConditionalConversionAction[] conversionActionSteps, final StreamConversionAction[] streamconversionSteps, final DataStore output, final BackgroundWorkDisplayer.ResultReceiver<Integer> resultreceiver)
         throws IOException {

      // Shared by both phases, so step numbers run on without a gap. With 2 stream steps and 3
      // node steps, the receiver gets 1 and 2, then 3 to 5, and then 6 for the final copy-back,
      // which matches getNumberOfSteps.
      int conversionStep = 1; // conter by which step we are currently

      // The store is copied into memory once. Each stream step then reads a snapshot of the
      // previous result and writes into the same, reset buffer.
      if (streamconversionSteps.length > 0) {
         final ByteArrayOutputStream bout = new ByteArrayOutputStream(10000);
         final InputStream storeIn = output.getReadableStream();
         try {
            IOUtils.copy(storeIn, bout);
         } finally {
            storeIn.close();
         }
         InputStream inputStream = null;

         for (final StreamConversionAction step : streamconversionSteps) {
            if (resultreceiver != null) {
               resultreceiver.receiveResult(conversionStep);
            }
            // make input stream from byte array
            inputStream = new ByteArrayInputStream(bout.toByteArray());
            // Safe because toByteArray returned a copy, which inputStream now reads independently
            // of bout.
            bout.reset();
            step.convert(inputStream, bout);
            conversionStep++;
         }
         // bout holds the last stream step's output. It is written back to the store so that the
         // node steps below read the stream-converted data through getReadableStream.
         final InputStream sprungFeder = new ByteArrayInputStream(bout.toByteArray());
         final OutputStream out = output.getWritableStream();
         IOUtils.copy(sprungFeder, out);
         out.close();
      }

      // The stream results have already been saved, so nothing is lost by returning here.
      if (conversionActionSteps.length == 0) {
         return; // no conversion needed
      }

      // Only the first node step reads from the store; every later step reads the previous step's
      // in-memory result.
      final InputStream in = output.getReadableStream();
      final OutputStream out = output.getWritableStream();
      try {
         InputStream tempin = in;
         long startTime;
         for (final ConditionalConversionAction step : conversionActionSteps) {
            if (resultreceiver != null) {
               resultreceiver.receiveResult(conversionStep);
            }
            startTime = System.currentTimeMillis();
            // Each step parses and re-serializes the complete document, so the cost grows with the
            // number of steps times the document size.
            final ByteArrayOutputStream bos = convert(tempin, step);
            tempin = new ByteArrayInputStream(bos.toByteArray());
            LogFactory.getLog(Versioning.class).debug("conversion step " + conversionStep + " took " + (System.currentTimeMillis() - startTime) + " ms");
            conversionStep++;
         }
         // The last reported number stands for copying the result back into the store.
         if (resultreceiver != null) {
            resultreceiver.receiveResult(conversionStep);
         }
         startTime = System.currentTimeMillis();
         IOUtils.copy(tempin, out);
         LogFactory.getLog(Versioning.class).debug("conversion step " + conversionStep + " took " + (System.currentTimeMillis() - startTime) + " ms");
      } finally {
         // Both store streams are closed even when a step throws, though the store then receives
         // only what was copied before the failure.
         in.close();
         out.close();
      }
   }

   /**
    * returns the version of this bradevia program
    */
   public static final String getBradeviaVersion() {
      // Read from the localized resources under the key "version".
      return ResourceProvider.instance().getText("version");
   }

   /**
    * returns the version of this bradevia program, and the svn revision
    */
   public static final String getBradeviaVersionWithSvnRevision() {
      return getBradeviaVersion() +
            "/SVN" + getSvnRevsion();
   }

   public static String getBradeviaVersionTimeStamp() {
      return ResourceProvider.instance().getText("versionTimestamp");
   }

   public static String getSvnRevsion() {
      return ResourceProvider.instance().getText("svnRevision");
   }

   /**
    * Derived from the numeric program version, so it changes with every release number.
    */
   public static long getSerialVersionUID() {
      return getBradeviaVersionNumeric(getBradeviaVersion());
   }

   /**
    * maps a version string to a number; every numeric part must be below 1001
    */
   private static long getBradeviaVersionNumeric(final String version) {
      // Splits on non-digits and weights each part by 1001 to a falling power starting at 5. For
      // example, "1.5.6" gives 1·1001^5 + 5·1001^4 + 6·1001^3, and "1.5" gives the same without
      // the last term, so it is smaller. The sum is built in double and cast to long. A version
      // starting with a non-digit yields an empty first part, which Long.parseLong rejects.
      long exponent = 5;
      long result = 0;
      for (final String part : version.split("\\D")) {
         final long number = Long.parseLong(part);
         final int base = 1001;
         // A part of 1001 or more would spill into the next higher position, so it is rejected
         // with a localized AssertionError.
         if (number >= base) {
            throw new AssertionError(MessageFormat.format(ResourceProvider.instance().getText("TEXT_Version_number_invalid"), version));
         }
         result = (long) (result + Math.pow(base, exponent) * number);
         exponent--;
      }
      return result;
   }

   public static int compareVersion(final String version1, final String version2) {
      // Compares the numeric forms, so "1.5" and "1.5.0" compare as equal (0).
      return Long.valueOf(getBradeviaVersionNumeric(version1)).compareTo(Long.valueOf(getBradeviaVersionNumeric(version2)));
   }

   /**
    * Liest die Version aus dem Datenstrom aus (Knoten "auctoberversion").
    */
   public static String getVersion(final InputStream in) {
      try {
         final long startTime = System.currentTimeMillis();
         // The reader parses in; the first "auctoberversion" node in depth-first order wins.
         final HierarchicalStreamReader reader = new XppDriver().createReader(in);
         final String result = getNodeValue("auctoberversion", reader);
         in.close();
         LogFactory.getLog(Versioning.class).debug("time to get version: " + (System.currentTimeMillis() - startTime) + " ms");
         // Data without a version node is treated as 0.6.2, so every conversion step defined after
         // that version applies.
         return (result == null) ? VERSION_0_6_2 : result;
      } catch (final FileNotFoundException e) {
         throw new RuntimeException(e);
      } catch (final IOException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Depth-first pre-order search: checks the current node, then each child until a value is
    * found, and returns null if no node matches. Each moveDown is paired with moveUp, so the
    * reader is back on this node when the method returns.
    */
   private static String getNodeValue(final String node, final HierarchicalStreamReader reader) {
      String nodeContent = null;
      if (node.equals(reader.getNodeName())) {
         nodeContent = reader.getValue();
      }
      while (nodeContent == null && reader.hasMoreChildren()) {
         reader.moveDown();
         nodeContent = getNodeValue(node, reader);
         reader.moveUp();
      }
      return nodeContent;
   }

   /**
    * copy data in the stream and make changes if conversion defines them
    */
   private static void traverseAndConvert(final HierarchicalStreamReader reader, final HierarchicalStreamWriter writer, final ConditionalConversionAction conversion) {
      // path holds the node names from the root to the current node, and nodes collects path
      // strings of leaves whose text was copied unchanged; both start empty for each document.
      traverseAndConvertImpl(new Stack<String>(), new HashSet<String>(), reader, writer, conversion);
   }

   /**
    * Every node is offered to the action. If nodeCondition accepts it, the action writes the
    * opening, each attribute is either converted or copied, children are recursed into, or leaf
    * text is either converted or copied, and nodeEndAction closes the node. Otherwise the node is
    * copied verbatim, but its children are still offered to the action.
    */
   private static void traverseAndConvertImpl(final Stack<String> path, final Set<String> nodes, final HierarchicalStreamReader reader, final HierarchicalStreamWriter writer, final ConditionalConversionAction conversion) {
      final String currentNode = reader.getNodeName();
      // Pushed here and popped at the end of this call, so path always reflects the ancestry of
      // the node being processed.
      path.push(currentNode);
      if (conversion.nodeCondition(reader)) {
         conversion.nodeAction(reader, writer);
         for (int i = 0; i < reader.getAttributeCount(); i++) {
            if (conversion.attributeCondition(reader, i)) {
               conversion.attributeAction(i, reader, writer);
            } else {
               final String attrName = reader.getAttributeName(i);
               final String attrValue = reader.getAttribute(i);
               writer.addAttribute(attrName, attrValue);
            }
         }
         // Text is read only for nodes that have no child elements.
         if (reader.hasMoreChildren()) {
            while (reader.hasMoreChildren()) {
               reader.moveDown();
               traverseAndConvertImpl(path, nodes, reader, writer, conversion);
               reader.moveUp();
            }
         } else {
            // node contains just text or nothing => no subnodes
            if (conversion.contentCondition(reader.getValue())) {
               conversion.contentAction(reader.getValue(), writer);
            } else {
               writer.setValue(reader.getValue());
               nodes.add(path.toString());
            }
         }
         conversion.nodeEndAction(reader, writer);
      } else { // nicht gesucht => Originalknoten kopieren
         // The unconverted copy keeps the node's name and all of its attributes.
         writer.startNode(currentNode);
         for (int i = 0; i < reader.getAttributeCount(); i++) {
            final String attrName = reader.getAttributeName(i);
            final String attrValue = reader.getAttribute(i);
            writer.addAttribute(attrName, attrValue);
         }
         if (reader.hasMoreChildren()) {
            while (reader.hasMoreChildren()) {
               reader.moveDown();
               traverseAndConvertImpl(path, nodes, reader, writer, conversion);
               reader.moveUp();
            }
         } else {
            writer.setValue(reader.getValue());
            nodes.add(path.toString());
         }
         writer.endNode();
      }
      path.pop();
   }

   /**
    * The version is read from the BradeviaData store, and the ORDERS steps are chosen, when the
    * callable is created; the conversion itself runs only when call() is invoked.
    */
   public static UpdateCallable<Object, String> createUpdateCallable(final PersistenceLayer layer) {
      final DataStore storage = layer.getStorage(BradeviaData.class);

      final String version = Versioning.getVersion(storage.getReadableStream());

      return new UpdateCallable<Object, String>() {

         private final ConditionalConversionAction[] conversionActionSteps =
               getConversionActions(version, VersionedDocumentType.ORDERS);

         private final StreamConversionAction[] streamconversionSteps =
               getStreamConversionActions(version, VersionedDocumentType.ORDERS);

         /**
          * {@inheritDoc}
          */
         @Override
         public Object call() throws Exception {
            // Kept because inside the anonymous receiver this refers to the receiver rather than
            // the callable that owns update.
            final UpdateCallable<Object, String> self = this;
            startConversion(this.conversionActionSteps, this.streamconversionSteps, storage, new BackgroundWorkDisplayer.ResultReceiver<Integer>() {

               /**
                * {@inheritDoc}
                */
               @Override
               public void receiveResult(final Integer value) {
                  // Each step number is reported as a progress text.
                  self.update("Schritt " + value);
               }

            });

            return null;
         }

         // The extra 1 counts the final copy-back step that startConversion reports after the node
         // steps. If there are no node steps, startConversion returns early and that step is never
         // reported.
         public int getNumberOfSteps() {
            return this.streamconversionSteps.length + this.conversionActionSteps.length + 1;
         }

      };
   }

   /**
    * Selects which set of conversion steps ConversionDefinitions returns.
    */
   public enum VersionedDocumentType {
      CONFIGURATION
            , ORDERS
            , INVOICE
            , AGENTCUSTOMERINVOICE
            , ADDRESSLABELS
            , GLOBAL_CONFIGURATION
   }

   /**
    * A step that rewrites the raw bytes of a whole document; all such steps run before any
    * node-level step.
    */
   static interface StreamConversionAction {

      void convert(InputStream in, OutputStream out) throws IOException;
   }

   /**
    * Returns true when the object was changed; convertOrders counts only those results in its log.
    */
   static interface ObjectConversionAction<T> {

      boolean convert(T object);
   }

   /**
    * note: all Methods are to add output to the stream contained in the writer,
    * NOT to manipulate the reader (should only call inspection methods)
    */
   static interface ConditionalConversionAction {

      /**
       * Asked for every node; true means the action writes this node itself, through nodeAction,
       * the attribute and content methods, and nodeEndAction.
       */
      boolean nodeCondition(HierarchicalStreamReader reader);

      boolean attributeCondition(HierarchicalStreamReader reader, int i);

      /**
       * Only consulted for claimed nodes that have no child elements.
       */
      boolean contentCondition(String value);

      void contentAction(String value, HierarchicalStreamWriter writer);

      /**
       * @param reader
       *           pointing to the node where the conversion is to be done (<b>do
       *           not modify it</b>)
       * @param writer
       *           pointing to parent of the node in the output node (to add
       *           children / PI's ...)
       */
      void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer);

      /**
       * @param i
       *           index of attribute requested for coversion<br>
       *           Use {@link HierarchicalStreamReader#getAttributeName(int)} to get the attribute
       *           name
       * @param reader
       * @param writer
       *           stream, contains all attributes created by before methods
       *           called {@link #nodeAction(HierarchicalStreamReader, HierarchicalStreamWriter)}
       */
      void attributeAction(int i, HierarchicalStreamReader reader, HierarchicalStreamWriter writer);

      /**
       * Must close whatever nodeAction opened, or the output nesting breaks.
       */
      void nodeEndAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer);

   }

   /**
    * Claims no node by default. A subclass that only overrides nodeCondition gets the node
    * re-created under the same name with its attributes and text copied. If attributeCondition
    * returns true without an overridden attributeAction, that attribute is dropped.
    */
   static abstract class AbstractConditionalConversionAction implements ConditionalConversionAction {

      @Override
      public void attributeAction(final int i, final HierarchicalStreamReader reader, final HierarchicalStreamWriter writer) {
         // default implementation does nothing
      }

      @Override
      public boolean attributeCondition(final HierarchicalStreamReader reader, final int i) {
         return false;
      }

      @Override
      public void contentAction(final String value, final HierarchicalStreamWriter writer) {
         // default does nothing
      }

      @Override
      public boolean contentCondition(final String value) {
         return false;
      }

      @Override
      public void nodeAction(final HierarchicalStreamReader reader, final HierarchicalStreamWriter writer) {
         // Opens an element with the same name; nodeEndAction's endNode closes it.
         writer.startNode(reader.getNodeName());
      }

      @Override
      public void nodeEndAction(final HierarchicalStreamReader reader, final HierarchicalStreamWriter writer) {
         writer.endNode();
      }

      @Override
      public boolean nodeCondition(final HierarchicalStreamReader reader) {
         return false;
      }
   }

}
