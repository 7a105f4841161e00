package com.wso2.finance.open.banking.consent.authorize.steps.impl.util;

/**
 * Stand-in for the host's consent types: the ones this extension handles.
 */
public enum TransactionTypeEnum {
    ACCOUNTS, PAYMENTS, FUNDSCONFIRMATIONS
}
