/*
 * Tests DebitorAccountsRetriever.execute, which fills a consent page JSON in place, and
 * DebitorAccountRetrieverImpl.getSharableAccounts. Each test builds a fresh page with pageData and
 * a request object with requestObject, runs retrieve, then checks the returned flag, the page's
 * "accounts" ids and its "debtor_account" entry. For the production application and user alice,
 * the tests expect the accounts GB-ALICE-1 and GB-SHARED-1. For the sandbox application, they
 * expect the page to stay exactly as given. One HostStandIn is opened before all tests and closed
 * after them, so every test in the class shares it.
 */
package com.dorbevel.open.banking.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import host.HostStandIn;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebitorAccountsRetrieverTest {

    private static HostStandIn host;

    @BeforeAll
    static void startHost() throws Exception {
        host = new HostStandIn();
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }

    /**
     * Builds a string in the three-part, dot-separated compact JWS shape. The parts are URL-safe
     * unpadded Base64 of a PS256 header, URL-safe unpadded Base64 of the given payload, and a
     * fixed last segment. The failure test drops that last segment to get an unsigned variant.
     */
    private static String requestObject(String payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"PS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /**
     * Carries the intent id "intent-1" at claims.userinfo.openbanking_intent_id.value; the failure
     * test shows that a payload without this claim makes execute return false.
     */
    private static final String WITH_INTENT =
            requestObject("{\"claims\":{\"userinfo\":{\"openbanking_intent_id\":{\"value\":\"intent-1\"}}}}");

    /**
     * json-simple's JSONObject is a HashMap, so pageData(null) still holds a "debtor_account" key
     * with a null value; only the payments test expects the key to be gone.
     */
    private static JSONObject pageData(String debtorAccount) {
        JSONObject page = new JSONObject();
        page.put("accounts", new JSONArray());
        page.put("debtor_account", debtorAccount);
        return page;
    }

    /**
     * Returns execute's flag; results appear only as changes to the page passed in.
     */
    private static boolean retrieve(String application, String userId, String type, String requestObject,
                                    JSONObject page) {
        return new DebitorAccountsRetriever().execute(new ConsentData(application, userId, type, requestObject), page);
    }

    /**
     * Keeps account order, so comparing against Arrays.asList checks both membership and order.
     */
    private static List<Object> accountIds(JSONObject page) {
        List<Object> ids = new ArrayList<>();
        for (Object account : (JSONArray) page.get("accounts")) {
            ids.add(((JSONObject) account).get("account_id"));
        }
        return ids;
    }

    @Test
    void productionAppGetsTheUsersAccountsFromTheBackend() {
        JSONObject page = pageData("GB-ALICE-1");
        assertTrue(retrieve("ACME_PRODUCTION", "PRIMARY/alice@carbon.super", "accounts", WITH_INTENT, page));
        assertEquals(Arrays.asList("GB-ALICE-1", "GB-SHARED-1"), accountIds(page));
        assertEquals("GB-ALICE-1", page.get("debtor_account"));
        // The same user without the "PRIMARY/" prefix or "@carbon.super" suffix must give a page
        // equal to the first one.
        JSONObject noTenant = pageData("GB-ALICE-1");
        assertTrue(retrieve("ACME_PRODUCTION", "PRIMARY/alice", "accounts", WITH_INTENT, noTenant));
        assertEquals(page, noTenant);
    }

    /**
     * GB-NOT-HELD is not among alice's returned accounts, so the key must be removed entirely, yet
     * execute still reports success.
     */
    @Test
    void paymentsKeepADebtorAccountOnlyWhenTheBackendConfirmsIt() {
        JSONObject page = pageData("GB-NOT-HELD");
        assertTrue(retrieve("ACME_PRODUCTION", "alice", "payments", WITH_INTENT, page));
        assertEquals(Arrays.asList("GB-ALICE-1", "GB-SHARED-1"), accountIds(page));
        assertFalse(page.containsKey("debtor_account"));
    }

    /**
     * A sandbox application with a request object that is not even a JWT must succeed and leave
     * the page equal to a freshly built one.
     */
    @Test
    void otherAppsPassUnchanged() {
        JSONObject page = pageData("GB-NOT-HELD");
        assertTrue(retrieve("ACME_SANDBOX", "alice", "accounts", "not a jwt", page));
        assertEquals(pageData("GB-NOT-HELD"), page);
    }

    /**
     * Four cases must each return false: an empty user name, a request object whose signature part
     * is empty, a payload with no intent claim, and user zed, whom the test name ties to having no
     * accounts.
     */
    @Test
    void retrievalFailsWithoutAUserASignedRequestObjectAnIntentOrAccounts() {
        String noIntent = requestObject("{\"claims\":{\"userinfo\":{}}}");
        assertFalse(retrieve("ACME_PRODUCTION", "PRIMARY/@carbon.super", "accounts", WITH_INTENT, pageData(null)));
        // The substring keeps everything up to and including the last dot, giving
        // "header.payload." with an empty signature.
        assertFalse(retrieve("ACME_PRODUCTION", "alice", "accounts", WITH_INTENT.substring(0,
                WITH_INTENT.lastIndexOf('.') + 1), pageData(null)));
        assertFalse(retrieve("ACME_PRODUCTION", "alice", "accounts", noIntent, pageData(null)));
        assertFalse(retrieve("ACME_PRODUCTION", "zed", "accounts", WITH_INTENT, pageData(null)));
    }

    /**
     * For a production application the expected result is the literal "PRODUCTION". For a sandbox
     * application it is a JSON body whose Data.Account array holds 4 entries.
     */
    @Test
    void sharableAccountsComeFromTheSandboxEndpointForSandboxApps() {
        assertEquals("PRODUCTION", DebitorAccountRetrieverImpl.getSharableAccounts("alice", "ACME_PRODUCTION"));
        String sandbox = DebitorAccountRetrieverImpl.getSharableAccounts("alice", "ACME_SANDBOX");
        assertEquals(4, new org.json.JSONObject(sandbox).getJSONObject("Data").getJSONArray("Account").length());
    }
}
