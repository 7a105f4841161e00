/*
 * Maps each configuration key to a default value. The static block loads the properties from
 * FileUtils.readConfiguration once, when the class is initialized. Each constant then takes its
 * property when set and keeps its default otherwise.
 */
package com.dorbevel.open.banking.accounts;

import com.dorbevel.open.banking.accounts.utils.FileUtils;

import java.util.Properties;

/**
 * This enum class defines the different configurations which may be configured in the dorbevel adapter config file.
 */
public enum DorbevelConfigurations {

    SANDBOX_PAYABLE_ACCOUNTS_RETRIEVE_ENDPOINT("sandbox.payable.accounts.retrieve.endpoint",
            "https://apigw01.bank.example:9443/open-banking/services/" +
                    "bankaccounts/bankaccountservice/payable-accounts"),

    SANDBOX_SHARABLE_ACCOUNTS_RETRIEVE_ENDPOINT("sandbox.sharable.accounts.retrieve.endpoint",
            "https://apigw01.bank.example:9443/open-banking/services/" +
                    "bankaccounts/bankaccountservice/sharable-accounts"),

    /**
     * Unless configured, getOLBAccounts builds its URL from this empty string, for example
     * "/accounts/u1".
     */
    PRODUCTION_SHARABLE_ACCOUNTS_RETRIEVE_ENDPOINT("production.sharable.accounts.retrieve.endpoint", "");

    private final String property;

    /**
     * Not final, because the static block and setValue replace it for every user of the constant.
     */
    private String value;

    static {
        // Enum constants are built before the static block runs, so getValue here returns the
        // constructor default used as the fallback.
        Properties properties = FileUtils.readConfiguration();
        for (DorbevelConfigurations configEntry : DorbevelConfigurations.values()) {
            configEntry.setValue(properties.getProperty(configEntry.getProperty(), configEntry.getValue()));
        }
    }
    public String getProperty() {
        return property;
    }

    DorbevelConfigurations(String property, String value) {
        this.property = property;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
