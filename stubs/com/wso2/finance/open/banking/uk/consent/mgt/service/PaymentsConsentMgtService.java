package com.wso2.finance.open.banking.uk.consent.mgt.service;

import com.wso2.finance.open.banking.common.exception.ConsentMgtException;
import com.wso2.finance.open.banking.uk.consent.mgt.model.AdvancedPaymentConsent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's UK payment consent service: keeps each consent it is given in memory.
 */
public class PaymentsConsentMgtService {

    public final List<AdvancedPaymentConsent> added = new ArrayList<>();

    public void addUserConsent(AdvancedPaymentConsent consent) throws ConsentMgtException {
        added.add(consent);
    }
}
