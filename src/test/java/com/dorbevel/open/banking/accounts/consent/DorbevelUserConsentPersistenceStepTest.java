/*
 * Runs DorbevelUserConsentPersistenceStep alone for user alice on UK consents of type accounts,
 * payments and fundsconfirmations. The tests check, through describe, exactly what the accounts,
 * payments and funds confirmation services of a fresh HostStandIn received. The persist helper
 * builds the metadata map from alternating key and value arguments. The host is recreated and
 * closed around every test.
 */
package com.dorbevel.open.banking.accounts.consent;

import static host.HostStandIn.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.HostStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DorbevelUserConsentPersistenceStepTest {

    private HostStandIn host;

    @BeforeEach
    void startHost() throws Exception {
        host = new HostStandIn();
    }

    @AfterEach
    void stopHost() throws Exception {
        host.close();
    }

    /**
     * Reads metadataEntries in pairs, key then value; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. The persist
     * data's own metadata map is always empty here.
     */
    private static boolean persist(String consentId, String type, String approval, Object... metadataEntries) {
        Map<String, Object> metadata = new HashMap<>();
        for (int i = 0; i < metadataEntries.length; i += 2) {
            metadata.put((String) metadataEntries[i], metadataEntries[i + 1]);
        }
        return new DorbevelUserConsentPersistenceStep().execute(
                new ConsentPersistData(consentId, "alice", type, "UK", approval, new HashMap<>()), metadata);
    }

    /**
     * Stores a payment request naming debtorAccount, or none when null, approves the consent with account
     * A1, and returns what the payment consent service then holds last.
     */
    private String persistPayment(String consentId, String debtorAccount, String version) throws Exception {
        // The request must be stored first; the "p-none" case shows that persisting a payment with
        // no stored request returns false.
        HostStandIn.storePaymentRequest(consentId, debtorAccount);
        assertTrue(persist(consentId, "payments", "approve", "account_id", "A1", "version", version));
        // Reads the most recently added payment consent, so each call sees only its own result.
        List<?> added = host.paymentsConsentMgtService.added;
        return describe(added.get(added.size() - 1));
    }

    /**
     * The accountSet lists are copied into ArrayList because Arrays.asList alone is fixed-size. A
     * first-time approval of [default, A1, default] is expected to be added as Authorised with
     * accountIds [A1, default]. A reauthorisation deny must go to updated as Rejected.
     */
    @Test
    void accountsAreAddedOrUpdatedOnReauthorisation() throws Exception {
        assertTrue(persist("a-1", "accounts", "approve", "isReauthorization", false,
                "accountSet", new ArrayList<>(Arrays.asList("default", "A1", "default"))));
        assertTrue(persist("a-1", "accounts", "deny", "isReauthorization", true,
                "accountSet", new ArrayList<>(Arrays.asList("A1"))));
        assertEquals("AccountsConsentMgtService{added=[AdvancedAccountConsent{accountConsentID=a-1, approval=Authorised,"
                + " collectionMethod=test, accountIds=[A1, default], userId=alice}], updated=[AdvancedAccountConsent{"
                + "accountConsentID=a-1, approval=Rejected, collectionMethod=test, accountIds=[A1], userId=alice}]}",
                describe(host.accountsConsentMgtService));
    }

    /**
     * With no debtor account and no version, p-1 is expected as AcceptedCustomerProfile with a
     * debtor account built from A1 under SortCodeAccountNumber. With version UK300, p-2 gives
     * Authorised. A matching debtor A1 (p-3) keeps AcceptedCustomerProfile, while B2 (p-4) gives
     * Rejected but still succeeds. p-none fails and adds nothing, hence 4.
     */
    @Test
    void paymentsAreCheckedAgainstTheStoredRequestsDebtorAccount() throws Exception {
        assertEquals("AdvancedPaymentConsent{paymentId=p-1, approval=AcceptedCustomerProfile, collectionMethod=test,"
                + " userId=alice, debtorAccount=DebtorAccount{schemeName=SortCodeAccountNumber, identification=A1,"
                + " name=, secondaryIdentification=}}", persistPayment("p-1", null, null));
        assertTrue(persistPayment("p-2", null, "UK300").contains("approval=Authorised,"));
        assertTrue(persistPayment("p-3", "A1", null).contains("approval=AcceptedCustomerProfile,"));
        assertTrue(persistPayment("p-4", "B2", null).contains("approval=Rejected,"));
        assertFalse(persist("p-none", "payments", "approve", "account_id", "A1"));
        assertEquals(4, host.paymentsConsentMgtService.added.size());
    }

    /**
     * A first-time approval is expected to produce a full update as Authorised; a reauthorisation
     * deny only updates the status, to Rejected.
     */
    @Test
    void fundsConfirmationsAreFullyUpdatedOrStatusUpdatedOnReauthorisation() throws Exception {
        assertTrue(persist("f-1", "fundsconfirmations", "approve", "isReauthorization", false, "account_id", "A1"));
        assertTrue(persist("f-1", "fundsconfirmations", "deny", "isReauthorization", true, "account_id", "A1"));
        assertEquals("FundsConfirmationConsentMgtService{updated=[AdvancedFundsConfirmationConsent{accountId=A1,"
                + " consentId=f-1, approval=Authorised, collectionMethod=test, userId=alice}], statusUpdated=["
                + "AdvancedFundsConfirmationConsent{accountId=A1, consentId=f-1, approval=Rejected,"
                + " collectionMethod=test, userId=alice}]}", describe(host.fundsConfirmationConsentMgtService));
    }
}
