/*
 * Immutable holder of four consent values, set once by the constructor.
 */
package com.wso2.finance.open.banking.consent.authorize.steps.model;

/**
 * Stand-in for the host's consent data: only the members this extension calls.
 */
public class ConsentData {

    private final String application;
    private final String userId;
    private final String type;
    private final String requestObject;

    public ConsentData(String application, String userId, String type, String requestObject) {
        this.application = application;
        this.userId = userId;
        this.type = type;
        this.requestObject = requestObject;
    }

    public String getApplication() {
        return application;
    }

    public String getUserId() {
        return userId;
    }

    public String getType() {
        return type;
    }

    public String getRequestObject() {
        return requestObject;
    }
}
