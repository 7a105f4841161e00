/*
 * Writes a user's decision on a UK consent through the matching consent management service. There
 * is one public method each for payments, accounts and funds confirmation, and each fetches its
 * service from the thread-local Carbon context. Each maps the raw approval string to a stored
 * state: "approve" gives an authorised state and anything else gives "Rejected". The payments
 * method first loads the stored payment request and forces a rejection when the account the user
 * chose differs from a debtor account fixed in that request. It then delegates to the private
 * writer. The accounts and funds-confirmation methods pick between two service calls based on the
 * isReauthorization flag in metadata. Service failures are logged and reported as false.
 */
package com.dorbevel.open.banking.accounts.consent;

import com.wso2.finance.open.banking.common.exception.ConsentMgtException;
import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.wso2.finance.open.banking.uk.consent.mgt.model.AdvancedAccountConsent;
import com.wso2.finance.open.banking.uk.consent.mgt.model.AdvancedFundsConfirmationConsent;
import com.wso2.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;
import com.wso2.finance.open.banking.uk.consent.mgt.model.DebtorAccount;
import com.wso2.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;
import com.wso2.finance.open.banking.uk.consent.mgt.service.AccountsConsentMgtService;
import com.wso2.finance.open.banking.uk.consent.mgt.service.FundsConfirmationConsentMgtService;
import com.wso2.finance.open.banking.uk.consent.mgt.service.PaymentsConsentMgtService;
import com.wso2.finance.open.banking.uk.consent.mgt.util.OpenBankingUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wso2.carbon.context.PrivilegedCarbonContext;

public class DorbevelUKConsentPersistHandler {

    private static Logger log = LoggerFactory.getLogger(DorbevelUKConsentPersistHandler.class);

    /**
     * method to persist payment consents
     *
     * @param consentPersistData Consent Persist Data
     * @param metadata           metadata
     * @return if successful
     */
    public boolean paymentsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        // The account the user picked during authorization.
        String accountId = (String) metadata.get("account_id");
        String consentID = consentPersistData.getConsentId();

        try {
            // Loads the payment request stored at initiation. A null result means no request is
            // stored for this ID, and the method returns false without writing anything.
            PaymentSetUpResponse paymentSetUpResponse = OpenBankingUtil.getPaymentsConsentDAOimpl().
                    getConsentRequestById(consentID);
            log.debug(String.valueOf(paymentSetUpResponse));
            if (paymentSetUpResponse != null) {
                DebtorAccount consentDebtorAccount = paymentSetUpResponse.getData().getInitiation().getDebtorAccount();
                if (consentDebtorAccount != null) {
                    log.debug("message : " + consentDebtorAccount.toString());
                    log.debug("message : " + accountId);
                    // Compared case-sensitively with the identification fixed in the request. The
                    // picked account must be present, because it is dereferenced here.
                    if (!accountId.equals(consentDebtorAccount.getIdentification())) {
                        // Copies every field but replaces the approval with "Rejected". For
                        // example, if the request fixes account A and the user picked B, the
                        // writer sees "Rejected", which is not "approve", so it stores "Rejected"
                        // even if the user approved.
                        ConsentPersistData updatedConsentPersistData = new ConsentPersistData(consentPersistData
                                .getConsentId(),
                                consentPersistData.getUserId(), consentPersistData.getType(), consentPersistData
                                .getRegion(),
                                "Rejected", consentPersistData.getMetadata());
                        return persistPaymentConsent(updatedConsentPersistData, metadata);
                    }
                    return persistPaymentConsent(consentPersistData, metadata);
                }
                // A request without a debtor account accepts whichever account the user picked.
                return persistPaymentConsent(consentPersistData, metadata);
            }
            log.error("Unable to get the consent object for the give consent ID");
            return false;
        } catch (ConsentMgtException e) {
            log.error("Unable to retrieve consent for the given consent ID", e);
            return false;
        }
    }

    /**
     * method to persist payment consents
     *
     * @param consentPersistData Consent Persist Data
     * @param metadata           metadata
     * @return if successful
     */
    private boolean persistPaymentConsent(ConsentPersistData consentPersistData, Map<String, Object> metadata) {
        String consentID = consentPersistData.getConsentId();
        String userId = consentPersistData.getUserId();
        String approval = consentPersistData.getApproval();
        // Becomes the debtor identification on the stored consent, so the user's chosen account is
        // what gets recorded.
        String accountId = (String) metadata.get("account_id");

        // The final state comes from the block further down: "approve" with version "UK300" gives
        // "Authorised", "approve" with any other or no version gives "AcceptedCustomerProfile",
        // and anything else stays "Rejected".
        String approvalState = "Rejected";

        if ("approve".equals(approval)) {
            approvalState = "AcceptedCustomerProfile";
        }

        if ("approve".equals(approval)) {
            if ("UK300".equals(metadata.get("version"))) {
                approvalState = "Authorised";
            } else {
                approvalState = "AcceptedCustomerProfile";
            }
        }

        PaymentsConsentMgtService paymentsConsentMgtService = (PaymentsConsentMgtService) PrivilegedCarbonContext
                .getThreadLocalCarbonContext().getOSGiService(PaymentsConsentMgtService.class,
                        null);

        AdvancedPaymentConsent apc = new AdvancedPaymentConsent();
        apc.setPaymentId(consentID);
        apc.setApproval(approvalState);
        apc.setCollectionMethod("test");
        apc.setUserId(userId);

        // The debtor account is written with a fixed scheme, the chosen account as identification,
        // and empty name and secondary identification.
        DebtorAccount da = new DebtorAccount();
        da.setSchemeName("SortCodeAccountNumber");
        da.setIdentification(accountId);
        da.setName("");
        da.setSecondaryIdentification("");
        apc.setDebtorAccount(da);
        try {
            // True is returned only after the service accepts the consent. On failure only the
            // exception message is logged.
            paymentsConsentMgtService.addUserConsent(apc);
            return true;
        } catch (ConsentMgtException e) {
            log.error("Error while approving payment consent : " + e.getMessage());
            return false;
        }
    }


    /**
     * method to persist account consent
     *
     * @param consentPersistData Consent Persist Data
     * @param metadata           metadata
     * @return if successful
     */
    public boolean accountsPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {

        String consentID = consentPersistData.getConsentId();
        String userId = consentPersistData.getUserId();
        String approval = consentPersistData.getApproval();
        // Only the exact value "approve" authorises. Null or any other string is stored as
        // "Rejected".
        String approvalState = "Rejected";

        if ("approve".equals(approval)) {
            approvalState = "Authorised";
        }

        // The list is taken straight from the shared metadata map. Removing "default" changes that
        // list for later readers, and List.remove(Object) drops only the first occurrence.
        List<String> accounts = (List<String>) metadata.get("accountSet");
        accounts.remove("default");
        AdvancedAccountConsent aac = new AdvancedAccountConsent();

        aac.setAccountConsentID(consentID);
        aac.setApproval(approvalState);
        aac.setCollectionMethod("test");
        aac.setAccountIds(accounts);
        aac.setUserId(userId);

        AccountsConsentMgtService accountsConsentMgtService =
                (AccountsConsentMgtService) PrivilegedCarbonContext
                        .getThreadLocalCarbonContext().getOSGiService(AccountsConsentMgtService.class,
                                null);
        try {
            // The flag must be present as a Boolean, since unboxing a missing value throws
            // NullPointerException. True updates the existing account consent, and false adds a
            // new one.
            if((boolean) metadata.get("isReauthorization")) {
                accountsConsentMgtService.updateAccountConsent(aac);
            } else {
                accountsConsentMgtService.addAccountConsent(aac);
            }

            return true;
        } catch (ConsentMgtException e) {
            log.error("Error while approving account consent", e);
            return false;
        }
    }

    /**
     * method to persist funds confirmation consent
     *
     * @param consentPersistData Consent Persist Data
     * @param metadata           metadata
     * @return if successful
     */
    public boolean fundsConfirmationPersist(ConsentPersistData consentPersistData, Map<String, Object> metadata) {
        String consentID = consentPersistData.getConsentId();
        String userId = consentPersistData.getUserId();
        String approval = consentPersistData.getApproval();
        String approvalState = "Rejected";

        if ("approve".equals(approval)) {
            approvalState = "Authorised";
        }

        AdvancedFundsConfirmationConsent fundsConfirmationConsent = new AdvancedFundsConfirmationConsent();
        FundsConfirmationConsentMgtService fundsConfirmationConsentMgtService =
                (FundsConfirmationConsentMgtService) PrivilegedCarbonContext
                        .getThreadLocalCarbonContext().getOSGiService(FundsConfirmationConsentMgtService.class,
                                null);

        // The account comes from request metadata, not from the stored consent.
        fundsConfirmationConsent.setAccountId((String) metadata.get("account_id"));
        fundsConfirmationConsent.setConsentId(consentID);
        fundsConfirmationConsent.setApproval(approvalState);
        fundsConfirmationConsent.setCollectionMethod("test");
        fundsConfirmationConsent.setUserId(userId);

        try {
            // Same unboxing precondition as in accountsPersist. Reauthorization calls the status
            // update, and otherwise the full consent update is called.
            if((boolean) metadata.get("isReauthorization")) {
                fundsConfirmationConsentMgtService.updateFundsConfirmationConsentStatus(fundsConfirmationConsent);
            } else {
                fundsConfirmationConsentMgtService.updateFundsConfirmationConsent(fundsConfirmationConsent);
            }
            return true;
        } catch (ConsentMgtException e) {
            log.error("Error while approving account consent", e);
            return false;
        }
    }
}
