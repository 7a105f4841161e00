/*
 * Asserts that DorbevelConfigurations.SANDBOX_SHARABLE_ACCOUNTS_RETRIEVE_ENDPOINT resolves, in the
 * test run, to a local sharable-accounts URL.
 */
package com.dorbevel.open.banking.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DorbevelConfigurationsTest {

    @Test
    void aKeyInTheAdapterConfigFileReplacesTheDefault() {
        assertEquals("http://localhost:18080/bankaccounts/sharable-accounts",
                DorbevelConfigurations.SANDBOX_SHARABLE_ACCOUNTS_RETRIEVE_ENDPOINT.getValue());
    }
}
