/*
 * Fetches account data over HTTP GET with a JSON Accept header, using endpoints read from
 * DorbevelConfigurations. The payable and sharable methods choose by the application name's
 * suffix: "_PRODUCTION" returns the literal "PRODUCTION" without a request, while any other name
 * calls the configured sandbox endpoint and returns the raw body. getOLBAccounts takes an intent
 * id from the claims of a three-part JWT request object and builds a path from the consent type,
 * user id and intent id. It fetches that URL and returns the JSON built by
 * AccountRetrieverUtil.populateAccountsJSON. Every method builds a new client per call and returns
 * null on a non-200 status or an IOException.
 */
package com.dorbevel.open.banking.accounts;

import com.dorbevel.open.banking.accounts.utils.AccountRetrieverUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebitorAccountRetrieverImpl {

    private static Logger log = LoggerFactory.getLogger(DebitorAccountRetrieverImpl.class);
    private static final String ACCEPT_HEADER_NAME = "Accept";
    private static final String ACCEPT_HEADER_VALUE = "application/json";
    private static final String SANDBOX_APP = "_SANDBOX";

    private static final String PRODUCTION_APP = "_PRODUCTION";

    private static final String[] CLAIM_FIELDS = new String[]{"userinfo", "id_token"};
    private static final String OPENBANKING_INTENT_ID = "openbanking_intent_id";
    private static final String VALUE ="value";

    /**
     * URLEncoder does form encoding, which turns a space into "+"; in a path "+" is a literal
     * plus, so it is swapped for "%20". For example, "a b/c" becomes "a%20b%2Fc". UTF-8 support is
     * required of every JVM, so the catch only wraps the checked exception.
     */
    private static String encodePathSegment(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The endpoint is read before the suffix check. A name ending in neither suffix takes the same
     * request path as "_SANDBOX".
     */
    private static String getPayableAccounts(String userId, String application) {

        String payableAccountRetEndpoint = DorbevelConfigurations.SANDBOX_PAYABLE_ACCOUNTS_RETRIEVE_ENDPOINT.getValue();

        if (application.endsWith(SANDBOX_APP)) {
            log.info("Sandbox app received. Therefore retrieving accounts from mock backend");
        } else if (application.endsWith(PRODUCTION_APP)) {
            log.info("Production app received. Therefore retrieving accounts from core backend");
            // The caller gets this marker string instead of account JSON and must tell it apart
            // from a response body.
            return "PRODUCTION";
        }

        if (log.isDebugEnabled()) {
            log.debug("Payable accounts retrieve endpoint : " + payableAccountRetEndpoint);
        }

        CloseableHttpResponse response = null;
        // try-with-resources closes only the client. The response is declared outside so the
        // finally block can close it.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(payableAccountRetEndpoint);
            httpGet.addHeader(ACCEPT_HEADER_NAME, ACCEPT_HEADER_VALUE);

            response = client.execute(httpGet);
            // Only 200 counts as success. Any other status is logged and falls through to the null
            // return.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.error("Retrieving payable accounts failed");
            } else {
                String responseString = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                // Makes sure the entity stream is fully read and released before the response is
                // closed in finally.
                EntityUtils.consume(response.getEntity());
                if (log.isDebugEnabled()) {
                    log.debug("Payable accounts endpoints returned : " + responseString);
                }
                return responseString;
            }
        } catch (IOException e) {
            log.error("Exception occurred while retrieving payable accounts", e);
        } finally {
            // response stays null when execute threw before assigning it, so there is nothing to
            // close.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    // log as debug
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to consume response", e);
                    }
                }
            }
        }
        return null;
    }


    /**
     * Public twin of getPayableAccounts. It differs only in the configured endpoint and the log
     * text, and returns the "PRODUCTION" marker, the raw body, or null.
     */
    public static String getSharableAccounts(String userId, String application) {

        String sharableAccountRetEndpoint = DorbevelConfigurations.SANDBOX_SHARABLE_ACCOUNTS_RETRIEVE_ENDPOINT.getValue();

        if (application.endsWith(SANDBOX_APP)) {
            log.info("Sandbox app received");

        } else if (application.endsWith(PRODUCTION_APP)) {
            log.info("Production app received. Therefore retrieving accounts from core backend");
            return "PRODUCTION";
        }

        if (log.isDebugEnabled()) {
            log.debug("Sharable accounts retrieve endpoint : " + sharableAccountRetEndpoint);
        }

        CloseableHttpResponse response = null;
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(sharableAccountRetEndpoint);
            httpGet.addHeader(ACCEPT_HEADER_NAME, ACCEPT_HEADER_VALUE);

            response = client.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.error("Retrieving sharable accounts failed");
            } else {
                String responseString = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                EntityUtils.consume(response.getEntity());
                if (log.isDebugEnabled()) {
                    log.debug("Sharable accounts endpoints returned : " + responseString);
                }
                return responseString;
            }
        } catch (IOException e) {
            log.error("Exception occurred while retrieving sharable accounts", e);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    // log as debug
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to consume response", e);
                    }
                }
            }
        }

        return null;
    }


    /**
     * requestObject must not be null, since split is called on it directly. The result is null on
     * a malformed JWT, a missing intent id, a parse error, a non-200 status, an IOException, or a
     * null result from populateAccountsJSON.
     */
    public static String getOLBAccounts(String olbId, String requestObject, String consentType) {

        String accountsServiceUrl = DorbevelConfigurations.PRODUCTION_SHARABLE_ACCOUNTS_RETRIEVE_ENDPOINT.getValue();

        CloseableHttpResponse response = null;
        String intentId = null;
        // The dot is escaped because split takes a regex. A signed compact JWT has
        // header.payload.signature. An unsigned "h.p." splits into two parts, because trailing
        // empty strings are dropped, so it is rejected.
        String[] jwtTokenValues = requestObject.split("\\."); //Split the request object
        if (jwtTokenValues.length != 3) {
            log.error("request object is not signed JWT");
            return null;
        }
        // The URL-safe decoder accepts a payload without "=" padding. Invalid Base64 throws
        // IllegalArgumentException, which is not caught here.
        String requestObjectPayload = new String(Base64.getUrlDecoder().decode(jwtTokenValues[1]),
                StandardCharsets.UTF_8);
        try {
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = (JSONObject) parser.parse(requestObjectPayload);
            // Expected shape: {"claims":{"userinfo":{"openbanking_intent_id":{"value":"abc"}}}}.
            // "userinfo" is tried before "id_token". Each level is cast to JSONObject, so a
            // non-object value throws an uncaught ClassCastException.
            if (jsonObject.containsKey("claims")) {
                JSONObject claims = (JSONObject) jsonObject.get("claims");
                for (String claim : CLAIM_FIELDS) {
                    if (claims.containsKey(claim)) {
                        JSONObject requestedClaims = (JSONObject) claims.get(claim);
                        if (requestedClaims.containsKey(OPENBANKING_INTENT_ID)) {
                            JSONObject intentObject = (JSONObject) requestedClaims.get(OPENBANKING_INTENT_ID);
                            if (intentObject.containsKey(VALUE)) {
                                intentId = (String) intentObject.get(VALUE);
                                // The first claim field that holds a value wins, so a value under
                                // "userinfo" hides any value under "id_token".
                                break;
                            }
                        }
                    }
                }
            }
            // This also covers a payload with no "claims" key at all.
            if (intentId == null) {
                log.error("intent_id not found in request object");
                return null;
            }
        } catch (ParseException e) {
            log.error("Error while validating and extracting data from the request object : ", e);
            return null;
        }
       String url;

        // consentType must not be null. For example, "payments" with olbId "u1" and intent "abc"
        // gives "payments/u1/consent/abc". Any other type gives "accounts/u1".
        if (consentType.equals("payments")) {

            url ="payments/" + encodePathSegment(olbId) + "/consent/" + encodePathSegment(intentId);
        } else {

            url = "accounts/" + encodePathSegment(olbId) ;

        }
        if (!accountsServiceUrl.endsWith("/")) {
            accountsServiceUrl = accountsServiceUrl + "/" + url;
        } else {
            accountsServiceUrl = accountsServiceUrl + url;
        }

        if (log.isDebugEnabled()) {
            log.debug("ESB-Accounts service URL: " + accountsServiceUrl);
        }

        try (CloseableHttpClient httpclient = HttpClientBuilder.create().build()) {

            HttpGet httpGet = new HttpGet(accountsServiceUrl);
            httpGet.addHeader(ACCEPT_HEADER_NAME, ACCEPT_HEADER_VALUE);
            response = httpclient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.error("HTTPCLIENT ERROR: Error while communicating to the ESB fetch accounts for OLB ID: " + olbId
                        + " ESB Service URL: " + accountsServiceUrl);
            } else {
                // With no charset given, EntityUtils uses the charset from Content-Type and falls
                // back to ISO-8859-1, unlike the UTF-8 reads above.
                String responseString = EntityUtils.toString(response.getEntity());
                EntityUtils.consume(response.getEntity());
                if (log.isDebugEnabled()) {
                    log.debug("ESB-Accounts service endpoint returned : " + responseString);
                }

                // The org.json type is fully qualified because the json-simple JSONObject is
                // imported. A body that is not a JSON object throws org.json's unchecked
                // JSONException here.
                org.json.JSONObject jsonObject = new org.json.JSONObject(responseString);
                org.json.JSONObject responseObject =
                        AccountRetrieverUtil.populateAccountsJSON(jsonObject, olbId);

                // A null from populateAccountsJSON is passed on as null even though the backend
                // answered 200.
                if (responseObject != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("getOLBAccounts service return: " + jsonObject.toString() + " for OLB ID: " + olbId);
                    }

                    log.debug("ACCOUNTS FROM BACKEND :: " + responseObject.toString());
                    return responseObject.toString();
                }
                return null;
            }
        } catch (IOException e) {
            log.error("Error while communicating to the ESB Accounts service: " + accountsServiceUrl, e);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to consume response", e);
                    }
                }
            }
        }

        // Reached after a non-200 status or a caught IOException.
        return null;
    }

}
