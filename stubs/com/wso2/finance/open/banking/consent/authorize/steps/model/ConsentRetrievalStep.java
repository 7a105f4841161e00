package com.wso2.finance.open.banking.consent.authorize.steps.model;

import org.json.simple.JSONObject;

/**
 * Stand-in for the host's interface: a step that the host runs before it shows the consent page.
 */
public interface ConsentRetrievalStep {

    boolean execute(ConsentData consentData, JSONObject jsonObject);
}
