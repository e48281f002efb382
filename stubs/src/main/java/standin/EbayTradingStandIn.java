// Stand-in for eBay's Trading API over SOAP (api.ebay.com/wsapi), for the calls that
// de.bradevia.ebayapi.EbayApiImpl makes through the eBay SDK; answers from StandInData.
package standin;

import com.ebay.soap.eBLBaseComponents.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads each SOAP request into the SDK's own JAXB request type (the body element names the call)
 * and writes the matching response type. API errors come back as Ack Failure with Errors, a
 * missing or unknown token as a SOAP fault with error code 16110 (the program then signs in again).
 */
final class EbayTradingStandIn implements HttpHandler {

	private static final String NS = "urn:ebay:apis:eBLBaseComponents";
	private static final String PACKAGE = "com.ebay.soap.eBLBaseComponents.";
	private static final String TOKEN_PREFIX = "StandIn-";

	/** An API error, answered as Ack Failure. */
	private static final class ApiError extends Exception {
		final String code;

		ApiError(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final StandInData data;
	private final JAXBContext jaxb;
	/** Where this server's picture host serves the item pictures, as the request reached it. */
	private String pictures;

	EbayTradingStandIn(StandInData data) throws Exception {
		this.data = data;
		this.jaxb = JAXBContext.newInstance(ObjectFactory.class);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		pictures = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pictures/";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			Element body = (Element) ((Element) envelope.getElementsByTagNameNS(envelope.getNamespaceURI(), "Body").item(0))
					.getElementsByTagNameNS(NS, "*").item(0);
			String call = body.getLocalName().replaceFirst("Request$", "");
			Class<?> requestType = Class.forName(PACKAGE + call + "RequestType");
			AbstractRequestType request = (AbstractRequestType) jaxb.createUnmarshaller().unmarshal(body, requestType).getValue();
			NodeList tokens = envelope.getElementsByTagNameNS(NS, "eBayAuthToken");
			String token = tokens.getLength() == 0 ? null : tokens.item(0).getTextContent().trim();
			String user = null;
			if (!call.equals("GetSessionID") && !call.equals("FetchToken")) {
				user = userOfToken(token);
				if (user == null) {
					throw new ApiError("16110", "The auth token is missing, not valid or has expired.");
				}
			}
			System.out.println("eBay " + call + (user == null ? "" : " by " + user));
			AbstractResponseType response;
			try {
				response = answer(call, request, user);
				response.setAck(AckCodeType.SUCCESS);
			} catch (ApiError e) {
				response = (AbstractResponseType) Class.forName(PACKAGE + call + "ResponseType").getDeclaredConstructor().newInstance();
				ErrorType error = new ErrorType();
				error.setErrorCode(e.code);
				error.setShortMessage(e.getMessage());
				error.setLongMessage(e.getMessage());
				error.setSeverityCode(SeverityCodeType.ERROR);
				error.setErrorClassification(ErrorClassificationCodeType.REQUEST_ERROR);
				response.setErrors(new ErrorType[] { error });
				response.setAck(AckCodeType.FAILURE);
				System.out.println("  error " + e.code + ": " + e.getMessage());
			}
			response.setTimestamp(StandInData.now());
			response.setVersion(request.getVersion() == null ? "981" : request.getVersion());
			response.setBuild("standin");
			response.setCorrelationID(request.getMessageID());
			Marshaller marshaller = jaxb.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			marshaller.marshal(element(call + "Response", response.getClass(), response), xml);
			answer = xml.toString(StandardCharsets.UTF_8);
		} catch (ApiError e) {
			status = 500;
			answer = fault(e.code, e.getMessage());
		} catch (ClassNotFoundException e) {
			status = 500;
			answer = fault("2", "Unsupported API call: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = fault("10007", "Internal error of the stand-in: " + e);
		}
		StandInServer.send(exchange, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>");
	}

	private static <T> JAXBElement<T> element(String name, Class<T> type, Object value) {
		return new JAXBElement<>(new QName(NS, name), type, type.cast(value));
	}

	private static String fault(String code, String message) {
		String text = message.replace("&", "&amp;").replace("<", "&lt;");
		System.out.println("  fault " + code + ": " + message);
		return "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + text + "</faultstring><detail><FaultDetail><ErrorCode>"
				+ code + "</ErrorCode><Severity>Error</Severity><DetailedMessage>" + text + "</DetailedMessage></FaultDetail></detail></soapenv:Fault>";
	}

	/** The user a token of this stand-in was issued to, or null. */
	private static String userOfToken(String token) {
		// A token is accepted whenever its middle part decodes, and its expiry is never checked,
		// although FetchToken sets a hard expiration 18 months ahead; eBay rejects expired tokens.
		if (token == null || !token.startsWith(TOKEN_PREFIX) || token.lastIndexOf('-') <= TOKEN_PREFIX.length()) {
			return null;
		}
		try {
			return new String(Base64.getUrlDecoder().decode(token.substring(TOKEN_PREFIX.length(), token.lastIndexOf('-'))),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private AbstractResponseType answer(String call, AbstractRequestType request, String user) throws ApiError {
		switch (call) {
		case "GetSessionID": {
			if (((GetSessionIDRequestType) request).getRuName() == null) {
				throw new ApiError("21916005", "RuName is missing.");
			}
			String session = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime());
			data.sessions.put(session, "");
			GetSessionIDResponseType r = new GetSessionIDResponseType();
			r.setSessionID(session);
			return r;
		}
		case "FetchToken": {
			String session = ((FetchTokenRequestType) request).getSessionID();
			String signedIn = session == null ? null : data.sessions.get(session);
			if (signedIn == null) {
				throw new ApiError("21916016", "The session ID is not valid: " + session);
			} else if (signedIn.isEmpty()) {
				throw new ApiError("21916017", "The user has not yet signed in for this session.");
			}
			data.sessions.remove(session);
			FetchTokenResponseType r = new FetchTokenResponseType();
			r.setEBayAuthToken(TOKEN_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(signedIn.getBytes(StandardCharsets.UTF_8))
					+ "-" + UUID.randomUUID().toString().replace("-", ""));
			r.setHardExpirationTime(StandInData.plus(StandInData.now(), Calendar.MONTH, 18));
			return r;
		}
		case "GeteBayOfficialTime":
			return new GeteBayOfficialTimeResponseType();
		case "ValidateTestUserRegistration":
			return new ValidateTestUserRegistrationResponseType();
		case "GeteBayDetails": {
			GeteBayDetailsResponseType r = new GeteBayDetailsResponseType();
			List<DetailNameCodeType> names = Arrays.asList(((GeteBayDetailsRequestType) request).getDetailName());
			if (names.isEmpty() || names.contains(DetailNameCodeType.SHIPPING_SERVICE_DETAILS)) {
				List<ShippingServiceDetailsType> details = new ArrayList<>();
				for (Map.Entry<String, String> s : data.shippingServices.entrySet()) {
					ShippingServiceDetailsType d = new ShippingServiceDetailsType();
					d.setShippingService(s.getKey());
					d.setDescription(s.getValue());
					d.setInternationalService(s.getKey().contains("International"));
					details.add(d);
				}
				r.setShippingServiceDetails(details.toArray(new ShippingServiceDetailsType[0]));
			}
			return r;
		}
		case "GetMyeBaySelling": {
			GetMyeBaySellingResponseType r = new GetMyeBaySellingResponseType();
			ItemListCustomizationType sold = ((GetMyeBaySellingRequestType) request).getSoldList();
			if (sold != null) {
				Calendar from = StandInData.plus(StandInData.now(), Calendar.DAY_OF_MONTH, -(sold.getDurationInDays() == null ? 31 : sold.getDurationInDays()));
				// sales of one buyer are paid together, so they come as one order
				Map<StandInData.Buyer, List<TransactionType>> orders = new LinkedHashMap<>();
				for (StandInData.Sale s : data.sales) {
					if (s.created.after(from)) {
						orders.computeIfAbsent(s.buyer, b -> new ArrayList<>()).add(transaction(s, false));
					}
				}
				List<OrderTransactionType> entries = new ArrayList<>();
				for (Map.Entry<StandInData.Buyer, List<TransactionType>> o : orders.entrySet()) {
					OrderTransactionType entry = new OrderTransactionType();
					if (o.getValue().size() == 1) {
						entry.setTransaction(o.getValue().get(0));
					} else {
						OrderType order = new OrderType();
						order.setOrderID(String.valueOf(1000000000L + Math.abs(o.getKey().id.hashCode()) % 1000000000L));
						order.setBuyerUserID(o.getKey().id);
						TransactionArrayType array = new TransactionArrayType();
						array.setTransaction(o.getValue().toArray(new TransactionType[0]));
						order.setTransactionArray(array);
						entry.setOrder(order);
					}
					entries.add(entry);
				}
				PaginatedOrderTransactionArrayType list = new PaginatedOrderTransactionArrayType();
				OrderTransactionArrayType array = new OrderTransactionArrayType();
				array.setOrderTransaction(page(entries, sold.getPagination()).toArray(new OrderTransactionType[0]));
				list.setOrderTransactionArray(array);
				list.setPaginationResult(pagination(entries.size(), sold.getPagination()));
				r.setSoldList(list);
			}
			return r;
		}
		case "GetItemTransactions": {
			GetItemTransactionsRequestType q = (GetItemTransactionsRequestType) request;
			StandInData.Item item = item(q.getItemID());
			List<TransactionType> transactions = new ArrayList<>();
			for (StandInData.Sale s : data.sales) {
				if (s.item == item && (q.getTransactionID() == null || q.getTransactionID().equals(s.transactionId))) {
					TransactionType t = transaction(s, true);
					t.setItem(null);
					transactions.add(t);
				}
			}
			GetItemTransactionsResponseType r = new GetItemTransactionsResponseType();
			r.setItem(item(item, false));
			TransactionArrayType array = new TransactionArrayType();
			array.setTransaction(transactions.toArray(new TransactionType[0]));
			r.setTransactionArray(array);
			r.setPaginationResult(pagination(transactions.size(), null));
			return r;
		}
		case "GetItem": {
			GetItemResponseType r = new GetItemResponseType();
			r.setItem(item(item(((GetItemRequestType) request).getItemID()), true));
			return r;
		}
		case "GetFeedback": {
			GetFeedbackRequestType q = (GetFeedbackRequestType) request;
			String target = q.getUserID() == null ? user : q.getUserID();
			String to = data.buyers.containsKey(target) ? target : null;
			List<FeedbackDetailType> details = new ArrayList<>();
			for (int i = data.feedback.size() - 1; i >= 0; i--) {
				StandInData.Feedback f = data.feedback.get(i);
				if (to == null ? f.to == null : to.equals(f.to)) {
					FeedbackDetailType d = new FeedbackDetailType();
					d.setFeedbackID(f.id);
					d.setCommentingUser(f.from);
					d.setCommentingUserScore(data.score(data.buyers.containsKey(f.from) ? f.from : null));
					d.setCommentText(f.text);
					d.setCommentTime(f.time);
					d.setCommentType(CommentTypeCodeType.fromValue(f.type));
					d.setItemID(f.sale.item.id);
					d.setItemTitle(f.sale.item.title);
					d.setTransactionID(f.sale.transactionId);
					d.setRole(to == null ? TradingRoleCodeType.SELLER : TradingRoleCodeType.BUYER);
					details.add(d);
				}
			}
			GetFeedbackResponseType r = new GetFeedbackResponseType();
			r.setFeedbackScore(data.score(to));
			r.setFeedbackDetailItemTotal(details.size());
			if (q.getDetailLevel() != null && Arrays.asList(q.getDetailLevel()).contains(DetailLevelCodeType.RETURN_ALL)) {
				FeedbackDetailArrayType array = new FeedbackDetailArrayType();
				array.setFeedbackDetail(page(details, q.getPagination()).toArray(new FeedbackDetailType[0]));
				r.setFeedbackDetailArray(array);
				r.setPaginationResult(pagination(details.size(), q.getPagination()));
			}
			return r;
		}
		case "LeaveFeedback": {
			LeaveFeedbackRequestType q = (LeaveFeedbackRequestType) request;
			LeaveFeedbackResponseType r = new LeaveFeedbackResponseType();
			r.setFeedbackID(leaveFeedback(user, sale(q.getItemID(), q.getTransactionID()), q.getTargetUser(), q.getCommentType(), q.getCommentText()).id);
			return r;
		}
		case "CompleteSale": {
			CompleteSaleRequestType q = (CompleteSaleRequestType) request;
			StandInData.Sale s = sale(q.getItemID(), q.getTransactionID());
			if (q.isPaid() != null) {
				s.paid = q.isPaid();
				s.paidTime = s.paid ? StandInData.now() : null;
			}
			if (Boolean.TRUE.equals(q.isShipped()) || q.getShipment() != null) {
				s.shipped = true;
				s.shippedTime = q.getShipment() != null && q.getShipment().getShippedTime() != null ? q.getShipment().getShippedTime() : StandInData.now();
			} else if (Boolean.FALSE.equals(q.isShipped())) {
				s.shipped = false;
				s.shippedTime = null;
			}
			if (q.getFeedbackInfo() != null) {
				FeedbackInfoType f = q.getFeedbackInfo();
				leaveFeedback(user, s, f.getTargetUser(), f.getCommentType(), f.getCommentText());
			}
			return new CompleteSaleResponseType();
		}
		case "GetUser": {
			String id = ((GetUserRequestType) request).getUserID() == null ? user : ((GetUserRequestType) request).getUserID();
			StandInData.Buyer b = data.buyers.get(id);
			UserType u = new UserType();
			u.setUserID(id);
			u.setEmail(b == null ? data.props.getProperty("seller.email") : b.email);
			u.setFeedbackScore(data.score(b == null ? null : id));
			u.setSite(SiteCodeType.GERMANY);
			if (b != null) {
				u.setRegistrationAddress(address(b, true));
			}
			GetUserResponseType r = new GetUserResponseType();
			r.setUser(u);
			return r;
		}
		case "GetSellerList": {
			GetSellerListRequestType q = (GetSellerListRequestType) request;
			List<ItemType> listed = new ArrayList<>();
			for (StandInData.Item i : data.items.values()) {
				// A missing start-time bound counts as open and the end-time filters are ignored,
				// so a request without a time range lists every item, whereas eBay requires a
				// start or end time range for GetSellerList.
				if ((q.getStartTimeFrom() == null || !i.start.before(q.getStartTimeFrom()))
						&& (q.getStartTimeTo() == null || !i.start.after(q.getStartTimeTo()))) {
					listed.add(item(i, false));
				}
			}
			GetSellerListResponseType r = new GetSellerListResponseType();
			ItemArrayType array = new ItemArrayType();
			array.setItem(page(listed, q.getPagination()).toArray(new ItemType[0]));
			r.setItemArray(array);
			r.setPaginationResult(pagination(listed.size(), q.getPagination()));
			return r;
		}
		case "AddItem": {
			ItemType in = ((AddItemRequestType) request).getItem();
			// Only Title and StartPrice are required here, while eBay also rejects a listing that
			// lacks fields such as the primary category; the response carries no fees, unlike
			// eBay's AddItem response.
			if (in == null || in.getTitle() == null || in.getStartPrice() == null) {
				throw new ApiError("37", "Input data is invalid: Item.Title and Item.StartPrice are required.");
			}
			StandInData.Item i = new StandInData.Item();
			i.id = String.valueOf(Long.parseLong(data.items.lastKey()) + 1);
			i.title = in.getTitle();
			i.description = in.getDescription();
			i.applicationData = in.getApplicationData();
			i.type = in.getListingType() == null ? "Chinese" : in.getListingType().value();
			i.startPrice = in.getStartPrice().getValue();
			i.price = in.getBuyItNowPrice() != null && i.type.equals("FixedPriceItem") ? in.getBuyItNowPrice().getValue() : i.startPrice;
			i.quantity = in.getQuantity() == null ? 1 : in.getQuantity();
			i.start = StandInData.now();
			i.end = StandInData.plus(i.start, Calendar.DAY_OF_MONTH,
					in.getListingDuration() == null ? 7 : Integer.parseInt(in.getListingDuration().replaceAll("\\D", "")));
			i.paymentMethods = Arrays.stream(in.getPaymentMethods()).map(BuyerPaymentMethodCodeType::value).toArray(String[]::new);
			data.items.put(i.id, i);
			AddItemResponseType r = new AddItemResponseType();
			r.setItemID(i.id);
			r.setStartTime(i.start);
			r.setEndTime(i.end);
			r.setCategoryID(in.getPrimaryCategory() == null ? null : in.getPrimaryCategory().getCategoryID());
			return r;
		}
		default:
			throw new ApiError("2", "Unsupported API call: " + call);
		}
	}

	private StandInData.Feedback leaveFeedback(String user, StandInData.Sale s, String target, CommentTypeCodeType type, String text)
			throws ApiError {
		if (target == null || !target.equals(s.buyer.id)) {
			throw new ApiError("20", "The target user " + target + " is not the buyer of item " + s.item.id + ".");
		} else if (type == null || text == null || text.isEmpty()) {
			throw new ApiError("37", "Input data is invalid: CommentType and CommentText are required.");
		}
		for (StandInData.Feedback f : data.feedback) {
			if (f.sale == s && target.equals(f.to)) {
				throw new ApiError("55", "Feedback has already been left for this transaction.");
			}
		}
		System.out.println("  feedback for " + target + " on " + s.item.id + ": " + type.value() + " \"" + text + "\"");
		return data.addFeedback(user, target, s, type.value(), text);
	}

	private StandInData.Item item(String id) throws ApiError {
		StandInData.Item item = id == null ? null : data.items.get(id);
		if (item == null) {
			throw new ApiError("17", "The item " + id + " cannot be accessed: it does not exist or you are not its seller.");
		}
		return item;
	}

	private StandInData.Sale sale(String itemId, String transactionId) throws ApiError {
		item(itemId);
		StandInData.Sale s = data.findSale(itemId, transactionId);
		if (s == null) {
			throw new ApiError("21", "No sale of item " + itemId + " with transaction " + transactionId + ".");
		}
		return s;
	}

	private static <T> List<T> page(List<T> all, PaginationType pagination) {
		int size = pagination == null || pagination.getEntriesPerPage() == null ? 25 : pagination.getEntriesPerPage();
		int number = pagination == null || pagination.getPageNumber() == null ? 1 : pagination.getPageNumber();
		int from = Math.min(all.size(), (number - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static PaginationResultType pagination(int entries, PaginationType pagination) {
		int size = pagination == null || pagination.getEntriesPerPage() == null ? 25 : pagination.getEntriesPerPage();
		PaginationResultType r = new PaginationResultType();
		r.setTotalNumberOfEntries(entries);
		r.setTotalNumberOfPages((entries + size - 1) / size);
		return r;
	}

	/**
	 * Every amount is given in euros, whatever site or currency the request named, as every item
	 * and user here is put on the German site.
	 */
	private static AmountType amount(double value) {
		AmountType a = new AmountType();
		a.setValue(Math.round(value * 100) / 100.0);
		a.setCurrencyID(CurrencyCodeType.EUR);
		return a;
	}

	private static AddressType address(StandInData.Buyer b, boolean full) {
		AddressType a = new AddressType();
		a.setPostalCode(b.postalCode);
		if (full) {
			a.setName(b.name);
			a.setStreet1(b.street);
			a.setCityName(b.city);
			a.setCountry(CountryCodeType.fromValue(b.country));
			a.setCountryName(new java.util.Locale("", b.country).getDisplayCountry(java.util.Locale.GERMAN));
		}
		return a;
	}

	private ShippingDetailsType shipping(StandInData.Item i) {
		ShippingDetailsType d = new ShippingDetailsType();
		d.setShippingType(ShippingTypeCodeType.FLAT);
		List<ShippingServiceOptionsType> options = new ArrayList<>();
		for (String[] o : i.shipping) {
			ShippingServiceOptionsType t = new ShippingServiceOptionsType();
			t.setShippingService(o[0]);
			t.setShippingServiceCost(amount(Double.parseDouble(o[1])));
			t.setShippingServiceAdditionalCost(amount(Double.parseDouble(o[2])));
			t.setShippingServicePriority(options.size() + 1);
			options.add(t);
		}
		d.setShippingServiceOptions(options.toArray(new ShippingServiceOptionsType[0]));
		List<InternationalShippingServiceOptionsType> international = new ArrayList<>();
		for (String[] o : i.international) {
			InternationalShippingServiceOptionsType t = new InternationalShippingServiceOptionsType();
			t.setShippingService(o[0]);
			t.setShippingServiceCost(amount(Double.parseDouble(o[1])));
			t.setShippingServiceAdditionalCost(amount(Double.parseDouble(o[2])));
			t.setShippingServicePriority(international.size() + 1);
			t.setShipToLocation(new String[] { "Europe" });
			international.add(t);
		}
		d.setInternationalShippingServiceOption(international.toArray(new InternationalShippingServiceOptionsType[0]));
		return d;
	}

	/** The listing; with the picture on the stand-in's picture host for GetItem. */
	private ItemType item(StandInData.Item i, boolean withPictures) {
		ItemType t = new ItemType();
		t.setItemID(i.id);
		t.setTitle(i.title);
		t.setDescription(i.description);
		t.setApplicationData(i.applicationData);
		t.setListingType(ListingTypeCodeType.fromValue(i.type));
		t.setQuantity(i.quantity);
		t.setCurrency(CurrencyCodeType.EUR);
		t.setSite(SiteCodeType.GERMANY);
		t.setStartPrice(amount(i.startPrice));
		t.setPaymentMethods(Arrays.stream(i.paymentMethods).map(BuyerPaymentMethodCodeType::fromValue).toArray(BuyerPaymentMethodCodeType[]::new));
		ListingDetailsType listing = new ListingDetailsType();
		listing.setStartTime(i.start);
		listing.setEndTime(i.end);
		t.setListingDetails(listing);
		SellingStatusType selling = new SellingStatusType();
		selling.setCurrentPrice(amount(i.price));
		int sold = 0;
		for (StandInData.Sale s : data.sales) {
			sold += s.item == i ? s.quantity : 0;
		}
		selling.setQuantitySold(sold);
		selling.setListingStatus(i.end.before(StandInData.now()) || sold >= i.quantity ? ListingStatusCodeType.COMPLETED : ListingStatusCodeType.ACTIVE);
		t.setSellingStatus(selling);
		t.setShippingDetails(shipping(i));
		if (withPictures) {
			PictureDetailsType p = new PictureDetailsType();
			p.setPictureURL(new String[] { pictures + i.id + ".png" });
			t.setPictureDetails(p);
		}
		return t;
	}

	/** A sale as eBay reports it; GetMyeBaySelling gives only the postal code of the address. */
	private TransactionType transaction(StandInData.Sale s, boolean fullAddress) {
		TransactionType t = new TransactionType();
		t.setTransactionID(s.transactionId);
		t.setItem(item(s.item, false));
		t.setQuantityPurchased(s.quantity);
		t.setTransactionPrice(amount(s.price));
		t.setCreatedDate(s.created);
		t.setPaidTime(s.paidTime);
		t.setShippedTime(s.shippedTime);
		t.setShippingDetails(shipping(s.item));
		UserType buyer = new UserType();
		buyer.setUserID(s.buyer.id);
		buyer.setEmail(s.buyer.email);
		buyer.setFeedbackScore(data.score(s.buyer.id));
		BuyerType info = new BuyerType();
		info.setShippingAddress(address(s.buyer, fullAddress));
		buyer.setBuyerInfo(info);
		t.setBuyer(buyer);
		TransactionStatusType status = new TransactionStatusType();
		status.setEBayPaymentStatus(PaymentStatusCodeType.NO_PAYMENT_FAILURE);
		status.setCheckoutStatus(s.paid ? CheckoutStatusCodeType.CHECKOUT_COMPLETE : CheckoutStatusCodeType.CHECKOUT_INCOMPLETE);
		status.setCompleteStatus(s.paid ? CompleteStatusCodeType.COMPLETE : CompleteStatusCodeType.INCOMPLETE);
		status.setPaymentMethodUsed(s.paid ? BuyerPaymentMethodCodeType.fromValue(s.paymentMethod) : BuyerPaymentMethodCodeType.NONE);
		status.setLastTimeModified(s.shippedTime != null ? s.shippedTime : s.paidTime != null ? s.paidTime : s.created);
		t.setStatus(status);
		return t;
	}
}
