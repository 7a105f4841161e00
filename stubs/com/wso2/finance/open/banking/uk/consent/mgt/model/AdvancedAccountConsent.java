/*
 * Write-only holder: each field has a setter and no getter.
 */
package com.wso2.finance.open.banking.uk.consent.mgt.model;

import java.util.List;

/**
 * Stand-in for the host's UK account consent: only the members this extension calls.
 */
public class AdvancedAccountConsent {

    private String accountConsentID;
    private String approval;
    private String collectionMethod;
    private List<String> accountIds;
    private String userId;

    public void setAccountConsentID(String accountConsentID) {
        this.accountConsentID = accountConsentID;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public void setCollectionMethod(String collectionMethod) {
        this.collectionMethod = collectionMethod;
    }

    public void setAccountIds(List<String> accountIds) {
        this.accountIds = accountIds;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
