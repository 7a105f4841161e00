/*
 * Session built through Builder: addUser maps each authoriser to a null status in insertion order,
 * and the session shares the builder's map, so later addUser calls change it.
 */
package com.wso2.finance.open.banking.multiple.authorization.mgmt.model;

import com.wso2.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's multiple authorisation session: the consent, its account and client, its
 * expiry, and each authoriser's status (null until the authoriser decides).
 */
public class MultipleAuthorizationData {

    private final Date expiry;
    private final String clientId;
    private final String consentId;
    private final String accountId;
    public final Map<String, MultipleAuthorizationUserStatusEnum> users;

    private MultipleAuthorizationData(Builder builder) {
        this.expiry = builder.expiry;
        this.clientId = builder.clientId;
        this.consentId = builder.consentId;
        this.accountId = builder.accountId;
        this.users = builder.users;
    }

    public String getConsentId() {
        return consentId;
    }

    /**
     * Builds a session from its consent details and its authorisers.
     */
    public static class Builder {

        private final Date expiry;
        private final String clientId;
        private final String consentId;
        private final String accountId;
        private final Map<String, MultipleAuthorizationUserStatusEnum> users = new LinkedHashMap<>();

        public Builder(Date expiry, String clientId, String consentId, String accountId) {
            this.expiry = expiry;
            this.clientId = clientId;
            this.consentId = consentId;
            this.accountId = accountId;
        }

        public Builder addUser(String userId) {
            users.put(userId, null);
            return this;
        }

        public MultipleAuthorizationData build() {
            return new MultipleAuthorizationData(this);
        }
    }
}
