package com.wso2.finance.open.banking.uk.consent.mgt.model;

/**
 * Stand-in for the host's stored UK payment request: only the debtor account that the payment named,
 * or null when it named none.
 */
public class PaymentSetUpResponse {

    private final Data data;

    public PaymentSetUpResponse(DebtorAccount debtorAccount) {
        this.data = new Data(new Initiation(debtorAccount));
    }

    public Data getData() {
        return data;
    }

    /**
     * The request's data.
     */
    public static class Data {

        private final Initiation initiation;

        Data(Initiation initiation) {
            this.initiation = initiation;
        }

        public Initiation getInitiation() {
            return initiation;
        }
    }

    /**
     * The payment's initiation.
     */
    public static class Initiation {

        private final DebtorAccount debtorAccount;

        Initiation(DebtorAccount debtorAccount) {
            this.debtorAccount = debtorAccount;
        }

        public DebtorAccount getDebtorAccount() {
            return debtorAccount;
        }
    }
}
