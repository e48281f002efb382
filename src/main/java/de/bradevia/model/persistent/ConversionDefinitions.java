/*
 * Collects, once at class initialization, the steps that upgrade stored documents from older
 * layouts, and returns the steps that apply to a given saved version. It keeps three kinds of
 * step. Conditional actions test and rewrite element names, attribute values and text while an
 * XStream reader is copied to a writer. Stream actions transform a document's raw bytes, and
 * object actions repair loaded Order objects. The static initializer registers every action
 * through the private add methods into maps keyed by document type and version string, keeping
 * registration order within one version. The get methods return all actions whose version does not
 * compare as -1 against the given version.
 */
package de.bradevia.model.persistent;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.persistent.Versioning.AbstractConditionalConversionAction;
import de.bradevia.model.persistent.Versioning.ConditionalConversionAction;
import de.bradevia.model.persistent.Versioning.ObjectConversionAction;
import de.bradevia.model.persistent.Versioning.StreamConversionAction;
import de.bradevia.model.persistent.Versioning.VersionedDocumentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

class ConversionDefinitions {
    /**
     * Orders version keys with Versioning.compareVersion instead of String.compareTo. The TreeMaps
     * built in addGenericConversionAction therefore iterate in compareVersion order, and two
     * strings that compareVersion reports as 0 share one map entry.
     */
    private static final Comparator<String> VERSION_COMPARATOR = new Comparator<String>() {
        public int compare(String o1, String o2) {
            return Versioning.compareVersion(o1, o2);
        }

    };

    /**
     * Maps document type, then version string, to the conditional actions for that pair in
     * registration order. The inner maps are TreeMaps created by addGenericConversionAction. The
     * outer map is filled only from the static initializer, which the JVM completes before any
     * static getter of this class can run.
     */
    private static final Map<VersionedDocumentType, Map<String, List<ConditionalConversionAction>>> CONVERSION_ACTIONS = new HashMap<VersionedDocumentType, Map<String, List<ConditionalConversionAction>>>();
    /**
     * Has the same layout as CONVERSION_ACTIONS but holds stream actions that work on a whole byte
     * stream. It is read through getStreamConversionActions.
     */
    private static final Map<VersionedDocumentType, Map<String, List<StreamConversionAction>>> STREAM_CONVERSION_ACTIONS = new HashMap<VersionedDocumentType, Map<String, List<StreamConversionAction>>>();

    /**
     * Maps a version string to Order repair actions. Unlike the typed maps this is a plain HashMap
     * with exact string keys and no version ordering, so getOrderConversionActions sees versions
     * in hash order.
     */
    private static final Map<String, List<ObjectConversionAction<Order>>> ORDER_CONVERSION_ACTIONS = new HashMap<String, List<ObjectConversionAction<Order>>>();
    /**
     * Maps a version string to configuration object actions, with the same exact-key HashMap
     * layout as ORDER_CONVERSION_ACTIONS. It is read by getConfigurationConversionActions.
     */
    private static final Map<String, List<ObjectConversionAction<BradeviaConfiguration>>> CONFIG_CONVERSION_ACTIONS = new HashMap<String, List<ObjectConversionAction<BradeviaConfiguration>>>();

    static {
        // future Version + Testversion
        addConversionAction("999.999.999", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            // Matches elements named blab. Both node hooks below are overridden with empty bodies,
            // so for a matched element this action itself writes nothing at start or end.
            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "blab".equals(reader.getNodeName());
            }

            @Override
            public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
            }

            @Override
            public void nodeEndAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
            }

        });

        // Registered under 999.999.999 like its neighbours, so it is returned for any current
        // version against which that key does not compare as -1.
        addConversionAction("999.999.999", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            public boolean nodeCondition(HierarchicalStreamReader reader) {
               return "one".equals(reader.getNodeName());
            }

            @Override
            public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                // Opens the replacement element two in place of one; the element's text is handled
                // separately by contentCondition and contentAction.
                writer.startNode("two");
            }

            @Override
            public boolean contentCondition(String content) {
                return "thing".equals(content);
            }

            @Override
            public void contentAction(String content, HierarchicalStreamWriter writer) {
                // Writes a fixed value. contentCondition admits only text exactly equal to thing,
                // which this turns into thang.
                writer.setValue("thang");
            }


        });

        addConversionAction("999.999.999", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "sub".equals(reader.getNodeName());
            }


            @Override
            public boolean attributeCondition(HierarchicalStreamReader reader, int i) {
                // Checks only the attribute value, not its name, so any attribute of a sub element
                // whose value is exactly 2 is matched.
                return "2".equals(reader.getAttribute(i));
            }

            @Override
            public void attributeAction(int i, HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                // Keeps the original attribute name and replaces the value, e.g. level="2" becomes
                // level="5".
                writer.addAttribute(reader.getAttributeName(i), "5");
            }


        });

        // Matches _value_ and m_value elements that carry no attributes. Both node hooks are
        // overridden with empty bodies, so this action writes neither a start nor an end for them.
        // The instance is shared by CONFIGURATION and ORDERS at 0.6.2.
        AbstractConditionalConversionAction valueAction = new AbstractConditionalConversionAction() {
            private final String valueElement = "_value_";
            private final String mValueElement = "m_value";

            @Override
            public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
            }

            @Override
            public void nodeEndAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {

            }

            public boolean nodeCondition(HierarchicalStreamReader reader) {
                if (valueElement.equals(reader.getNodeName()) || mValueElement.equals(reader.getNodeName())) {
                    // An element with any attribute is not matched, even when its name fits.
                    if (reader.getAttributeCount() == 0) {
                        return true;
                    }
                }
                return false;
            }

        };

        // Upper-cases the text of every attribute-free selectedSite element; nodeAction only
        // forwards to the inherited implementation.
        AbstractConditionalConversionAction selectedSiteAction = new AbstractConditionalConversionAction() {

            @Override
            public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                super.nodeAction(reader, writer);
            }

            @Override
            public boolean contentCondition(String content) {
                // Accepts all text, including an empty string, so the content of every matched
                // element goes through contentAction.
                return true;
            }

            @Override
            public void contentAction(String content, HierarchicalStreamWriter writer) {
                // Example: content abc is written as ABC.
                writer.setValue(content.toUpperCase());
            }

            public boolean nodeCondition(HierarchicalStreamReader reader) {
                if ("selectedSite".equals(reader.getNodeName())) {
                    if (reader.getAttributeCount() == 0) {
                        return true;
                    }
                }
                return false;
            }
        };

        // The same two instances serve both document types. Neither holds mutable fields, so
        // sharing them carries no state from one document to the next.
        addConversionAction("0.6.2", VersionedDocumentType.CONFIGURATION, valueAction);
        addConversionAction("0.6.2", VersionedDocumentType.CONFIGURATION, selectedSiteAction);
        addConversionAction("0.6.2", VersionedDocumentType.ORDERS, valueAction);
        addConversionAction("0.6.2", VersionedDocumentType.ORDERS, selectedSiteAction);

        // Replaces matched font attributes with a fixed font. The element name is compared
        // ignoring case, so font, Font and FONT all match.
        AbstractConditionalConversionAction fontAction = new AbstractConditionalConversionAction() {
            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "font".equalsIgnoreCase(reader.getNodeName());
            }

            @Override
            public void attributeAction(int i, HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                // Always writes the attribute as fontName="SansSerif", whatever the matched
                // attribute was called. For example, pdfFontName="X" comes out as
                // fontName="SansSerif".
                String font = "SansSerif";
                writer.addAttribute("fontName", font);
            }

            @Override
            public boolean attributeCondition(HierarchicalStreamReader reader, int i) {
                String attribute = reader.getAttributeName(i);
                String fontName = reader.getAttribute(i);
                // Any pdfFontName attribute matches, whatever its value.
                if ("pdfFontName".equalsIgnoreCase(attribute)) {
                    return true;
                }
                // A fontname attribute, with the name compared ignoring case, matches only when
                // its value contains helvetica in any case. Helvetica-Bold matches; Times-Roman
                // does not.
                if ("fontname".equalsIgnoreCase(attribute)
                        && fontName.toLowerCase().indexOf("helvetica") >= 0) {
                    return true;
                }
                return false;
            }

        };

        // One instance is registered for both invoice document types at 1.0.2.
        addConversionAction("1.0.2", VersionedDocumentType.AGENTCUSTOMERINVOICE, fontAction);
        addConversionAction("1.0.2", VersionedDocumentType.INVOICE, fontAction);

        // Renames a field called auctionEnd by rewriting its name attribute. The value must equal
        // auctionEnd exactly, while the attribute name is compared ignoring case.
        addConversionAction("1.2.3", VersionedDocumentType.AGENTCUSTOMERINVOICE,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "field".equalsIgnoreCase(reader.getNodeName());
                    }

                    @Override
                    public void attributeAction(int i, HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        String attribute = reader.getAttributeName(i);
                        // Writes the matched attribute's own name with the new value, e.g.
                        // name="auctionEnd" becomes name="dateOfPurchase".
                        writer.addAttribute(attribute, "dateOfPurchase");
                    }

                    @Override
                    public boolean attributeCondition(HierarchicalStreamReader reader, int i) {
                        String attribute = reader.getAttributeName(i);
                        String value = reader.getAttribute(i);
                        if ("name".equalsIgnoreCase(attribute)
                                && "auctionEnd".equals(value))
                            return true;
                        return false;
                    }
                });
        // Targets textFieldExpression elements, choosing their class attribute when it is
        // java.util.Date and their text when it mentions auctionEnd.
        addConversionAction("1.2.3", VersionedDocumentType.AGENTCUSTOMERINVOICE,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "textFieldExpression".equalsIgnoreCase(reader.getNodeName());
                    }

                    @Override
                    public void attributeAction(int i, HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        String attribute = reader.getAttributeName(i);
                        String value = reader.getAttribute(i);
                        // Writes the matched class attribute back with its name and value
                        // unchanged, so it is kept as it was.
                        writer.addAttribute(attribute, value);
                    }

                    @Override
                    public boolean attributeCondition(HierarchicalStreamReader reader, int i) {
                        String attribute = reader.getAttributeName(i);
                        String value = reader.getAttribute(i);
                        if ("class".equalsIgnoreCase(attribute)
                                && "java.util.Date".equals(value))
                            return true;
                        return false;
                    }

                    @Override
                    public void contentAction(String content, HierarchicalStreamWriter writer) {
                        // replaceAll treats its first argument as a regular expression. auctionEnd
                        // has no special characters, so every literal occurrence is replaced, e.g.
                        // $F{auctionEnd} becomes $F{dateOfPurchase}.
                        writer.setValue(content.replaceAll("auctionEnd", "dateOfPurchase"));
                    }

                    @Override
                    public boolean contentCondition(String content) {
                        // A substring test: text containing auctionEnd anywhere qualifies, not
                        // only an exact match.
                        if (content.indexOf("auctionEnd") >= 0)
                            return true;
                        return false;
                    }


                });

        // Starts a series of whole-text renames in configuration string elements. Each one tests
        // equality with the entire content, so a string that merely contains the old word is left
        // alone.
        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "string".equals(reader.getNodeName());
                    }

                    @Override
                    public boolean contentCondition(String content) {

                        return "de.bradevia.gui.AuctionTable".equals(content);
                    }

                    @Override
                    public void contentAction(String content, HierarchicalStreamWriter writer) {
                        writer.setValue("de.bradevia.gui.OrderTable");
                    }


                });


        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "string".equals(reader.getNodeName());
                    }

                    @Override
                    public boolean contentCondition(String content) {

                        return "auctionEnd".equals(content);
                    }

                    @Override
                    public void contentAction(String content, HierarchicalStreamWriter writer) {
                        writer.setValue("dateOfPurchase");
                    }


                });

        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "string".equals(reader.getNodeName());
                    }

                    @Override
                    public boolean contentCondition(String content) {

                        // numberofauctions is renamed here as string text, further below as
                        // columnId text, and as an element name by numberOfSalesAction.
                        return "numberofauctions".equals(content);
                    }

                    @Override
                    public void contentAction(String content, HierarchicalStreamWriter writer) {
                        writer.setValue("numberofsales");
                    }


                });

        // Applies the same auctionEnd rename as for string elements, here to columnId text.
        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "columnId".equals(reader.getNodeName());
                    }

                    @Override
                    public boolean contentCondition(String content) {

                        return "auctionEnd".equals(content);
                    }

                    @Override
                    public void contentAction(String content, HierarchicalStreamWriter writer) {
                        writer.setValue("dateOfPurchase");
                    }


                });

        // first elements are also matched by a 1.4.4 action that renames the element itself; this
        // 1.2.3 action only changes their text.
        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "first".equals(reader.getNodeName());
                    }

                    @Override
                    public boolean contentCondition(String content) {
                        return "auctionEnd".equals(content);
                    }

                    @Override
                    public void contentAction(String content, HierarchicalStreamWriter writer) {
                        writer.setValue("dateOfPurchase");
                    }


                });

        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "string".equals(reader.getNodeName());
                    }

                    @Override
                    public boolean contentCondition(String content) {
                        // auctionstatusName is rewritten in three ways at 1.2.3: as string text,
                        // as columnId text and as an element name.
                        return "auctionstatusName".equals(content);
                    }

                    @Override
                    public void contentAction(String content, HierarchicalStreamWriter writer) {
                        writer.setValue("orderstateName");
                    }


                });

        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "columnId".equals(reader.getNodeName());
                    }

                    @Override
                    public boolean contentCondition(String content) {
                        return "auctionstatusName".equals(content);
                    }

                    @Override
                    public void contentAction(String content, HierarchicalStreamWriter writer) {
                        writer.setValue("orderstateName");
                    }


                });

        // Renames the element itself, while the two actions above rewrite the same word when it
        // appears as text.
        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "auctionstatusName".equals(reader.getNodeName());
                    }

                    @Override
                    public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        writer.startNode("orderstateName");
                    }


                });

        // This element rename pairs with the attribute rewrite below, which replaces auctionstates
        // inside template attribute values.
        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "auctionstates".equals(reader.getNodeName());
                    }

                    @Override
                    public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        writer.startNode("orderstates");
                    }


                });

        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        // Only the two template class elements qualify; the attribute test below
                        // decides which of their attributes are rewritten.
                        if ("de.bradevia.config.EmailTemplate".equals(reader.getNodeName())
                                || "de.bradevia.config.InvoiceTemplate".equals(reader.getNodeName())) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean attributeCondition(HierarchicalStreamReader reader, int i) {
                        String value = reader.getAttribute(i);
                        // A substring test on the value of any attribute, regardless of the
                        // attribute's name.
                        return value.contains("auctionstates");
                    }

                    @Override
                    public void attributeAction(int i, HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        String attribute = reader.getAttributeName(i);
                        // String.replace rewrites every occurrence, e.g. a value
                        // ../auctionstates/entry becomes ../orderstates/entry.
                        String newVal = reader.getAttribute(i).replace("auctionstates", "orderstates");
                        writer.addAttribute(attribute, newVal);
                    }


                });




        // The same rewrite is applied to the old status class name inside attribute values, e.g.
        // "de.bradevia.model.AuctionStatus" becomes "de.bradevia.model.OrderState".
        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        // EmailTemplate and InvoiceTemplate elements are matched by the preceding
                        // action too, so an attribute that holds both old names is tested by both
                        // actions.
                        if ("de.bradevia.model.AuctionStatus".equals(reader.getNodeName())
                                || "de.bradevia.config.EmailTemplate".equals(reader.getNodeName())
                                || "de.bradevia.config.InvoiceTemplate".equals(reader.getNodeName())) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean attributeCondition(HierarchicalStreamReader reader, int i) {
                        String value = reader.getAttribute(i);
                        return value.contains("de.bradevia.model.AuctionStatus");
                    }

                    @Override
                    public void attributeAction(int i, HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        String attribute = reader.getAttributeName(i);
                        String newVal = reader.getAttribute(i).replace("de.bradevia.model.AuctionStatus", "de.bradevia.model.OrderState");
                        writer.addAttribute(attribute, newVal);
                    }


                });

        // Renames the AuctionStatus element itself; the preceding action handles its attributes.
        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "de.bradevia.model.AuctionStatus".equals(reader.getNodeName());
                    }

                    @Override
                    public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        writer.startNode("de.bradevia.model.OrderState");
                    }


                });

        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "string".equals(reader.getNodeName());
                    }

                    @Override
                    public boolean contentCondition(String content) {
                        // The comparison includes the leading package text, so only content
                        // exactly equal to that whole string is rewritten.
                        return "package de.bradevia.gui.config.Table".equals(content);
                    }

                    @Override
                    public void contentAction(String content, HierarchicalStreamWriter writer) {
                        writer.setValue("de.bradevia.gui.config.OrderStatePanel.Table");
                    }


                });

        // Order documents get the same auctionstatusName element rename that configurations get
        // above.
        addConversionAction("1.2.3", VersionedDocumentType.ORDERS,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "auctionstatusName".equals(reader.getNodeName());
                    }

                    @Override
                    public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        writer.startNode("orderstateName");
                    }


                });

        addConversionAction("1.2.3", VersionedDocumentType.ORDERS,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        // Renames auctionEnd elements to dateOfPurchase, in line with the text
                        // renames applied to configurations and invoices at the same version.
                        return "auctionEnd".equals(reader.getNodeName());
                    }

                    @Override
                    public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        writer.startNode("dateOfPurchase");
                    }


                });

        // Renames the Auction class element in order documents; references that point into it are
        // handled by the next action.
        addConversionAction("1.2.3", VersionedDocumentType.ORDERS,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "de.bradevia.model.Auction".equals(reader.getNodeName());
                    }

                    @Override
                    public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        writer.startNode("de.bradevia.model.Order");
                    }


                });

        // For the listed element names, only an attribute named exactly reference whose value
        // mentions the old class name is matched. Example: "../../de.bradevia.model.Auction/price"
        // becomes "../../de.bradevia.model.Order/price". Other attributes are not matched.
        addConversionAction("1.2.3", VersionedDocumentType.ORDERS,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        if ("countryCode".equals(reader.getNodeName())
                                || "de.bradevia.model.ShippingInformation".equals(reader.getNodeName())
                                || "chosenOption".equals(reader.getNodeName())
                                || "status".equals(reader.getNodeName())
                                || "agentCustomer".equals(reader.getNodeName())
                                || "orderOwner".equals(reader.getNodeName())
                                || "soldPrice".equals(reader.getNodeName())
                                || "startPrice".equals(reader.getNodeName())
                                || "price".equals(reader.getNodeName())
                                || "begin".equals(reader.getNodeName())
                                || "packagingPrice".equals(reader.getNodeName())) {
                            return true;
                        }
                        return false;

                    }

                    @Override
                    public boolean attributeCondition(HierarchicalStreamReader reader, int i) {
                        return "reference".equals(reader.getAttributeName(i))
                                && reader.getAttribute(i).contains("de.bradevia.model.Auction");
                    }

                    @Override
                    public void attributeAction(int i, HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        String attribute = reader.getAttributeName(i);
                        // replace works on substrings, so any longer name that starts with
                        // de.bradevia.model.Auction is rewritten the same way.
                        String newVal = reader.getAttribute(i).replace("de.bradevia.model.Auction", "de.bradevia.model.Order");
                        writer.addAttribute(attribute, newVal);
                    }


                });

        // Renames auctionOwner elements; the next action handles elements that already carry the
        // name orderOwner.
        addConversionAction("1.2.3", VersionedDocumentType.ORDERS,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "auctionOwner".equals(reader.getNodeName());
                    }

                    @Override
                    public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        writer.startNode("orderOwner");
                    }


                });
        // Keeps the name orderOwner and rewrites every reference attribute, replacing both the old
        // element name and the old class name. Example:
        // "../de.bradevia.model.Auction/auctionOwner" becomes
        // "../de.bradevia.model.Order/orderOwner".
        addConversionAction("1.2.3", VersionedDocumentType.ORDERS,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        // orderOwner also appears in the name list two actions above. An
                        // orderOwner element is therefore matched by both actions, and both are
                        // returned together, in registration order, for version 1.2.3.
                        return "orderOwner".equals(reader.getNodeName());
                    }

                    @Override
                    public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        writer.startNode("orderOwner");
                    }

                    @Override
                    public boolean attributeCondition(HierarchicalStreamReader reader, int i) {
                        String attribute = reader.getAttributeName(i);
                        // Every reference attribute matches, whatever its value; values containing
                        // neither old name are written back unchanged by attributeAction.
                        return "reference".equals(attribute);
                    }


                    @Override
                    public void attributeAction(int i, HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                        String attribute = reader.getAttributeName(i);
                        // Both replacements are independent substring rewrites on different text,
                        // so their order does not affect the result.
                        String newVal = reader.getAttribute(i).replace("auctionOwner", "orderOwner");
                        newVal = newVal.replace("de.bradevia.model.Auction", "de.bradevia.model.Order");
                        writer.addAttribute(attribute, newVal);
                    }


                });
        // Held in a variable so that one instance can be registered for both ORDERS and
        // CONFIGURATION below.
        final AbstractConditionalConversionAction numberOfSalesAction =  new AbstractConditionalConversionAction() {

            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "numberofauctions".equals(reader.getNodeName());
            }

            @Override
            public void nodeAction(HierarchicalStreamReader reader, HierarchicalStreamWriter writer) {
                writer.startNode("numberofsales");
            }


        };
        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION,
                new AbstractConditionalConversionAction() {

                    public boolean nodeCondition(HierarchicalStreamReader reader) {
                        return "columnId".equals(reader.getNodeName());
                    }

                    @Override
                    public boolean contentCondition(String content) {
                        return "numberofauctions".equals(content);
                    }

                    @Override
                    public void contentAction(String content, HierarchicalStreamWriter writer) {
                        writer.setValue("numberofsales");
                    }


                });
        // Registered after the columnId action, so for CONFIGURATION at 1.2.3 it follows that
        // action in the returned array.
        addConversionAction("1.2.3", VersionedDocumentType.ORDERS, numberOfSalesAction);
        addConversionAction("1.2.3", VersionedDocumentType.CONFIGURATION, numberOfSalesAction);

        // This action and the next move the table and column configuration classes to another
        // package by renaming their class-named elements.
        addConversionAction("1.4.4", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "de.bradevia.config.DefaultConfiguration$TableConfiguration".equals(reader.getNodeName());
            }

            @Override
            public void nodeAction(HierarchicalStreamReader reader,
                    HierarchicalStreamWriter writer) {
                writer.startNode("net.jakobmagiera.gui.table.TableConfiguration");
            }
        });
        addConversionAction("1.4.4", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "de.bradevia.config.ColumnConfiguration".equals(reader.getNodeName());
            }


            @Override
            public void nodeAction(HierarchicalStreamReader reader,
                    HierarchicalStreamWriter writer) {
                writer.startNode("net.jakobmagiera.gui.table.ColumnConfiguration");
            }

        });

        // nodeCondition accepts every first element; attributeCondition separately picks out a
        // class attribute whose value is exactly string.
        addConversionAction("1.4.4", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "first".equals(reader.getNodeName());
            }

            @Override
            public boolean attributeCondition(HierarchicalStreamReader reader, int i) {
                // Attributes other than class never match.
                if (!"class".equals(reader.getAttributeName(i))) {
                    return false;
                }
                String value = reader.getAttribute(i);
                if ("string".equals(value)) {
                    return true;
                }
                return false;
            }

            @Override
            public void nodeAction(HierarchicalStreamReader reader,
                    HierarchicalStreamWriter writer) {
                writer.startNode("columnId");
            }

        });

        // Renames second elements to sortOrder and selects their class attribute when it names the
        // SortOrder class.
        addConversionAction("1.4.4", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "second".equals(reader.getNodeName());
            }

            @Override
            public boolean attributeCondition(HierarchicalStreamReader reader, int i) {
                if (!"class".equals(reader.getAttributeName(i))) {
                    return false;
                }
                String value = reader.getAttribute(i);
                if ("org.jdesktop.swingx.decorator.SortOrder".equals(value)) {
                    return true;
                }
                return false;
            }

            // The empty body means a matched class attribute is not written by this action.
            @Override
            public void attributeAction(int i,
                    HierarchicalStreamReader reader,
                    HierarchicalStreamWriter writer) {
            }

            @Override
            public void nodeAction(HierarchicalStreamReader reader,
                    HierarchicalStreamWriter writer) {
                writer.startNode("sortOrder");
            }

        });

        // Wraps alternationColor in a new visualConfiguration element and adds a
        // showInternationalAddressWarning child, set to true, before it.
        addConversionAction("1.4.4", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            @Override
            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "alternationColor".equals(reader.getNodeName());
            }

            @Override
            public void nodeAction(HierarchicalStreamReader reader,
                    HierarchicalStreamWriter writer) {
                // Opens visualConfiguration, writes and closes the warning flag, then opens
                // alternationColor. This leaves two elements open that nodeEndAction must close.
                writer.startNode("visualConfiguration");
                writer.startNode("showInternationalAddressWarning");
                writer.setValue("true");
                writer.endNode();

                writer.startNode("alternationColor");
            }

            @Override
            public void nodeEndAction(HierarchicalStreamReader reader,
                    HierarchicalStreamWriter writer) {
                super.nodeEndAction(reader, writer);
                // Closes visualConfiguration after the inherited end handling, pairing with the
                // first startNode in nodeAction.
                writer.endNode();
            }
        });

        addConversionAction("1.4.4", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            @Override
            public boolean nodeCondition(HierarchicalStreamReader reader) {
                // generateAddresses text in string elements becomes activeBooleanTransitions; only
                // an exact match is rewritten.
                return "string".equals(reader.getNodeName());
            }

            @Override
            public boolean contentCondition(String content) {
                return "generateAddresses".equals(content);
            }

            @Override
            public void contentAction(String content, HierarchicalStreamWriter writer) {
                writer.setValue("activeBooleanTransitions");
            }
        });

        // For the global configuration, appends an auctoberversion element holding
        // Versioning.getBradeviaVersion() when backupConfiguration ends.
        addConversionAction("0.6.2", VersionedDocumentType.GLOBAL_CONFIGURATION, new AbstractConditionalConversionAction() {

            @Override
            public boolean nodeCondition(HierarchicalStreamReader reader) {
                // Matches only backupConfiguration; the added element is written from
                // nodeEndAction, after the inherited end handling.
                return "backupConfiguration".equals(reader.getNodeName());
            }

            @Override
            public void nodeEndAction(HierarchicalStreamReader reader,
                    HierarchicalStreamWriter writer) {
                super.nodeEndAction(reader, writer);
                writer.startNode("auctoberversion");
                writer.setValue(Versioning.getBradeviaVersion());
                writer.endNode();
            }
        });

        // This action and the next rename shippingOptions to shippingInformation at 1.5, in string
        // text and in columnId text, each by exact equality.
        addConversionAction("1.5", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            @Override
            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "string".equals(reader.getNodeName());
            }

            @Override
            public boolean contentCondition(String content) {
                return "shippingOptions".equals(content);
            }

            @Override
            public void contentAction(String content, HierarchicalStreamWriter writer) {
                writer.setValue("shippingInformation");
            }
        });
        addConversionAction("1.5", VersionedDocumentType.CONFIGURATION, new AbstractConditionalConversionAction() {

            @Override
            public boolean nodeCondition(HierarchicalStreamReader reader) {
                return "columnId".equals(reader.getNodeName());
            }

            @Override
            public boolean contentCondition(String content) {
                return "shippingOptions".equals(content);
            }

            @Override
            public void contentAction(String content, HierarchicalStreamWriter writer) {
                writer.setValue("shippingInformation");
            }
        });

        // außerhalb von conversion expressions
        addOrderConversionAction("1.4.2", new ObjectConversionAction<Order>() {


            // Replaces null entries of the start price list with MonetaryValue.ZERO, keeping
            // positions, and returns whether anything changed. For example, [5, null, 7] becomes
            // [5, ZERO, 7] and the method returns true. A list without nulls, or an empty one, is
            // left untouched and yields false.
            public boolean convert(Order object) {
                List<MonetaryValue> prices = new ArrayList<MonetaryValue>();
                boolean foundBadPrice = false;
                // Every entry, null or not, is copied into the new list at the same position.
                for (MonetaryValue price : object.getStartPrice()) {
                    if (price == null) {
                        foundBadPrice = true;
                        prices.add(MonetaryValue.ZERO);
                    } else {
                        prices.add(price);
                    }
                }
                // Writes back only when a null was found, so orders without gaps keep their
                // original list object.
                if (foundBadPrice) {
                    object.setStartPrice(prices);
                }
                // The return value tells the caller whether this order was modified.
                return foundBadPrice;
            }

        });

        // re-encodes the document from the platform charset to UTF-8
        StreamConversionAction streamCopyAction = new StreamConversionAction() {

            // Reads each character in the platform default charset and writes it back out as
            // UTF-8.
            public void convert(InputStream original, OutputStream converted) throws IOException {
                Writer wr = new OutputStreamWriter(converted, Versioning.UTF8_CHARSET);
                IOUtils.copy(new InputStreamReader(original, Charset.defaultCharset()), wr);
                // Closing the writer flushes characters still buffered in the OutputStreamWriter;
                // without it the tail of the document could be lost. Closing also closes the
                // converted stream. The input stream is not closed here.
                wr.close();
            }
        };
        // One stateless instance serves all three document types at 1.4.4.
        addStreamConversionAction("1.4.4", VersionedDocumentType.GLOBAL_CONFIGURATION, streamCopyAction);
        addStreamConversionAction("1.4.4", VersionedDocumentType.CONFIGURATION, streamCopyAction);
        addStreamConversionAction("1.4.4", VersionedDocumentType.ORDERS, streamCopyAction);



    }

    /**
     * Adds to the list of conditional actions for the given type and version; the order of these
     * calls sets the order of the returned array.
     */
    private static void addConversionAction(String version, VersionedDocumentType forType, ConditionalConversionAction action) {
        addGenericConversionAction(CONVERSION_ACTIONS, version, forType, action);
    }

    private static void addStreamConversionAction(String version, VersionedDocumentType forType, StreamConversionAction action) {
        addGenericConversionAction(STREAM_CONVERSION_ACTIONS, version, forType, action);
    }

    /**
     * Creates the per-type TreeMap and the per-version list on first use, then appends. Nothing is
     * deduplicated, so registering the same action twice for one type and version returns it
     * twice.
     */
    private static <T> void addGenericConversionAction(Map<VersionedDocumentType, Map<String, List<T>>> actions, String version, VersionedDocumentType forType,
            T action) {
        if (!actions.containsKey(forType)) {
            // A TreeMap with VERSION_COMPARATOR keeps versions sorted by compareVersion, which
            // gives getGenericConversionActions its iteration order.
            actions.put(forType, new TreeMap<String, List<T>>(VERSION_COMPARATOR));
        }
        Map<String, List<T>> availableActions = actions.get(forType);

        if (!availableActions.containsKey(version)) {
            availableActions.put(version, new ArrayList<T>());
        }

        // Appends at the end, so the getters return a version's actions in the order they were
        // added in the static initializer.
        List<T> versionActions = availableActions.get(version);
        versionActions.add(action);
    }

    /**
     * Uses the same lazy list creation as addGenericConversionAction, but keys are matched by
     * String equality in a HashMap, so 1.5 and 1.5.0 would be separate keys.
     */
    private static <T> void addObjectConversionAction(String version, ObjectConversionAction<T> action, Map<String, List<ObjectConversionAction<T>>> actionMap) {
        if (!actionMap.containsKey(version)) {
            actionMap.put(version, new ArrayList<ObjectConversionAction<T>>());
        }
        List<ObjectConversionAction<T>> availableActions = actionMap.get(version);
        availableActions.add(action);

    }

    private static void addOrderConversionAction(String version, ObjectConversionAction<Order> action) {
        addObjectConversionAction(version, action, ORDER_CONVERSION_ACTIONS);

    }

    @SuppressWarnings("unused")
    private static void addConfigurationConversionAction(String version, ObjectConversionAction<BradeviaConfiguration> action) {
        addObjectConversionAction(version, action, CONFIG_CONVERSION_ACTIONS);
    }


    /**
     * Returns the conditional actions for a document type; see getGenericConversionActions for the
     * version filter.
     */
    static ConditionalConversionAction[] getConversionActions(VersionedDocumentType type, String currentVersion) {
        return getGenericConversionActions(CONVERSION_ACTIONS, type, currentVersion, new ConditionalConversionAction[0]);
    }

    public static StreamConversionAction[] getStreamConversionActions(VersionedDocumentType type, String currentVersion) {
        return getGenericConversionActions(STREAM_CONVERSION_ACTIONS, type, currentVersion, new StreamConversionAction[0]);
    }

    /**
     * Walks the type's versions in compareVersion order and collects all actions of each version
     * that does not compare as -1 against currentVersion. Registration order is kept within a
     * version, and a version equal to currentVersion is included. Example: if compareVersion
     * returns -1 for 0.6.2 and 1.2.3 against 1.4.4, then CONFIGURATION at 1.4.4 yields the 1.4.4,
     * 1.5 and 999.999.999 actions, in that order.
     */
    static <T> T[] getGenericConversionActions(Map<VersionedDocumentType, Map<String, List<T>>> actions, final VersionedDocumentType type, String currentVersion,
            final T[] arrayTypeIndicator) {
        // An unregistered type returns the caller's array itself; both callers pass a fresh
        // zero-length array, so the result is empty.
        if (!actions.containsKey(type)) {
            return arrayTypeIndicator;
        }
        Map<String, List<T>> actionMap = actions.get(type);
        List<T> result = new ArrayList<T>();
        for (String version : actionMap.keySet()) {
            // Only a result of exactly -1 skips a version; every other result keeps it.
            if (Versioning.compareVersion(version, currentVersion) == -1) {
                continue;
            }
            final Collection<T> versionActions = actionMap.get(version);
            result.addAll(versionActions);
        }
        // Given a zero-length argument, toArray allocates a new array of the same component type
        // sized to the result. The returned array is therefore typed as whatever array type the
        // caller passed.
        return result.toArray(arrayTypeIndicator);
    }

    /**
     * Returns the Order repair actions for a stored version, filtered like the typed actions but
     * taken from an unsorted map.
     */
    static Collection<ObjectConversionAction<Order>> getOrderConversionActions(String version) {
        return getConversionActionsInternal(version, ORDER_CONVERSION_ACTIONS);
    }

    static Collection<ObjectConversionAction<BradeviaConfiguration>> getConfigurationConversionActions(String version) {
        return getConversionActionsInternal(version, CONFIG_CONVERSION_ACTIONS);
    }

    /**
     * Applies the same filter as getGenericConversionActions: versions comparing as -1 against the
     * given version are skipped and all others are appended. Because the map is a HashMap, actions
     * from different versions come out in hash order, not version order. The result is a new list,
     * empty when no version qualifies.
     */
    private static <T> Collection<ObjectConversionAction<T>> getConversionActionsInternal(String version, Map<String, List<ObjectConversionAction<T>>> actionMap) {
        List<ObjectConversionAction<T>> result = new ArrayList<ObjectConversionAction<T>>();
        for (String actionVersion : actionMap.keySet()) {
            if (Versioning.compareVersion(actionVersion, version) == -1) {
                continue;
            }
            Collection<ObjectConversionAction<T>> actions = actionMap.get(actionVersion);
            result.addAll(actions);
        }
        return result;
    }

}
