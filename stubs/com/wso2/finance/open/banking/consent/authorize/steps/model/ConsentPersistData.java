/*
 * Immutable holder of consent values and a metadata map; getMetadata returns the map passed in,
 * not a copy.
 */
package com.wso2.finance.open.banking.consent.authorize.steps.model;

import java.util.Map;

/**
 * Stand-in for the host's consent persist data: only the members this extension calls.
 */
public class ConsentPersistData {

    private final String consentId;
    private final String userId;
    private final String type;
    private final String region;
    private final String approval;
    private final Map<String, String> metadata;

    public ConsentPersistData(String consentId, String userId, String type, String region, String approval,
                              Map<String, String> metadata) {
        this.consentId = consentId;
        this.userId = userId;
        this.type = type;
        this.region = region;
        this.approval = approval;
        this.metadata = metadata;
    }

    public String getConsentId() {
        return consentId;
    }

    public String getUserId() {
        return userId;
    }

    public String getType() {
        return type;
    }

    public String getRegion() {
        return region;
    }

    public String getApproval() {
        return approval;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
