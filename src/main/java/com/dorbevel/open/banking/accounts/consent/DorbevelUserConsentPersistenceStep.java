/*
 * Stores the user's consent decision by dispatching on consent type to the UK handler. If an
 * earlier step on the same metadata map set shouldAddUserConsent to false, it returns true without
 * writing.
 */
package com.dorbevel.open.banking.accounts.consent;

import com.wso2.finance.open.banking.consent.authorize.steps.impl.util.TransactionTypeEnum;
import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentPersistData;
import com.wso2.finance.open.banking.consent.authorize.steps.model.ConsentPersistStep;

import java.util.Locale;
import java.util.Map;

public class DorbevelUserConsentPersistenceStep implements  ConsentPersistStep{

    private DorbevelUKConsentPersistHandler consentPersistHandler = new DorbevelUKConsentPersistHandler();

    public boolean execute(ConsentPersistData consentPersistData, Map<String, Object> metadata) {
        Object addUserConsent = metadata.get("shouldAddUserConsent");

        // Only an explicit false skips the write. A missing flag or true proceeds.
        if (addUserConsent != null && !(boolean) addUserConsent) {
            return true;
        }

        String type = consentPersistData.getType();
        // The type is upper-cased with an English locale before lookup. A name outside the enum
        // makes valueOf throw, and enum values other than the three handled ones return false.
        switch (TransactionTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH))) {
            case ACCOUNTS:
                return consentPersistHandler.accountsPersist(consentPersistData, metadata);
            case PAYMENTS:
                return consentPersistHandler.paymentsPersist(consentPersistData, metadata);
            case FUNDSCONFIRMATIONS:
                return consentPersistHandler.fundsConfirmationPersist(consentPersistData, metadata);
            default:
                return false;
        }
    }

}
