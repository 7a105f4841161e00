/*
 * A consent retrieval step that changes the consent JSON only for applications whose name ends in
 * "_PRODUCTION". For those, it replaces the "accounts" entry with the backend's account list for
 * the signed-in user. It keeps "debtor_account" only when that value matches one of the returned
 * account ids. Other applications pass through unchanged with true. The passed JSONObject is
 * changed in place, and false means no user id or no backend data.
 */
package com.dorbevel.open.banking.accounts;

import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentData;
import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentRetrievalStep;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebitorAccountsRetriever implements ConsentRetrievalStep {


    private static Logger log = LoggerFactory.getLogger(ConsentRetrievalStep.class);
    private static final String JSON_ACCOUNT_ACCOUNT_ID = "account_id";
    private static final String JSON_ACCOUNT_AUTH_METHOD = "authorizationMethod";
    private static final String JSON_ACCOUNT_DISPLAY_NAME = "display_name";
    private static final String ACCOUNTS = "accounts";

    @Override
    public boolean execute(ConsentData consentData, JSONObject jsonObject) {

        log.debug("JSON OBJECT : " + jsonObject.toString());

        if (!consentData.getApplication().endsWith("_PRODUCTION")) {
            return true;
        }
        // obtain account list as returned from backend
        // get customer id of this user
        String incomingUserId = consentData.getUserId();
        String userId;
        if (incomingUserId.contains("/")) {
            // For "DOMAIN/user1@tenant" this takes "user1", the text between the first '/' and the
            // next '@', or the end when no '@' follows.
            int end = incomingUserId.indexOf('@', incomingUserId.indexOf('/') + 1);
            userId = incomingUserId.substring(incomingUserId.indexOf('/') + 1, end < 0 ? incomingUserId.length() : end);

        } else {
            // With no '/', the id is used as is, so "user1@tenant" keeps its "@tenant" suffix.
            userId = incomingUserId;
        }

        // Empty results come from input such as "DOMAIN/" or "DOMAIN/@tenant".
        if (StringUtils.isEmpty(userId)) {
            log.error("No user Id found");
            return false;
        }

        // Every failure inside getOLBAccounts returns null, which the isEmpty check below treats
        // the same as an empty string.
        String olbAccountList =
                DebitorAccountRetrieverImpl.getOLBAccounts(userId, consentData.getRequestObject(),
                        consentData.getType());

        log.debug("OLB Accounts from backend :" + olbAccountList);

        if (StringUtils.isEmpty(olbAccountList)) {
            log.error("Empty Account list received from backend");
            return false;
        }

        // convert that accounts to a json
        JSONParser parser = new JSONParser();
        JSONObject olbAccountResponseJSON = null;

        try {
            olbAccountResponseJSON = (JSONObject) parser.parse(olbAccountList);
        } catch (ParseException e) {
            log.error("Error when converting OLB accounts to JSON");
        }

        // The backend JSON must hold a top-level "Data" array of objects.
        JSONArray olbAccountDetails = (JSONArray) olbAccountResponseJSON.get("Data");

        //Override available accounts with backend confirmed accounts
        jsonObject.remove(ACCOUNTS);

        String debtorAccount = null;
        boolean isValidDebtorAccount = false;
        // An absent key leaves debtorAccount null, which matches no id, so the later removal has
        // nothing to remove.
        if (jsonObject.containsKey("debtor_account")) {
            debtorAccount = jsonObject.get("debtor_account").toString();
        }

        // Every entry must have "account_id". For example, debtor "123" with ids "123" and "456"
        // is kept, while "999" is removed.
        for (int i = 0; i < olbAccountDetails.size(); i++) {
            JSONObject jsonEntry = (JSONObject) olbAccountDetails.get(i);
            if (jsonEntry.get(JSON_ACCOUNT_ACCOUNT_ID).toString().equals(debtorAccount)) {
                isValidDebtorAccount = true;
            }
        }

        jsonObject.put(ACCOUNTS, olbAccountDetails);
        if (!isValidDebtorAccount) {
            jsonObject.remove("debtor_account");
        }

        return true;
    }

}
