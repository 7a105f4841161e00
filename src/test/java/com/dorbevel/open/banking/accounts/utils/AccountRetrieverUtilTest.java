/*
 * Feeds populateAccountsJSON backend-shaped JSON and checks the consent-page entries it returns
 * under "Data". The backend JSON holds Data.Account entries with ExternalAccountNumber,
 * AccessLevel and MultiAuth. The backend and account helpers build that input. JSONObject.similar
 * and JSONArray.similar compare structure and values regardless of key order.
 */
package com.dorbevel.open.banking.accounts.utils;

import static com.dorbevel.open.banking.accounts.utils.AccountRetrieverUtil.ACCESS_LEVEL_INPUT_ONLY;
import static com.dorbevel.open.banking.accounts.utils.AccountRetrieverUtil.populateAccountsJSON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AccountRetrieverUtilTest {

    /**
     * Used only as the access level that is not ACCESS_LEVEL_INPUT_ONLY.
     */
    private static final String FULL = "ACCESS-LEVEL-FULL";

    private static JSONObject backend(Object... accounts) {
        return new JSONObject().put("Data", new JSONObject().put("Account", new JSONArray(accounts)));
    }

    /**
     * With no authorisers, MultiAuth is JSONObject.NULL; otherwise MultiAuth.Entry lists one
     * LOGIN_NAME object per authoriser, in the given order.
     */
    private static JSONObject account(String number, String accessLevel, String... authorisers) {
        JSONObject account = new JSONObject().put("ExternalAccountNumber", number).put("AccessLevel", accessLevel);
        if (authorisers.length == 0) {
            return account.put("MultiAuth", JSONObject.NULL);
        }
        JSONArray entries = new JSONArray();
        for (String authoriser : authorisers) {
            entries.put(new JSONObject().put("LOGIN_NAME", authoriser));
        }
        return account.put("MultiAuth", new JSONObject().put("Entry", entries));
    }

    /**
     * The single-authoriser input-only account A2 must be dropped. A1 must be kept with its number
     * as both account_id and display_name.
     */
    @Test
    void inputOnlySingleAccountsAreLeftOut() {
        JSONArray data = populateAccountsJSON(backend(account("A1", FULL), account("A2", ACCESS_LEVEL_INPUT_ONLY)),
                "alice").getJSONArray("Data");
        assertEquals(1, data.length());
        assertTrue(new JSONObject("{\"account_id\":\"A1\",\"display_name\":\"A1\",\"authorizationMethod\":\"single\"}")
                .similar(data.getJSONObject(0)));
    }

    @Test
    void onlyInputOnlyMultipleAccountsGetTheCallingUserAppended() {
        JSONArray data = populateAccountsJSON(backend(account("M1", ACCESS_LEVEL_INPUT_ONLY, "bob"),
                account("M2", FULL, "bob")), "PRIMARY/alice@tenant").getJSONArray("Data");
        assertEquals("multiple", data.getJSONObject(0).getString("authorizationMethod"));
        assertTrue(new JSONArray("[{\"user_id\":\"bob\",\"customer_id\":\"bob\"},"
                + "{\"user_id\":\"alice@tenant\",\"customer_id\":\"alice\"}]")
                .similar(data.getJSONObject(0).getJSONArray("authorizationUsers")));
        assertTrue(new JSONArray("[{\"user_id\":\"bob\",\"customer_id\":\"bob\"}]")
                .similar(data.getJSONObject(1).getJSONArray("authorizationUsers")));
        // Without a tenant suffix, user_id and customer_id for the caller are both "alice".
        assertTrue(new JSONObject("{\"user_id\":\"alice\",\"customer_id\":\"alice\"}").similar(populateAccountsJSON(
                backend(account("M1", ACCESS_LEVEL_INPUT_ONLY, "bob")), "PRIMARY/alice").getJSONArray("Data")
                .getJSONObject(0).getJSONArray("authorizationUsers").getJSONObject(1)));
    }

    /**
     * Both an empty account list and a list containing a non-object entry must give null, even
     * when a valid account such as A1 comes first.
     */
    @Test
    void anEmptyListOrANonObjectEntryGivesNull() {
        assertNull(populateAccountsJSON(backend(), "alice"));
        assertNull(populateAccountsJSON(backend(account("A1", FULL), "not an account"), "alice"));
    }
}
