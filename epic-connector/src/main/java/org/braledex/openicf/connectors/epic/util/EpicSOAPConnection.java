/*
 * Builds a GetRecords SOAP request, posts it over the configuration's SOAP connection and turns
 * the response into plain maps. callSoapService assembles the envelope, using addSecurityHeader
 * for the WS-Security UsernameToken and getIni for the record type code, then hands the response
 * body to readRecords. Paging is driven by the caller, which passes the search-state context map
 * returned by readRecords into the next callSoapService call until a response yields no context.
 * childValues flattens records, fields and the context alike to their leaf children's text, so
 * context keys go back out under the same names they came in with.
 */
package org.braledex.openicf.connectors.epic.util;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.openicf.connectors.epic.EpicConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.common.security.SecurityUtil;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Calls Epic's SOAP GetRecords service, which lists users, providers and departments one page at a
 * time, through the configuration's shared SOAP connection.
 */
public class EpicSOAPConnection {

    private static Log log = Log.getLog(EpicSOAPConnection.class);
    private EpicConfiguration configuration;

    public EpicSOAPConnection(EpicConfiguration config)
    {
        this.configuration = config;
    }

    /**
     * Fetches one page of the records of the object class.
     *
     * @param searchStateContext SearchStateContext of the previous page, null for the first page
     * @param objectClass __ACCOUNT__ (EMP), Provider (SER) or Department (DEP)
     * @param filter search string, null for every record
     * @return "recordList" when there are records, one map per ResultRecord (ExternalID, Name,
     * Status and the AdditionalFields as a list of Title/Value maps), and "SearchStateContext", null
     * on the last page
     */
    public Map<String, Object> callSoapService(Map<String, Object> searchStateContext, ObjectClass objectClass, String filter) {
        // A SOAPException anywhere in building, sending or reading becomes a ConnectorException;
        // the ConnectorException thrown for a fault is not a SOAPException, so it passes this
        // catch unchanged.
        try {
            SOAPMessage request = MessageFactory.newInstance().createMessage();
            request.getMimeHeaders().addHeader("SOAPAction", EpicConstants.SOAP_ACTION);
            SOAPEnvelope envelope = request.getSOAPPart().getEnvelope();
            envelope.addNamespaceDeclaration("urn", EpicConstants.GET_RECORDS_URN);
            addSecurityHeader(envelope);

            SOAPElement getRecords = envelope.getBody().addChildElement(EpicConstants.GET_RECORDS, "urn");
            SOAPElement criteria = getRecords.addChildElement(EpicConstants.SEARCH_CRITERIA, "urn");
            criteria.addChildElement(EpicConstants.INI, "urn").addTextNode(getIni(objectClass));
            // With no filter the SearchString element is left out altogether, which asks for every
            // record.
            if (filter != null) {
                criteria.addChildElement(EpicConstants.SEARCH_STRING, "urn").addTextNode(filter);
            }
            criteria.addChildElement(EpicConstants.RECORDSTATE, "urn").addTextNode(EpicConstants.ACTIVE);
            criteria.addChildElement(EpicConstants.SOUNDS_LIKE_MODE, "urn").addTextNode(EpicConstants.USE_IF_NEEDED);
            criteria.addChildElement(EpicConstants.SKIPENROL, "urn").addTextNode(EpicConstants.FALSE);
            // Page size comes from the configuration; a max-records setting of 50, say, is sent as
            // the text 50.
            criteria.addChildElement(EpicConstants.MAX_REC_PER_FETCH, "urn").addTextNode(String.valueOf(configuration.getMaxRecords()));
            // The context of the previous page is sent back as it came, so the service resumes there.
            if (searchStateContext != null) {
                // The context is a sibling of the criteria under GetRecords; each entry becomes a
                // child named by its key, holding String.valueOf of its value.
                SOAPElement context = getRecords.addChildElement(EpicConstants.SEARCH_CONTEXT, "urn");
                for (Map.Entry<String, Object> entry : searchStateContext.entrySet()) {
                    context.addChildElement(entry.getKey(), "urn").addTextNode(String.valueOf(entry.getValue()));
                }
            }
            // saveChanges commits the MIME header, envelope and body edits to the message before
            // it is sent.
            request.saveChanges();

            // The URL is the configured SOAP base with the constant service path appended.
            SOAPMessage response = configuration.getSoapConnection().call(request,
                    configuration.getSoapEndpoint() + EpicConstants.SOAP_END_POINT);
            SOAPBody body = response.getSOAPBody();
            // A fault is logged and rethrown with its fault string in the message, which is how an
            // authentication failure from the service reaches the caller's exception text.
            if (body.hasFault()) {
                log.error("Epic SOAP fault: {0}", body.getFault().getFaultString());
                throw new ConnectorException(configuration.getMessage(EpicConstants.EX_SOAP_FAULT_EXCEPTION, body.getFault().getFaultString()));
            }
            return readRecords(body);
        } catch (SOAPException ex) {
            log.error("Error occurred in SOAP call: {0}", EpicUtility.getErrorTrace(ex));
            throw new ConnectorException(configuration.getMessage("ex.soap", ex.getLocalizedMessage()));
        }
    }

    /**
     * Adds the WS-Security UsernameToken of the configured user name and password.
     */
    private void addSecurityHeader(SOAPEnvelope envelope) throws SOAPException {
        SOAPElement security = envelope.getHeader().addChildElement(EpicConstants.SECURITY, EpicConstants.WSSE, EpicConstants.SECURITY_URN);
        SOAPElement token = security.addChildElement(EpicConstants.USERNAME_TOKEN, EpicConstants.WSSE);
        token.addNamespaceDeclaration("wsu", EpicConstants.XMLNS_WSU_URN);
        token.addAttribute(envelope.createName("Id", "wsu", EpicConstants.XMLNS_WSU_URN), EpicConstants.USERNAME_TOKEN_ID);
        token.addChildElement(EpicConstants.USERNAME, EpicConstants.WSSE).addTextNode(EpicConstants.EMP_COLON + configuration.getUserName());
        // SecurityUtil.decrypt gives the clear text of the GuardedString password, sent as the
        // Password text with its Type attribute set.
        token.addChildElement(EpicConstants.PASSWORD, EpicConstants.WSSE).addTextNode(SecurityUtil.decrypt(configuration.getPassword()))
                .addAttribute(envelope.createName(EpicConstants.TYPE), EpicConstants.TYPE_PASSWORD_URN);
        token.addChildElement(EpicConstants.NONCE, EpicConstants.WSSE).addTextNode(EpicConstants.TEXT_NODE_IQ)
                .addAttribute(envelope.createName(EpicConstants.ENCODING_TYPE), EpicConstants.ENCODING_TYPE_URN);
    }

    /**
     * __ACCOUNT__ maps to EMP and a class whose value equals PROVIDER maps to SER; every other
     * class falls through to DEP, so Department and any unknown name give the same code.
     */
    private static String getIni(ObjectClass objectClass) {
        if (objectClass.equals(ObjectClass.ACCOUNT)) {
            return EpicConstants.EMP;
        }
        return objectClass.getObjectClassValue().equals(EpicConstants.PROVIDER) ? EpicConstants.SER : EpicConstants.DEP;
    }

    /**
     * The wildcard namespace matches ResultRecord elements by local name alone, at any depth, in
     * document order.
     */
    private static Map<String, Object> readRecords(SOAPBody body) {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> recordList = new ArrayList<>();
        NodeList records = body.getElementsByTagNameNS("*", EpicConstants.RESULT_RECORD_TAG);
        for (int i = 0; i < records.getLength(); i++) {
            // The record's own leaf children, such as ExternalID and Name, become its keys; its
            // Field elements lie deeper and are read separately below.
            Map<String, Object> record = childValues((Element) records.item(i));
            List<Map<String, Object>> fields = new ArrayList<>();
            NodeList fieldNodes = ((Element) records.item(i)).getElementsByTagNameNS("*", EpicConstants.XML_FIELD_TAG);
            for (int j = 0; j < fieldNodes.getLength(); j++) {
                Map<String, Object> field = childValues((Element) fieldNodes.item(j));
                fields.add(field);
                // The record's status is the value of its field titled Status.
                if (EpicConstants.XML_FIELDS_STATUS.equals(field.get(EpicConstants.XML_FIELDS_KEY))) {
                    record.put(EpicConstants.XML_FIELDS_STATUS, field.get(EpicConstants.XML_FIELDS_VALUE));
                }
            }
            // AdditionalFields is always set, to an empty list when the record has no fields.
            record.put(EpicConstants.ADD_FIELDS_TAG, fields);
            recordList.add(record);
        }
        // With no records the recordList key is absent rather than empty, so callers must treat a
        // missing key as an empty page.
        if (!recordList.isEmpty()) {
            result.put(EpicConstants.RECORDLIST, recordList);
        }
        NodeList context = body.getElementsByTagNameNS("*", EpicConstants.SEARCH_CONTEXT);
        // Only the first context element counts, and one with no leaf children is reported as null
        // just like a missing one; a null context marks the last page.
        Map<String, Object> contextMap = context.getLength() > 0 ? childValues((Element) context.item(0)) : null;
        result.put(EpicConstants.SEARCH_CONTEXT, contextMap == null || contextMap.isEmpty() ? null : contextMap);
        return result;
    }

    /**
     * The text of each child element that holds no element of its own, by local name.
     */
    private static Map<String, Object> childValues(Element element) {
        Map<String, Object> values = new HashMap<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // A child counts only when no element lies beneath it, so nested structures are
            // skipped; with two leaves of the same local name the later text wins.
            if (child instanceof Element && ((Element) child).getElementsByTagName("*").getLength() == 0) {
                values.put(child.getLocalName(), child.getTextContent());
            }
        }
        return values;
    }
}
