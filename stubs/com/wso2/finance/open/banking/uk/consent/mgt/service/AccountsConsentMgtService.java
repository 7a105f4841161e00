package com.wso2.finance.open.banking.uk.consent.mgt.service;

import com.wso2.finance.open.banking.common.exception.ConsentMgtException;
import com.wso2.finance.open.banking.uk.consent.mgt.model.AdvancedAccountConsent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's UK account consent service: keeps each consent it is given in memory, by
 * the call that gave it.
 */
public class AccountsConsentMgtService {

    public final List<AdvancedAccountConsent> added = new ArrayList<>();
    public final List<AdvancedAccountConsent> updated = new ArrayList<>();

    public void addAccountConsent(AdvancedAccountConsent consent) throws ConsentMgtException {
        added.add(consent);
    }

    public void updateAccountConsent(AdvancedAccountConsent consent) throws ConsentMgtException {
        updated.add(consent);
    }
}
