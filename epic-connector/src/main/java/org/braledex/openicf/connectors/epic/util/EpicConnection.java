/*
 * Sends GET, POST and PUT requests to the Epic API through the HTTP client kept in the
 * configuration and returns each JSON reply as a map. Before each call, it takes a fresh client
 * from the configuration when the access token is missing or expired. Replies with status 300 or
 * above are reduced to one message and mapped to connector exceptions by status and Epic error
 * code, though a few codes return quietly. I/O and JSON parsing failures become a
 * ConnectorException.
 */
package org.braledex.openicf.connectors.epic.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.braledex.openicf.connectors.epic.EpicConfiguration;
import org.identityconnectors.common.logging.Log;
import org.identityconnectors.framework.common.exceptions.AlreadyExistsException;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.exceptions.UnknownUidException;

public class EpicConnection {

    private static Log log = Log.getLog(EpicConnection.class);
    /**
     * Shared configuration that also holds the access token, its expiry and the HTTP client.
     */
    private EpicConfiguration configuration;


    public enum HttpOperationType{
        GET,
        POST,
        PUT
    }

    /**
     * Starts as the configuration's client and is replaced in executeRequest when the token needs
     * renewal, so later calls on this instance reuse the replacement.
     */
    private CloseableHttpClient client;
    private static ObjectMapper objectMapper = new ObjectMapper();


    public EpicConnection(EpicConfiguration config)
    {
        this.configuration=config;
        this.client=config.getHttpClient();
    }

    /**
     * Converts the request data into url query parameters.
     *
     * @param requestMap Request Fields
     * @return Request in string format
     */
    private String getDataInParams(Map<String,Object> requestMap) {
        try {
            StringBuilder param = new StringBuilder("?");
            requestMap.forEach((key,value)->param.append(key).append("=").append(value).append("&"));
            // Each pair is appended as key=value&, the trailing ampersand is cut off, and only
            // spaces are percent-encoded, so {a=1, b=x y} gives ?a=1&b=x%20y. Pairs follow the
            // map's iteration order, and an empty map gives an empty string because cutting the
            // last character of "?" leaves nothing.
            return param.toString().substring(0,param.length()-1).replaceAll(" ", "%20");
        } catch (Exception ex) {
            log.error("Appending Request in Param Failed: {0}", ex.getLocalizedMessage());
        }
        // On failure the error is only logged and no query string is added, so the request goes to
        // the bare url.
        return "";
    }


    /**
     * All Http request centralized from this method. So made generic for All http request call.
     * @param url Final url
     * @param operationType http operation type GET, POST or PUT
     * @param paramRequestMap, Request data for url parameter
     * @param bodyRequestMap, Request data for URI body
     * @param includeInParam flag, if need to convert request data into URI params true
     * @return parsed JSON response as a map
     */
    public Map<String,Object> executeRequest(String url, HttpOperationType operationType, Map<String,Object> paramRequestMap,
                                             Map<String,Object> bodyRequestMap, Boolean includeInParam) {
        Map<String,Object> responseMap = new HashMap<>();
        HttpUriRequest request = null;
        CloseableHttpResponse response = null;
        // The parameter map is read only when this flag is true; GET requests never carry a body,
        // so query parameters are their only way to send data.
        if(includeInParam)
        {
            url= url + getDataInParams(paramRequestMap);
        }

        try {
            switch(operationType)
            {
                case GET:
                    request = new HttpGet(url);
                    break;
                case POST:
                    request = new HttpPost(url);
                    // A body is attached only for a non-empty map, written in UTF-8. The JSON
                    // content type comes from the client's default headers.
                    if(bodyRequestMap.size()>0) {
                        ((HttpPost) request).setEntity(new StringEntity(objectMapper.writeValueAsString(bodyRequestMap), ContentType.APPLICATION_JSON));
                    }
                    break;
                case PUT:
                    request = new HttpPut(url);
                    if(bodyRequestMap.size()>0) {
                        ((HttpPut) request).setEntity(new StringEntity(objectMapper.writeValueAsString(bodyRequestMap), ContentType.APPLICATION_JSON));
                    }
                    break;
                default:
                    log.warn("Unsupported Method Called");
                    break;
            }
            // The check runs after the request is built, and the renewed client, with its own
            // default headers, is the one that executes it.
            if(configuration.getAccessToken()==null ||
                    (configuration.getTokenValidity().compareTo(System.currentTimeMillis()/1000) < 0)) {
                client = configuration.resetHttpClient();
            }
            response = client.execute(request);
            int responseCode = response.getStatusLine().getStatusCode();

            log.info("HTTP Response code: {0}", responseCode);

            // The body is read once here and shared by the error and success branches. A reply
            // without a body, such as 204 No Content, reads as empty text.
            String responseBody = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

            // Every status from 300 up is handled as an error.
            if(responseCode >= 300) {
                String errorMessage = null;

                // An error reply whose body is empty or only quotes raises with that body as its
                // text.
                if(!responseBody.isEmpty() && !responseBody.replace("\"","").isEmpty()) {
                    // The error body must be a JSON object; anything else fails parsing and
                    // surfaces as the jsonParseResponse ConnectorException instead of a
                    // status-specific one.
                    responseMap = objectMapper.readValue(responseBody, new TypeReference<Map<String, Object>>() {
                    });
                    // ExceptionMessage is preferred over Message, and the whole body is used when
                    // neither is present.
                    if (responseMap.get("ExceptionMessage") != null){
                        errorMessage = responseMap.get("ExceptionMessage").toString();
                    } else if (responseMap.get("Message") != null) {
                        errorMessage = responseMap.get("Message").toString();
                    } else {
                        errorMessage = responseBody;
                    }
                    // responseMap already holds the parsed error body, so when handleErrorResponse
                    // returns without throwing, the caller receives that error map.
                    handleErrorResponse(responseCode, errorMessage, operationType);
                } else {
                    handleErrorResponse(responseCode, responseBody, operationType);
                }

            } else if(response.getEntity() != null) {
                // A successful reply with a body must be a JSON object; a reply without an entity
                // leaves the empty map as the result.
                responseMap = objectMapper.readValue(responseBody, new TypeReference<Map<String, Object>>(){});
            }

        } catch (IOException ex) {
            // Both parsing errors and network failures from execute arrive here as IOException.
            log.error("Unable to parse JSON response for Epic: {0}", EpicUtility.getErrorTrace(ex));
            throw new ConnectorException(configuration.getMessage("ex.jsonParseResponse"
                    , EpicUtility.getErrorTrace(ex)));
        } finally {
            if (request != null) {
                ((HttpRequestBase) request).releaseConnection();
            }
            // A close failure throws from finally and replaces any exception already in flight.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException ex) {
                    log.error("Failed to close the resource CloseableResponse: {0}", EpicUtility.getErrorTrace(ex));
                    throw new ConnectorException(configuration.getMessage("ex.resourceCloseFailure"
                            , EpicUtility.getErrorTrace(ex)));
                }
            }

        }

        return responseMap;
    }

    private void handleErrorResponse(int responseCode, String errorResponse, HttpOperationType operation)
    {

        // Error codes are matched as substrings of the message in this order, so a message
        // containing both ID-IN-USE and NO-USER-FOUND is treated as a duplicate.
        if(responseCode == 400) {
            if(errorResponse.contains("ID-IN-USE")) {
                log.error("Epic - User with same UserName already exists: {0}", errorResponse);
                //handle Already Exist Exception
                throw new AlreadyExistsException(configuration.getMessage("ex.userAlreadyExists", errorResponse));
            } else if(errorResponse.contains("NO-USER-FOUND")) {
                // A missing user on GET only logs a warning and returns, so a lookup yields the
                // error body's map instead of an exception; on POST or PUT it raises
                // UnknownUidException.
                if(!operation.equals(HttpOperationType.GET)) {
                    log.error("Epic - User not found: {0}", errorResponse);

                    throw new UnknownUidException(configuration.getMessage("ex.unknownUid", errorResponse));
                } else {
                    log.warn("Epic - User not found: {0}", errorResponse);
                }
            } else if(errorResponse.contains("INVALID-RECORD-TYPE")) {
                // INVALID-RECORD-TYPE returns quietly for any operation, leaving the parsed error
                // map as the request's result.
                log.ok("Epic - INVALID-RECORD-TYPE: {0}", errorResponse);
            }else {
                log.error("Epic - Bad Request: {0}",errorResponse);
                throw new ConnectorException(configuration.getMessage("ex.badRequest", errorResponse));
            }
        } else if(responseCode == 401) {
            // A 401 always becomes InvalidCredentialException, whatever the body says.
            log.error("Epic - UnAuthorized: {0}", errorResponse);
            // Handler Connection OR Invalid Credential
            throw new InvalidCredentialException(configuration.getMessage("ex.unauthorized",
                    errorResponse));
        } else {
            // Every other status from 300 up, such as 404 or 500, becomes a ConnectorException
            // carrying both the code and the message.
            log.error("Epic operation failed : Status {0}, Message {1}", responseCode,errorResponse);
            //handle Other errorResponse.
            throw new ConnectorException(configuration.getMessage("ex.operationFailed", responseCode,
                    errorResponse));
        }
    }
}
