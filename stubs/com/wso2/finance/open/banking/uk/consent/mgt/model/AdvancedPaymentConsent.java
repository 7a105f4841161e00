/*
 * Write-only holder: each field, including the debtor account, has only a setter.
 */
package com.wso2.finance.open.banking.uk.consent.mgt.model;

/**
 * Stand-in for the host's UK payment consent: only the members this extension calls.
 */
public class AdvancedPaymentConsent {

    private String paymentId;
    private String approval;
    private String collectionMethod;
    private String userId;
    private DebtorAccount debtorAccount;

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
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

    public void setDebtorAccount(DebtorAccount debtorAccount) {
        this.debtorAccount = debtorAccount;
    }
}
