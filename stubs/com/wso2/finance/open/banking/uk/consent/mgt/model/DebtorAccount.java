/*
 * Only identification can be read back; the other three fields are set only.
 */
package com.wso2.finance.open.banking.uk.consent.mgt.model;

/**
 * Stand-in for the host's UK debtor account: only the members this extension calls.
 */
public class DebtorAccount {

    private String schemeName;
    private String identification;
    private String name;
    private String secondaryIdentification;

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSecondaryIdentification(String secondaryIdentification) {
        this.secondaryIdentification = secondaryIdentification;
    }
}
