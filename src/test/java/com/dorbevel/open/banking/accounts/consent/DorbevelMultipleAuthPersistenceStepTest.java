/*
 * Runs DorbevelMultipleAuthPersistenceStep and then DorbevelUserConsentPersistenceStep on one
 * metadata map for a UK payment consent. It then inspects the multiple authorisation sessions and
 * the payment consents that the host's services recorded. A new HostStandIn is made before each
 * test and closed after it, so sessions and added consents start empty in every test. An account
 * with several authorisers plus a multiAuthType is expected to open a session and set
 * shouldAddUserConsent to false, so no payment consent is added. A later authoriser's decision
 * changes that same session.
 */
package com.dorbevel.open.banking.accounts.consent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.wso2.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;

import java.util.HashMap;
import java.util.Map;

import host.HostStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DorbevelMultipleAuthPersistenceStepTest {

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
     * Runs both persist steps, as the host does, on a UK payment consent with no debtor account.
     */
    private static Map<String, Object> persist(String userId, String approval, String accountId,
                                               String multiAuthType) {
        // Setting multiAuthType to null is how the second test covers a consent with no multiple
        // authorisation type.
        Map<String, String> consentMetadata = new HashMap<>();
        consentMetadata.put("multiAuthType", multiAuthType);
        consentMetadata.put("multiAuthExpiry", "1798761600000");
        consentMetadata.put("clientId", "tpp");
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("account_id", accountId);
        ConsentPersistData data = new ConsentPersistData("pay-1", userId, "payments", "UK", approval, consentMetadata);
        // Stores, before each run, a payment request that names no debtor account; both steps must
        // return true for each call.
        HostStandIn.storePaymentRequest("pay-1", null);
        assertTrue(new DorbevelMultipleAuthPersistenceStep().execute(data, metadata));
        assertTrue(new DorbevelUserConsentPersistenceStep().execute(data, metadata));
        return metadata;
    }

    @Test
    void aMultipleAuthorisationAccountStartsASessionThatLaterAuthorisersJoin() {
        // Expects bob and carol listed first with no decision, and alice appended with APPROVED.
        assertEquals(false, persist("alice", "approve", "GB-SHARED-1", "Any").get("shouldAddUserConsent"));
        MultipleAuthorizationData session = host.multipleAuthorizationMgtService.sessions.get("pay-1");
        assertEquals("{bob=null, carol=null, alice=APPROVED}", session.users.toString());

        // Bob's deny must change the existing session object in place, so bob keeps his first
        // position, and neither run may add a payment consent.
        persist("bob", "deny", "GB-SHARED-1", "Any");
        assertSame(session, host.multipleAuthorizationMgtService.sessions.get("pay-1"));
        assertEquals("{bob=REJECTED, carol=null, alice=APPROVED}", session.users.toString());
        assertTrue(host.paymentsConsentMgtService.added.isEmpty());
    }

    /**
     * Neither the single-authoriser account GB-ALICE-1 nor a shared account without multiAuthType
     * may open a session; each run adds one payment consent, giving 2.
     */
    @Test
    void aSingleAuthorisationAccountOrNoMultiAuthTypeLeavesThePaymentToTheUserConsentStep() {
        assertFalse(persist("alice", "approve", "GB-ALICE-1", "Any").containsKey("shouldAddUserConsent"));
        persist("alice", "approve", "GB-SHARED-1", null);
        assertTrue(host.multipleAuthorizationMgtService.sessions.isEmpty());
        assertEquals(2, host.paymentsConsentMgtService.added.size());
    }
}
