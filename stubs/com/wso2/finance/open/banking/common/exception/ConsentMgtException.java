package com.wso2.finance.open.banking.common.exception;

/**
 * Stand-in for the host's exception of the same name: only what this extension uses.
 */
public class ConsentMgtException extends Exception {
}
