/*
 * For UK payment consents whose consent metadata names a multiple-authorization type of "Any",
 * this step records the current user's approve or reject vote in a multiple-authorization session
 * for the consent. It first looks up an existing session. If there is none, it reads the user's
 * payable accounts from a configured endpoint and finds the account chosen in the request
 * metadata. If that account uses "multiple" authorization, it builds and registers a session
 * listing the account's authorizing users. Whenever a session exists or was created, it sets
 * shouldAddUserConsent to false in the shared metadata map and stores the user's status. It
 * returns false only on a session lookup error or a service failure.
 */
package com.dorbevel.open.banking.accounts.consent;

import com.dorbevel.open.banking.accounts.DorbevelConfigurations;
import com.dorbevel.open.banking.accounts.utils.AccountRetrieverUtil;
import com.wso2.finance.open.banking.common.exception.OpenBankingException;
import com.wso2.finance.open.banking.consent.authorize.steps.impl.util.DataRetreivalUtil;
import com.wso2.finance.open.banking.consent.authorize.steps.impl.util.MultipleAuthorizationUtil;
import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentPersistStep;
import com.wso2.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;
import com.wso2.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtService;
import com.wso2.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.wso2.carbon.context.PrivilegedCarbonContext;

/**
 * Persist step to check whether is the is necessary to initiate an multiple authorization instance
 * and proceed with further operations.
 */
public class DorbevelMultipleAuthPersistenceStep implements ConsentPersistStep {

    private static final Log log = LogFactory.getLog(DorbevelMultipleAuthPersistenceStep.class);
    private static final String PAYMENTS = "payments";
    /**
     * Compared case-sensitively below, so only the exact value "approve" counts as approval.
     */
    private static final String APPROVE = "approve";

    @Override
    public boolean execute(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        // If the consent is not a UK payment or has no multiAuthType entry, the step does nothing
        // and returns true, leaving the normal consent write to later steps.
        if (consentPersistData.getRegion().equalsIgnoreCase("UK") &&
                consentPersistData.getType().equalsIgnoreCase(PAYMENTS) &&
                consentPersistData.getMetadata().get("multiAuthType") != null) {

            Map<String, String> consentMetadata = consentPersistData.getMetadata();
            String consentId = consentPersistData.getConsentId();
            String userId = consentPersistData.getUserId();
            // The chosen account comes from the request metadata map, while the other values below
            // come from the consent's own metadata.
            String paymentAccount = (String) metadata.get("account_id");
            String multipleAuthorizationType = consentMetadata.get("multiAuthType");
            // Read as epoch milliseconds, but only parsed when a new session has to be built.
            String sessionExpiry = consentMetadata.get("multiAuthExpiry");
            String clientId = consentMetadata.get("clientId");
            String approval = consentPersistData.getApproval();

            // Any type other than exactly "Any" falls through to the final return true with no
            // session work.
            if(multipleAuthorizationType != null && multipleAuthorizationType.equals("Any")) {
            	
            	Map<String, Object> dataMap = MultipleAuthorizationUtil.getMultipleAuthorizationSession(consentId, userId);
                
                // The lookup reports success by putting the string "false" under "Error". Any
                // other value, including a missing key, is logged and fails the step.
                if(!"false".equals(dataMap.get("Error"))) {
                	log.error(dataMap.get("Error"));
               		return false;
                }
                // A null here means no session exists yet for this consent and user.
                MultipleAuthorizationData multiAuthSession = (MultipleAuthorizationData) dataMap.get("MultiAuthData");
            	// The one service instance is used both to register a new session and to record
            	// the vote.
            	MultipleAuthorizationMgtService mgtService = (MultipleAuthorizationMgtService) PrivilegedCarbonContext
                        .getThreadLocalCarbonContext().getOSGiService(MultipleAuthorizationMgtService.class,
                                null);
            	
            	if (multiAuthSession == null) {
                    Map<String, String> parameters = new HashMap<>();
                    String accountsURL = DorbevelConfigurations.SANDBOX_PAYABLE_ACCOUNTS_RETRIEVE_ENDPOINT.getValue();
                    parameters.put("userID", userId);
                    parameters.put("consentID", consentId);                  
                    String payableAccounts = DataRetreivalUtil.getAccountsFromEndpoint(accountsURL, parameters, new HashMap<>());                 
                    log.info("Payable Accounts : " + payableAccounts);
                    JSONObject jsonObject = new JSONObject(payableAccounts);
                    // The reformatted response holds the account entries under "Data", each
                    // carrying an account_id.
                    JSONObject responseObject = AccountRetrieverUtil.populateAccountsJSON(jsonObject, userId);
                    log.info("Payable Accounts Formatted : " + responseObject);
                    JSONArray accountArray = responseObject.getJSONArray("Data");
                    JSONObject selectedAccount = null;                    
                    // If several entries match, the last one wins. If none match, selectedAccount
                    // stays null, no session is created, and the vote update below is skipped.
                    for(int i=0;i<accountArray.length();i++) {
                    	String accountId = accountArray.getJSONObject(i).getString("account_id");
                    	if(accountId.equals(paymentAccount)) {
                    		selectedAccount = accountArray.getJSONObject(i);
                    	}
                    }
                    
                    // Accounts that do not use "multiple" authorization need no session, so
                    // multiAuthSession stays null and the normal consent write goes ahead.
                    if(selectedAccount != null && "multiple".equals(selectedAccount.getString("authorizationMethod"))) {
                    	JSONArray userArray = selectedAccount.getJSONArray("authorizationUsers");              
                    	Date expiryDate = new Date(Long.parseLong(sessionExpiry));
                    	MultipleAuthorizationData.Builder builder = new MultipleAuthorizationData.Builder(expiryDate, clientId,
                    			consentId, paymentAccount);
                    	
                    	// The session's authorizers are exactly the user_id values listed on the
                    	// account. The current user is not added separately.
                    	for(int i=0;i<userArray.length();i++) {
                    		JSONObject user = userArray.getJSONObject(i);
                    		builder.addUser(user.getString("user_id"));
                    	}
                    	
                    	multiAuthSession = builder.build();

                    	try {
                           mgtService.initiateMultipleAuthorization(multiAuthSession);

                       } catch (OpenBankingException e) {
                          
                    	   // A failed registration aborts before any vote is recorded or the skip
                    	   // flag is set.
                    	   log.error("Error while initiating Multiple Authorization");
                    	   return false;
                       }
                     }
            	}
            	
            	// Any approval other than exactly "approve", including null, is stored as a
            	// rejection.
            	MultipleAuthorizationUserStatusEnum statusEnum;
            	if(APPROVE.equals(approval)) {
            		statusEnum = MultipleAuthorizationUserStatusEnum.APPROVED;
            	}
            	else {
            		statusEnum = MultipleAuthorizationUserStatusEnum.REJECTED;
            	}
            	
            	// Setting the flag to false makes DorbevelUserConsentPersistenceStep skip its own
            	// write. This only works if this step runs first on the same metadata map.
            	if(multiAuthSession != null) {
            		metadata.put("shouldAddUserConsent", false);
            		try {
                        /* Update the user authorization's status. */
                        mgtService.addUserAuthorizationByConsentId(consentId, userId, statusEnum);
                    } catch (OpenBankingException e) {
                        log.error("Error updating Multiple Authorization status ",e);
                        return false;
                    }
            	}
            		
            }
        }

        // Reached when the step does not apply, when no session applies, or after the vote was
        // stored.
        return true;
    }
}
