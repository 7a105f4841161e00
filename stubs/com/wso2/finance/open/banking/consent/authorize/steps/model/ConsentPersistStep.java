package com.wso2.finance.open.banking.consent.authorize.steps.model;

import java.util.Map;

/**
 * Stand-in for the host's interface: a step that the host runs, in order on one metadata map, when
 * the user submits the consent page.
 */
public interface ConsentPersistStep {

    boolean execute(ConsentPersistData consentPersistData, Map<String, Object> metadata);
}
