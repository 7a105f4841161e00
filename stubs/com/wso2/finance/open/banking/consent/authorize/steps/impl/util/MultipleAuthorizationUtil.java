package com.wso2.finance.open.banking.consent.authorize.steps.impl.util;

import com.wso2.finance.open.banking.multiple.authorization.mgmt.service.MultipleAuthorizationMgtService;

import java.util.HashMap;
import java.util.Map;

import org.wso2.carbon.context.PrivilegedCarbonContext;

/**
 * Stand-in for the host's multiple authorisation util: looks the consent's session up in the
 * multiple authorisation service.
 */
public class MultipleAuthorizationUtil {

    /**
     * "Error" is "false" on success; "MultiAuthData" is the consent's session, or null when it has none.
     */
    public static Map<String, Object> getMultipleAuthorizationSession(String consentId, String userId) {
        MultipleAuthorizationMgtService mgtService = (MultipleAuthorizationMgtService) PrivilegedCarbonContext
                .getThreadLocalCarbonContext().getOSGiService(MultipleAuthorizationMgtService.class, null);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("Error", "false");
        dataMap.put("MultiAuthData", mgtService.sessions.get(consentId));
        return dataMap;
    }
}
