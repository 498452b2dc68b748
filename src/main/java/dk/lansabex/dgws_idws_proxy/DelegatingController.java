/*
 * Proxies requests to backend services, checking DGWS or IDWS security on SOAP calls on the way in
 * and adding response headers on the way out. proxy looks up the EndpointConfig for the servlet
 * path and, unless the type is OTHER, parses the body as SOAP. DGWS requests are validated by
 * SOSIUtil and IDWS requests by IDWSUtil, and the resulting ProxyData is serialized into an
 * X-Proxy-Data header before the Delegator forwards the request. DGWS and IDWS responses are
 * buffered so addOutgoingHeaders can add DGWS headers or rebuild a signed IDWS envelope. Failures
 * become an HTTP 500 through sendError, and requests whose ProxyData exists are audit logged with
 * elapsed milliseconds.
 */
package dk.lansabex.dgws_idws_proxy;

import dk.itst.oiosaml.common.SAMLUtil;
import dk.itst.oiosaml.trust.OIOSoapEnvelope;
import dk.itst.oiosaml.trust.SigningPolicy;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.medcom.dgws._2006._04.dgws_1_0.Linking;
import dk.lansabex.dgws_idws_proxy.auditlog.AuditLogger;
import dk.lansabex.dgws_idws_proxy.config.ApplicationProperties;
import dk.lansabex.dgws_idws_proxy.config.EndpointConfig;
import dk.lansabex.dgws_idws_proxy.config.ProxyConfiguration;
import dk.lansabex.dgws_idws_proxy.config.SecretApplicationProperties;
import dk.lansabex.dgws_idws_proxy.exception.ProxyException;
import dk.lansabex.dgws_idws_proxy.exception.SOSIException;
import dk.lansabex.dgws_idws_proxy.security.IDWSResponseSigner;
import dk.lansabex.dgws_idws_proxy.security.IDWSUtil;
import dk.lansabex.dgws_idws_proxy.security.ProxyData;
import dk.lansabex.dgws_idws_proxy.security.RequestType;
import dk.lansabex.dgws_idws_proxy.security.SOSIUtil;
import dk.lansabex.dgws_idws_proxy.service.Delegator;
import dk.lansabex.dgws_idws_proxy.soapfault.Fault;
import dk.lansabex.dgws_idws_proxy.soapfault.FaultBody;
import dk.lansabex.dgws_idws_proxy.soapfault.FaultEnvelope;
import dk.lansabex.dgws_idws_proxy.soapfault.FaultHeader;
import dk.lansabex.dgws_idws_proxy.util.MarshallerFactory;
import dk.lansabex.dgws_idws_proxy.util.ProxyHttpServletRequestWrapper;
import dk.lansabex.dgws_idws_proxy.util.ProxyHttpServletResponseWrapper;
import dk.lansabex.dgws_idws_proxy.util.ProxyUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.Timestamp;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Controller
public class DelegatingController {

	private static final Logger log = LogManager.getLogger(DelegatingController.class);
	
	/**
	 * Namespace of the medcom Header element that detectDGWSOrIDWS counts to recognise DGWS.
	 */
	private static final String dgwsNamespaceURI = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";

	@Autowired
	private ProxyConfiguration proxyConfiguration;

	@Autowired
	private ApplicationProperties properties;

	@Autowired
	private SecretApplicationProperties secretProperties;

	@Autowired
	private Delegator delegator;

	/**
	 * Built in init from keystore properties; signs the rebuilt IDWS response envelopes.
	 */
	private IDWSResponseSigner responseSigner;

	/**
	 * Validators built in init; their behaviour depends on the production flag and the
	 * ignore-invalid-idcard test setting.
	 */
	private SOSIUtil sosiUtil;
	private IDWSUtil idwsUtil;

	private static AuditLogger auditLogger = new AuditLogger(DelegatingController.class);
	/**
	 * Static, so all instances share one pool of marshallers made by MarshallerFactory;
	 * commons-pool's StackObjectPool reads the two numbers as maximum idle count and initial
	 * capacity.
	 */
	private static ObjectPool<Marshaller> marshallerPool = new StackObjectPool(new MarshallerFactory(), 50, 10);
	
	/**
	 * Whole seconds with a literal trailing Z; only meaningful for UTC times, which is how
	 * createSecurityHeader uses it.
	 */
	private final DateTimeFormatter dgwsDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	/**
	 * Runs after injection, so the properties are set; a ConfigurationException here fails bean
	 * creation.
	 */
	@PostConstruct
	private void init() throws ConfigurationException {
		sosiUtil = new SOSIUtil(properties.isProduction, properties.ignoreInvalidIdcardInTestMode);
		idwsUtil = new IDWSUtil(properties.isProduction, properties.ignoreInvalidIdcardInTestMode,
				properties.idwsAcceptedAudienceURI, properties.idwsCanSkipAudienceRestriction);
		responseSigner = new IDWSResponseSigner(properties.idwsResponseSignerKeyStoreLocation,
				secretProperties.idwsResponseSignerKeyStorePassword, properties.idwsResponseSignerKeyStoreAlias,
				properties.idwsResponseSignerKeyStoreType);
	}

	/**
	 * Catch-all mapping for requests not claimed by a more specific mapping. startTime is taken
	 * first so the audited duration includes parsing, validation and delegation.
	 */
	@RequestMapping("/**")
	public void proxy(HttpServletRequest request, HttpServletResponse response) throws IOException {
		long startTime = System.currentTimeMillis();
		// Remains null until the request type is known. While it is null, sendError answers in
		// plain text and auditLog writes nothing, so an unconfigured endpoint leaves no audit
		// entry.
		ProxyData proxyData = null;
		log.info("Proxy called on path: " + request.getRequestURL());
		try {
			// delegate request according to request path
			String servletPath = request.getServletPath();

			// find configured request type for servlet path
			EndpointConfig endpointConfig = proxyConfiguration.getEndpointConfig(servletPath);
			// The true flag marks the ProxyException warning-only, so the catch below logs it at
			// warn level.
			if (endpointConfig == null) {
				// throw error if no config present for endpoint
				throw new ProxyException("Endpoint " + servletPath + " not configured in Proxy", true);
			}
			RequestType configuredRequestType = endpointConfig.getRequestType();
			
			// check if security is required (ie. anything but RequestType.OTHER)
			RequestType requestType = configuredRequestType;
			log.debug("Configured requestType: " + configuredRequestType);

			// parse request
			ProxyHttpServletRequestWrapper bufferedRequest = new ProxyHttpServletRequestWrapper(request);
			SOAPMessage soapRequest = null;

			if (requestType == RequestType.OTHER) {
				// don't check DGWS or IDWS, just delegate asis
				log.debug("delegating as is");
				proxyData = new ProxyData(requestType);
			} else {

				// parse SOAPMessage if security is required and optionally peek at RequestType
				soapRequest = parseSoapMessage(bufferedRequest);
				// AUTO_DGWS_IDWS is resolved from the SOAP headers; a message matching neither
				// type fails with a warning-only ProxyException.
				if (configuredRequestType == RequestType.AUTO_DGWS_IDWS) {
					requestType = detectDGWSOrIDWS(soapRequest.getSOAPHeader());
					log.debug("Actual request type detected: " + requestType);
				} else {
					requestType = configuredRequestType;
				}

				// validate DGWS/IDWS security (signing etc)
				proxyData = new ProxyData(requestType);
				switch (requestType) {
					case DGWS:
						// The configured security level is a string converted with
						// Integer.valueOf; when it is absent, null is passed. A non-numeric value
						// throws NumberFormatException, which ends in the generic catch.
						sosiUtil.validateDGWS(soapRequest, endpointConfig.getSecurityLevel() != null ? Integer.valueOf(endpointConfig.getSecurityLevel()) : null, proxyData);
						break;
					case IDWS:

						boolean shouldClearMustUnderstandAttribute = properties.idwsClearMustunderstand;
						if (shouldClearMustUnderstandAttribute) {
							// Clearing changes the buffered body, so the message is parsed again
							// so validation and the later response rebuild see the altered
							// envelope.
							bufferedRequest.clearMustUnderstandAttribute();
							// if request was altered, reparse SoapMessage at this point
							soapRequest = parseSoapMessage(bufferedRequest);
						}
						
						// The ProxyData built above is replaced by the validator's result; if
						// validation throws, sendError still sees the earlier IDWS-typed instance
						// and answers with a SOAP fault.
						proxyData = idwsUtil.validateIDWSSecurity(soapRequest);

						break;
					// SOAP endpoints reach here: they must parse as SOAP but get no security
					// check, yet still carry X-Proxy-Data.
					default:
						break;
				}
				// getHeader returns null when the client sent no SOAPAction header.
				proxyData.setSoapAction(request.getHeader("SOAPAction"));

				// pass the validated request data on to the destination in a header
				bufferedRequest.addProxyHeader("X-Proxy-Data", ProxyUtil.serialize(proxyData));
			}

			try {
				// determine path and delegate request

				String destinationPath = servletPath;

				// With no input prefix the servlet path is forwarded unchanged.
				String inputPrefix = endpointConfig.getInputPrefix();
				if (inputPrefix != null && inputPrefix.length() > 0) {
					// context prefix supplied, change path accordingly
					String outputPrefix = endpointConfig.getOutputPrefix() != null ? endpointConfig.getOutputPrefix() : "";
					// Replaces the leading prefix only. E.g. input "/a" and output "/b" turn
					// "/a/svc/a" into "/b/svc/a".
					destinationPath = destinationPath.replaceFirst("^" + Pattern.quote(inputPrefix), Matcher.quoteReplacement(outputPrefix));
				}

				// Only DGWS and IDWS responses are rewritten; SOAP and OTHER responses stream
				// straight to the client.
				if (requestType != RequestType.OTHER && requestType != RequestType.SOAP) {

					// DGWS/IDWS: buffer response message for later modification
					ProxyHttpServletResponseWrapper responseWrapper = new ProxyHttpServletResponseWrapper(response);

					// The backend writes into the wrapper, so nothing reaches the client before
					// the response headers are added.
					delegator.delegate(bufferedRequest, responseWrapper, proxyConfiguration.getDestinationContext(),
							destinationPath);

					// add outgoing DGWS/IDWS headers to reponse
					SOAPMessage soapResponse = responseWrapper.getSOAPResponse();
					// soapRequest is non-null here because OTHER requests never reach this branch.
					addOutgoingHeaders(soapRequest, soapResponse, proxyData);

					// write final soap response
					responseWrapper.sendSOAPResponse(soapResponse);

				} else {

					// delegate asIs (do not modify response)
					delegator.delegate(bufferedRequest, response, proxyConfiguration.getDestinationContext(),
							destinationPath);
				}
			} catch (Exception e) {

				// Delegation and response-rewrite failures are wrapped here, so the outer handlers
				// log them and answer with a fault.
				throw new ProxyException("Error delegating message", e);
			}

			// Audit log
			auditLog(startTime, proxyData);

		} catch (SOSIException e) {
			log.error(e.getMessage(), e);
			// The medcom fault code is passed as the fault detail.
			sendError(e.getMessage(), e.getMedcomFaultCode(), response, proxyData);
	
			auditLog(startTime, proxyData, e.getMessage(), e);
		} catch (ProxyException e) {
			// The warning-only flag changes only the log level; the client still gets HTTP 500.
			if (e.isWarningOnly()) {
				log.warn(e.getMessage(), e);
			} else {
				log.error(e.getMessage(), e);
			}
			sendError(e.getMessage(),  null, response, proxyData);
			auditLog(startTime, proxyData, e.getMessage(), e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			sendError(e.getMessage(), null, response, proxyData);
			auditLog(startTime, proxyData, e.getMessage(), e);
		}
	}
	
	
	// security must be DGWS or IDWS, parse SOAP:
	private SOAPMessage parseSoapMessage(ProxyHttpServletRequestWrapper bufferedRequest) throws ProxyException {
		try {
			// Null MimeHeaders means SAAJ reads the content type from the stream itself. Any parse
			// failure, including a missing body, becomes a warning-only ProxyException.
			SOAPMessage soapRequest = MessageFactory.newInstance().createMessage(null, bufferedRequest.getInputStream());
			// is SOAPBody parseable and present?
			soapRequest.getSOAPBody();
			log.debug("SOAPMessage parsed successfully");
			return soapRequest;
		} catch (Exception e) {
			throw new ProxyException("Request contained unparsable SOAP xml", true, e);
		}
	}

	/**
	 * DGWS wins only when exactly one medcom Header is present; zero or several fall through to
	 * the IDWS check.
	 */
	private RequestType detectDGWSOrIDWS(SOAPHeader soapHeader) throws ProxyException {
		if (soapHeader != null) {
			NodeList medcomNodeList = soapHeader.getElementsByTagNameNS(dgwsNamespaceURI, "Header");
			if (medcomNodeList != null && medcomNodeList.getLength() == 1) {
				return RequestType.DGWS;
			}
		}
		if (idwsUtil.isIDWSMessage(soapHeader)) {
			return RequestType.IDWS;
		}

		throw new ProxyException(
				"Message could not be automatically detected as either DGWS or IDWS.", true);
	}
	
	
	/**
	 * Forwards unchecked in test mode only. In production it logs the full URL, query and all
	 * headers as a warning, then the outer catch logs the exception as an error and returns a
	 * plain-text 500, because proxyData is null. No audit entry is written either way.
	 */
	@RequestMapping("/bypass/**")
	public void bypass(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			if (properties.isProduction) {
				String queryString = request.getQueryString();
				queryString = (queryString == null || queryString.isEmpty()) ? "" : "?"+queryString;
				log.warn("Calling via 'bypass' is not allowed in production mode. Path={}{}, headers:\n{}", request.getRequestURL(), queryString, getHeadersAsString(request));
				throw new ProxyException("Using 'bypass' is forbidden in production", true);
			}
			
			log.info("Bypassing security for path={}", request.getRequestURI());
			// remove until "bypass" and delegate as-is


			try {
				// Removes the leading "/bypass" only.
				String destinationPath = request.getServletPath().replaceFirst("^/bypass", "");
				// The original request is forwarded, not a buffered wrapper, and no X-Proxy-Data
				// header is added.
				delegator.delegate(request, response, proxyConfiguration.getDestinationContext(), destinationPath);
			} catch (Exception e) {
				throw new ProxyException("Error delegating bypassed message", e);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			sendError(e.getMessage(), null, response, null);
		}
	}


	/**
	 * Writes one "name: value" line per header value, so a header sent twice appears on two lines.
	 */
	private String getHeadersAsString(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			Enumeration<String> headers = request.getHeaders(headerName);
			while (headers.hasMoreElements()) {
				String headerValue = headers.nextElement();
				sb.append(headerName).append(": ").append(headerValue).append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Headers are added only when the response Header element exists but is empty; a response that
	 * already carries headers is left as the backend sent it. For DGWS the Security timestamp is
	 * marshalled before the medcom header, fixing their order in the output.
	 */
	private void addOutgoingHeaders(SOAPMessage soapRequest, SOAPMessage soapResponse, ProxyData proxyData) throws Exception {

			Node headerNode = soapResponse.getSOAPHeader();
			if (headerNode != null) {
				// test if response contains existing headers
				NodeList childNodes = headerNode.getChildNodes();
				log.debug("Headernode found, number of headers: " + childNodes.getLength());
				if (childNodes.getLength() == 0) {
					switch (proxyData.getRequestType()) {
					case DGWS:
						log.debug("Adding DGWS headers to response");
						marshallerPool.borrowObject().marshal(createSecurityHeader(), headerNode);
						marshallerPool.borrowObject().marshal(createMedcomHeader(proxyData.getMessageId(), proxyData.getFlowId()), headerNode);
						break;
					case IDWS:
						log.debug("Adding IDWS headers to response");
						addOutgoingIDWSHeaders(soapRequest, soapResponse);
						break;
					default:
						break;
					}
				}

			} else {
				throw new ProxyException("Cannot add outgoing DGWS/IDWS headers: Headernode not found");
			}
	}

	/**
	 * Builds a new signed IDWS response from the request envelope with
	 * OIOSoapEnvelope.buildResponse, moves the first child of the backend's body into it, signs
	 * it, and replaces soapResponse's content with the signed document. Only the first body child
	 * is kept; with an empty backend body, the body buildResponse created is left unchanged.
	 */
	private void addOutgoingIDWSHeaders(SOAPMessage soapRequest, SOAPMessage soapResponse) throws ProxyException {
		try {
			SigningPolicy signingPolicy = new SigningPolicy(true);

			Envelope envelope = (Envelope) SAMLUtil.unmarshallElement(soapRequest.getSOAPPart().getEnvelope());

			// the oiosaml SoapEnvelope wrapper is needed in
			// OIOSoapEnvelope.buildResponse(signingPolicy, oioWrappedRequestEnvelope)
			OIOSoapEnvelope oioWrappedRequestEnvelope = new OIOSoapEnvelope(envelope);
			OIOSoapEnvelope responseEnvelope = OIOSoapEnvelope.buildResponse(signingPolicy, oioWrappedRequestEnvelope);

			// fetch the underlying Envelope element of the response and extract the Body payload from this
			OIOSoapEnvelope oioWrappedResponseEnvelope = new OIOSoapEnvelope(
					(Envelope) SAMLUtil.unmarshallElement(soapResponse.getSOAPPart().getEnvelope()));

			Envelope wrappedResponseEnvelope = (Envelope) oioWrappedResponseEnvelope.getXMLObject();
			Body wrappedResponseEnvelopeBody = wrappedResponseEnvelope.getBody();
			// OpenSAML rejects assigning an XMLObject that still has a parent, so the body and
			// then its payload are detached before moving.
			wrappedResponseEnvelopeBody.detach();

			List<XMLObject> orderedChildren = wrappedResponseEnvelopeBody.getOrderedChildren();
			if (!orderedChildren.isEmpty()) {
				XMLObject bodyPayloadRoot = orderedChildren.get(0);
				bodyPayloadRoot.detach();
				// Dropping the cached DOM makes the payload be marshalled afresh into the new
				// response document when it is signed, instead of reusing nodes owned by the
				// backend's document.
				clearDOMs(bodyPayloadRoot);
				
				// set the extracted Body payload as the body in soapResponse
				responseEnvelope.setBody(bodyPayloadRoot);
			}

			// access underlying Envelope xmlObject
			Envelope responseEnvelopeWithBody = (Envelope) responseEnvelope.getXMLObject();

			// sign the constructed response
			Document signedDocument = responseSigner.signResponse(responseEnvelopeWithBody, signingPolicy);

			// set soapResponse content to signedDocument
			soapResponse.getSOAPPart().setContent(new DOMSource(signedDocument));

		} catch (Exception e) {
			throw new ProxyException("Failed creating IDWS response from response", e);
		}
	}
	
	/**
	 * Depth-first and null-tolerant; clears the object and every descendant.
	 */
	private void clearDOMs(XMLObject object) {
		if (object == null) return;
		object.setDOM(null);
		if (object.hasChildren()) {
			for (XMLObject child : object.getOrderedChildren()) {
				clearDOMs(child);
			}
		}
	}
	
	/**
	 * Security header holding only a Timestamp whose Created value is the current UTC second.
	 */
	private Security createSecurityHeader() throws DatatypeConfigurationException {
		   Security securityHeader = new Security();
		   Timestamp timestamp = new Timestamp();
		   String now = dgwsDateTimeFormatter.format(ZonedDateTime.now(ZoneOffset.UTC));
		   timestamp.setCreated(DatatypeFactory.newInstance().newXMLGregorianCalendar(now));
		   securityHeader.setTimestamp(timestamp);
		   
		   return securityHeader;
		}
	
	/**
	 * Each call draws a fresh random MessageID, points InResponseToMessageID at the request's
	 * message id and copies its flow id; the flow status is always this fixed value.
	 */
	private Header createMedcomHeader(String messageId, String flowId) {
		Header medcomHeader = new Header();
		medcomHeader.setFlowStatus("flow_finalized_succesfully");
		Linking linking = new Linking();
		linking.setMessageID(UUID.randomUUID().toString());
		linking.setInResponseToMessageID(messageId);
		linking.setFlowID(flowId);
		
		medcomHeader.setLinking(linking);

		return medcomHeader;
	}

	/**
	 * Always answers HTTP 500 in UTF-8. Any non-OTHER type, SOAP included, gets a marshalled SOAP
	 * fault; DGWS faults use code "Server" and carry Security and medcom headers, others use
	 * "SOAP-ENV:Server". If marshalling fails, the bare message is sent but the content type stays
	 * text/xml.
	 */
	private void sendError(String message, String detail, HttpServletResponse response, ProxyData proxyData)
			throws IOException {
		String encoding = "utf-8";
		String contentType;
		String responseBody;
		if (proxyData != null && proxyData.getRequestType() != RequestType.OTHER) {
			// DGWS/IDWS
			contentType = "text/xml";
			// compile error string
			RequestType requestType = proxyData.getRequestType();
			Fault fault = new Fault(message, detail);
			StringWriter sw = new StringWriter();
			try {
				FaultEnvelope envelope = new FaultEnvelope(new FaultBody(fault));

				FaultHeader header = new FaultHeader();
				envelope.setHeader(header);

				if (requestType == RequestType.DGWS) {
					fault.setFaultCode("Server");
					header.setSecurity(createSecurityHeader());
					header.setMedcomHeader(createMedcomHeader(proxyData.getMessageId(), proxyData.getFlowId()));
				} else {
					fault.setFaultCode("SOAP-ENV:Server");
				}
								
				marshallerPool.borrowObject().marshal(envelope, sw);
				responseBody = sw.toString();

			} catch (Exception e) {
				responseBody = message;
				e.printStackTrace();
			}
		} else {
			// unsecured/ignore
			contentType = "text/plain";
			responseBody = message;
		}

		// return fault
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		response.setContentType(contentType);
		response.setCharacterEncoding(encoding);
		// The content length counts encoded bytes, not characters: "æ" is one char but two UTF-8
		// bytes.
		byte[] responseBytes = responseBody.getBytes(encoding);
		response.setContentLength(responseBytes.length);
		response.getOutputStream().write(responseBytes);
		response.getOutputStream().flush();
	}

	/**
	 * Elapsed milliseconds, e.g. a start at 1000 and an end at 1250 logs 250; nothing is logged
	 * without ProxyData.
	 */
	private void auditLog(long startTime, ProxyData proxyData) {
		long endTime = System.currentTimeMillis();
		if (proxyData != null) {
			auditLogger.info(proxyData, endTime - startTime);
		}
	}

	/**
	 * Same timing as the success variant, written as an error entry with the message and cause.
	 */
	private void auditLog(long startTime, ProxyData proxyData, String message, Throwable error) {
		long endTime = System.currentTimeMillis();
		if (proxyData != null) {
			auditLogger.error(proxyData, endTime - startTime, message, error);
		}
	}
}
