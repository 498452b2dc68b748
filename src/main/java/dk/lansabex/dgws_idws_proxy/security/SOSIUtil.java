/*
 * Validates DGWS (SOSI) SOAP requests and copies the caller's identity into a ProxyData.
 * validateDGWS first reads the Medcom Linking header for the message and flow IDs. It then
 * serializes the whole SOAP message to XML and deserializes it through a lazily built SOSIFactory.
 * Finally it checks the ID card's validity window, its age and its authentication level, and
 * copies the card's user, system and care-provider details into the ProxyData. The factory is
 * built once per instance: a production federation or a test federation, chosen by the constructor
 * flags. A static pool of JAXB unmarshallers is shared by all instances.
 */
package dk.lansabex.dgws_idws_proxy.security;

import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.lansabex.dgws_idws_proxy.exception.SOSIException;
import dk.lansabex.dgws_idws_proxy.util.UnmarshallerFactory;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.model.SystemInfo;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.UserInfo;
import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;
import dk.sosi.seal.pki.SOSIFederation;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.ClasspathCredentialVault;
import dk.sosi.seal.vault.EmptyCredentialVault;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.xml.bind.Unmarshaller;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NodeList;

public class SOSIUtil {
	private static final Logger log = LogManager.getLogger(SOSIUtil.class);
	
	private static final String dgwsNamespaceURI = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";
	
	/**
	 * Built once, when the class is initialized: the JVM-wide system property is set before
	 * SignatureUtil.setupCryptoProviderForJVM runs, and that call's returned Properties feed every
	 * federation and factory below.
	 */
	private static final Properties props = createSOSIProperties();
	
	private static Properties createSOSIProperties() {
		System.setProperty("sosi:do.not.register.STRTransform", Boolean.TRUE.toString());
		
		return SignatureUtil.setupCryptoProviderForJVM();
	}

	
	/**
	 * Shared by every SOSIUtil instance; in this commons-pool StackObjectPool the 50 is the idle
	 * cap and the 10 is the initial capacity.
	 */
	private static ObjectPool<Unmarshaller> unmarshallerPool = new StackObjectPool<Unmarshaller>(new UnmarshallerFactory(), 50, 10);

	/**
	 * Chooses between the production SOSIFederation and the test federation in getFactory;
	 * ignoreInvalidIdcardInTestMode only matters when this is false.
	 */
	private boolean isProduction;
	private boolean ignoreInvalidIdcardInTestMode;
	
	/**
	 * Created on the first getFactory call and reused afterwards, so the flags in effect at that
	 * moment fix the federation for this instance's lifetime.
	 */
	private SOSIFactory sosiFactory;
	
	/**
	 * Used as 9 * 60 * 60 * 1000 = 32,400,000 ms; long arithmetic keeps the product from
	 * overflowing int.
	 */
	private static final long MAX_IDCARD_ACCEPTANCE_HOURS = 9;

	public SOSIUtil(boolean isProduction, boolean ignoreInvalidIdcardInTestMode) {
		this.isProduction = isProduction;
		this.ignoreInvalidIdcardInTestMode = ignoreInvalidIdcardInTestMode;
	}

	/**
	 * Checks if an incoming message contains a Medcom header 
	 */
	public boolean isDGWSMessage(SOAPHeader soapHeader) {
		// True only for exactly one Header element in the DGWS namespace; a null header, no match
		// or two or more matches all give false.
		if (soapHeader != null) {
			NodeList medcomNodeList = soapHeader.getElementsByTagNameNS(dgwsNamespaceURI, "Header");
			
			if (medcomNodeList != null && medcomNodeList.getLength() == 1) {
				//If we have a header, assume we are to process the request as a DGWS request
				
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * Order matters: the message and flow IDs are written into proxyData before the card is
	 * checked, so they are already set even when validation later fails.
	 */
	public void validateDGWS(SOAPMessage soapMessage, Integer requiredSecurityLevel, ProxyData proxyData) throws SOSIException {		
		try {
			// A false result (no single header, or a header without Linking) and any parse
			// exception both end as a SOSIException with the same message.
			if (!parseMedcomHeader(proxyData, soapMessage.getSOAPHeader())) {
				throw new SOSIException("Unable to parse Medcom header");
			}
		} catch (Exception e) {
			throw new SOSIException("Unable to parse Medcom header", e);
		}
		
		Request sosiRequest = null;
		IDCard idc = null;
		
		String xml = null;
		
		//First, get the XML from the SOAP request
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			// The SOSI library deserializes from an XML string, so the full envelope is written
			// out and decoded as UTF-8.
			soapMessage.writeTo(baos);

			xml = baos.toString("UTF-8");
		} catch (Exception e) {
			throw new SOSIException("Unable to validate SOSI ID card", "syntax_error", e);
		} finally {
			try { baos.close(); } catch (IOException e) {}
		}
		
		//Now, deserialize the SOSI request and validate its ID card
		try {
			// Deserialization through the factory's federation is where a bad signature surfaces,
			// as the SignatureInvalidModelBuildException caught below.
			sosiRequest = getFactory().deserializeRequest(xml);
			
			idc = sosiRequest.getIDCard();
			
			Date now = new Date();
			Date acceptBefore;
			
            if (!idc.isValidInTime()) {
	    		log.warn("ID card is not valid in time. " + idc.getExpiryDate() + ": " + idc.getCreatedDate() + ". My requestTimestamp: " + now + ", request: " + sosiRequest.getCreationDate());
            	throw new SOSIException("ID card is not valid in time. Timestamp: " + idc.getExpiryDate(), "expired_idcard");
            }

            // The age rule is on top of the card's own validity window: a card created at 08:00 is
            // accepted until 17:00, and a request at 17:00:01 is rejected.
            acceptBefore = new Date(idc.getCreatedDate().getTime() + (MAX_IDCARD_ACCEPTANCE_HOURS*60*60*1000));
            
            if (now.after(acceptBefore)) {
	    		log.warn("ID card is not valid in time. The card has to be less than 9 hours old. The card was created: " + idc.getCreatedDate() + ". My requestTimestamp: " + now + ", request: " + sosiRequest.getCreationDate());
            	throw new SOSIException("ID card is not valid in time. The card has to be less than " + MAX_IDCARD_ACCEPTANCE_HOURS + " hours old." , "expired_idcard");
            }
            
            log.debug("Received SOSI request: " + sosiRequest.getMessageID());
			
            if (idc instanceof UserIDCard) {
            	UserIDCard card = (UserIDCard)idc;
            	
				// User cards need level 4 whether or not requiredSecurityLevel is given; a missing
				// level also fails here.
				if (card.getAuthenticationLevel() == null || card.getAuthenticationLevel().getLevel() < 4) {
					throw new SOSIException("Authentication level 4 is required. Current level: " + card.getAuthenticationLevel(), "security_level_failed");
				}
				
				log.debug("SOSI idcard: Level " + card.getAuthenticationLevel().getLevel() + ", System: " +  card.getSystemInfo().getITSystemName() + ", User: " + card.getSignedByCertificate().getSubjectDN());
            } else if (idc instanceof SystemIDCard) {
            	SystemIDCard card = (SystemIDCard)idc; 
            	
				// System cards get no minimum level here; only the optional requiredSecurityLevel
				// check below applies to them.
				log.debug("SOSI idcard: Level " + card.getAuthenticationLevel().getLevel() + ", System: " +  card.getSystemInfo().getITSystemName() + ", User: " + card.getSignedByCertificate().getSubjectDN());
            }
            
            // A null requiredSecurityLevel skips this check; otherwise, for example, a card at
            // level 3 with 4 required is rejected.
            if (requiredSecurityLevel != null) {
            	if (idc.getAuthenticationLevel() == null) {
            		throw new SOSIException("Unable to determine authentication level", "security_level_failed");
            	}
            	
            	if(idc.getAuthenticationLevel().getLevel() < requiredSecurityLevel) {
            		throw new SOSIException("AuthenticationLevel " + idc.getAuthenticationLevel().getLevel()
            				+ " identified in IDCard, but level " + requiredSecurityLevel + " is required",
            				"security_level_failed");
            	}
            }
            
            if (!"1.0.1".equals(sosiRequest.getDGWSVersion())) {
            	//An unexpected DGWS version is only logged, not rejected
            	log.warn("DGWS version was not 1.0.1, but " + sosiRequest.getDGWSVersion());
            }
            
            toProxyData(proxyData, idc);
		} catch (SignatureInvalidModelBuildException e) {
			// Only the signature failure logs the whole request XML, at info level.
			log.info(xml);
			
			throw new SOSIException("Invalid signature received. Messageid=" + e.getMessageID(), "invalid_signature", e);
		} catch (SOSIException e) {
			// Rethrown unchanged so the specific codes such as expired_idcard and
			// security_level_failed are not wrapped by the generic handler below.
			throw e;
		} catch (Exception e) {
			throw new SOSIException("Unable to process SOSI ID card", e);
		}
	}


	/**
	 * Synchronized so that concurrent first calls build only one factory; production uses an
	 * EmptyCredentialVault, and test mode builds a classpath-keystore factory instead.
	 */
	synchronized SOSIFactory getFactory() {
		if (sosiFactory == null) {
			if (isProduction) {
				//Set up SOSI stuff
				SOSIFederation federation = new SOSIFederation(props);
				
				sosiFactory = new SOSIFactory(federation, new EmptyCredentialVault(), props);
			} else {
				sosiFactory = initTestSOSIFactory();
			}
		}
		
		return sosiFactory;
	}
	
	private SOSIFactory initTestSOSIFactory() {
		// Test mode loads credentials from the sts.keystore resource on the classpath.
		ClasspathCredentialVault vault = new ClasspathCredentialVault(props,"sts.keystore", "<keystore-password>");
		SOSITestFederation federation;
		
		if (ignoreInvalidIdcardInTestMode) {
			// This subclass always accepts the STS certificate; a rejection or an exception from
			// the normal check is only logged as a warning.
			federation = new SOSITestFederation(props) {
				@Override
				public boolean isValidSTSCertificate(X509Certificate certificate) {
					try {
						boolean valid = super.isValidSTSCertificate(certificate);
					
						if (!valid) {
							SOSIUtil.log.warn("SOSITestFederation.isValidSTSCertifiacte returns false. Continuing anyway since running in test mode");
						}
					} catch (Exception ex) {
						SOSIUtil.log.warn("SOSITestFederation.isValidSTSCertifiacte throws exception. Continuing anyway since running in test mode", ex);
					}
					
					return true;
				}
			};
		} else {
			federation = new SOSITestFederation(props);
		}
		
		return new SOSIFactory(federation, vault, props);
	}
	/**
	 * Borrows an unmarshaller from the shared pool and returns true only when the single Header
	 * unmarshals with a Linking element; either ID copied from Linking may itself be null.
	 */
	private boolean parseMedcomHeader(ProxyData proxyData, SOAPHeader soapHeader) throws Exception {
		if (soapHeader != null) {
			NodeList medcomNodeList = soapHeader.getElementsByTagNameNS(dgwsNamespaceURI, "Header");
			
			if (medcomNodeList != null && medcomNodeList.getLength() == 1) {
				@SuppressWarnings("unchecked")
				Header medcomHeader = unmarshallerPool.borrowObject().unmarshal(medcomNodeList.item(0), Header.class).getValue();
		
				if (medcomHeader != null && medcomHeader.getLinking() != null) {
					String messageId = medcomHeader.getLinking().getMessageID();
					String flowId = medcomHeader.getLinking().getFlowID();
					
					proxyData.setMessageId(messageId);
					proxyData.setFlowId(flowId);
					
					log.debug("Found MedcomHeader, messageId=" + messageId + ", flowId=" + flowId);
					
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The level is stored as text, so level 3 becomes "3"; an unsupported card type throws after
	 * the ID and issuer have already been written.
	 */
	private void toProxyData(ProxyData proxyData, IDCard idc) throws SOSIException {
		if (idc.getAuthenticationLevel() != null) {
			proxyData.setAuthenticationLevel(String.valueOf(idc.getAuthenticationLevel().getLevel()));
		}
		
		proxyData.setIdCardID(idc.getIDCardID());
		proxyData.setIdCardIssuer(idc.getIssuer());
		
		SystemInfo s = null;
		
		if (idc instanceof UserIDCard) {
			proxyData.setIdCardType(IDCardType.USER);
			
			UserIDCard userIDCard = (UserIDCard)idc;
			UserInfo u = userIDCard.getUserInfo();
			
			if (u != null) {
				proxyData.setCprnr(u.getCPR());
				proxyData.setGivenName(u.getGivenName());
				proxyData.setSurName(u.getSurName());
				proxyData.setEmailAddress(u.getEmail());
				proxyData.setRole(u.getRole());
				proxyData.setAuthorizationCode(u.getAuthorizationCode());
				proxyData.setOccupation(u.getOccupation());
			}
			
			// Both card types contribute SystemInfo; care-provider fields are set only when the
			// SystemInfo and its care provider are both present.
			s = userIDCard.getSystemInfo();
		} else if (idc instanceof SystemIDCard) {
			proxyData.setIdCardType(IDCardType.SYSTEM);
			
			s = ((SystemIDCard)idc).getSystemInfo();
		} else {
    		throw new SOSIException("Only user and system IDCards are supported", "security_level_failed");
		}
		
		if (s != null) {
			proxyData.setItSystemName(s.getITSystemName());
			
			if (s.getCareProvider() != null) {
				proxyData.setCareProviderID(s.getCareProvider().getID());
				proxyData.setCareProviderName(s.getCareProvider().getOrgName());
				proxyData.setCareProviderType(s.getCareProvider().getType());
			}
		}
	}
}
