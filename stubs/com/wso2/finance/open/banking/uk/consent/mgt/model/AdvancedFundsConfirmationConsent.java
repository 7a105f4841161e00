/*
 * Write-only holder: fields are set but never read back.
 */
package com.wso2.finance.open.banking.uk.consent.mgt.model;

/**
 * Stand-in for the host's UK funds confirmation consent: only the members this extension calls.
 */
public class AdvancedFundsConfirmationConsent {

    private String accountId;
    private String consentId;
    private String approval;
    private String collectionMethod;
    private String userId;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public void setCollectionMethod(String collectionMethod) {
        this.collectionMethod = collectionMethod;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
