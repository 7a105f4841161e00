package com.wso2.finance.open.banking.uk.consent.mgt.util;

import com.wso2.finance.open.banking.common.exception.ConsentMgtException;
import com.wso2.finance.open.banking.uk.consent.mgt.model.PaymentSetUpResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's UK util: only the payment consent store, which keeps in memory each payment
 * request by its consent id.
 */
public class OpenBankingUtil {

    private static final PaymentsConsentDAO PAYMENTS_CONSENT_DAO = new PaymentsConsentDAO();

    public static PaymentsConsentDAO getPaymentsConsentDAOimpl() {
        return PAYMENTS_CONSENT_DAO;
    }

    /**
     * The payment requests that third parties set up, by consent id.
     */
    public static class PaymentsConsentDAO {

        public final Map<String, PaymentSetUpResponse> requests = new HashMap<>();

        public PaymentSetUpResponse getConsentRequestById(String consentId) throws ConsentMgtException {
            return requests.get(consentId);
        }
    }
}
