package com.wso2.finance.open.banking.multiple.authorization.mgmt.util;

/**
 * Stand-in for the host's authoriser statuses: the ones this extension records.
 */
public enum MultipleAuthorizationUserStatusEnum {
    APPROVED, REJECTED
}
