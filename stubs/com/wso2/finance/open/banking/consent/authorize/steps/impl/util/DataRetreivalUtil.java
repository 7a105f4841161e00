package com.wso2.finance.open.banking.consent.authorize.steps.impl.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the host's data retrieval util: a GET of the endpoint with the parameters as its
 * query and the given headers.
 */
public class DataRetreivalUtil {

    /**
     * Returns the response body, whatever its status, or null when the endpoint cannot be reached.
     */
    public static String getAccountsFromEndpoint(String url, Map<String, String> parameters,
                                                 Map<String, String> headers) {
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            URIBuilder uri = new URIBuilder(url);
            parameters.forEach(uri::addParameter);
            HttpGet httpGet = new HttpGet(uri.build());
            headers.forEach(httpGet::addHeader);
            try (CloseableHttpResponse response = client.execute(httpGet)) {
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (IOException | URISyntaxException e) {
            return null;
        }
    }
}
