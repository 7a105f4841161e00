package com.wso2.finance.open.banking.uk.consent.mgt.service;

import com.wso2.finance.open.banking.common.exception.ConsentMgtException;
import com.wso2.finance.open.banking.uk.consent.mgt.model.AdvancedFundsConfirmationConsent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's UK funds confirmation consent service: keeps each consent it is given in
 * memory, by the call that gave it.
 */
public class FundsConfirmationConsentMgtService {

    public final List<AdvancedFundsConfirmationConsent> updated = new ArrayList<>();
    public final List<AdvancedFundsConfirmationConsent> statusUpdated = new ArrayList<>();

    public void updateFundsConfirmationConsent(AdvancedFundsConfirmationConsent consent)
            throws ConsentMgtException {
        updated.add(consent);
    }

    public void updateFundsConfirmationConsentStatus(AdvancedFundsConfirmationConsent consent)
            throws ConsentMgtException {
        statusUpdated.add(consent);
    }
}
