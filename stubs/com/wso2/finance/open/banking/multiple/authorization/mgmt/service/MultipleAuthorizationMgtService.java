/*
 * Keeps sessions in a map by consent id, replacing earlier ones; recording a status for an unknown
 * consent throws.
 */
package com.wso2.finance.open.banking.multiple.authorization.mgmt.service;

import com.wso2.finance.open.banking.common.exception.OpenBankingException;
import com.wso2.finance.open.banking.multiple.authorization.mgmt.model.MultipleAuthorizationData;
import com.wso2.finance.open.banking.multiple.authorization.mgmt.util.MultipleAuthorizationUserStatusEnum;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's multiple authorisation service: keeps each consent's session in memory.
 */
public class MultipleAuthorizationMgtService {

    public final Map<String, MultipleAuthorizationData> sessions = new LinkedHashMap<>();

    public void initiateMultipleAuthorization(MultipleAuthorizationData data) throws OpenBankingException {
        sessions.put(data.getConsentId(), data);
    }

    public void addUserAuthorizationByConsentId(String consentId, String userId,
                                                MultipleAuthorizationUserStatusEnum status)
            throws OpenBankingException {
        MultipleAuthorizationData session = sessions.get(consentId);
        if (session == null) {
            throw new OpenBankingException("No multiple authorization session for consent " + consentId);
        }
        session.users.put(userId, status);
    }
}
