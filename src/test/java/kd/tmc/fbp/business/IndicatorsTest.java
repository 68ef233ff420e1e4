/*
 * Runs each bank-evaluation indicator on examples/indicators.json, with and without countries, as
 * the host calls it. The data holds two financial orgs (1: banks 10, 11, 12; 2: banks 20, 21), a
 * duplicate requested org, a requested country without rows (7), a bank of another country (12,
 * country 44), a currency without a rate (3) and rows that the filters must drop.
 */
package kd.tmc.fbp.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IndicatorsTest {

    private static void check(String indicator, String withCountries, String withoutCountries) throws Exception {
        String request = "{plugin: 'kd.tmc.fbp.business.opservice.quota." + indicator + "', request: {key: 'K', finOrgIds: [1, 2, 1], "
                + "%s fromDate: '2026-01-01', toDate: '2026-06-30', extMap: {allOrgIds: [100, 101], finOrgIdMap: {1: [10, 11, 12], 2: [20, 21]}}}}";
        assertEquals(withCountries, HostRun.run("examples/indicators.json", String.format(request, "countrys: [86, 1, 7],")));
        assertEquals(withoutCountries, HostRun.run("examples/indicators.json", String.format(request, "")));
    }

    @Test
    void countsNonVirtualAccountsOpenedByTheGroup() throws Exception {
        check("TotalBankAccountRefData",
                "item 1 K = 2 countries {1=1, 7=0, 86=1}\nitem 2 K = 1 countries {1=0, 7=0, 86=1}\n",
                "item 1 K = 3\nitem 2 K = 1\n");
    }

    @Test
    void countsAccountsWithABankInterface() throws Exception {
        check("TotalConnectAccountRefData",
                "item 1 K = 1 countries {1=0, 7=0, 86=1}\nitem 2 K = 1 countries {1=0, 7=0, 86=1}\n",
                "item 1 K = 2\nitem 2 K = 1\n");
    }

    @Test
    void sumsTheLatestBalancesAtTheBanks() throws Exception {
        // Bank 21 has no balance: the left join keeps it and the amount filter drops it.
        check("TotalDepositRefData",
                "item 1 K = 870.00 countries {1=70.00, 7=0.00, 86=800.00}\nitem 2 K = 300.00 countries {1=0.00, 7=0.00, 86=300.00}\n",
                "item 1 K = 910.00\nitem 2 K = 300.00\n");
    }

    @Test
    void countsTransactionsInTheRangeBothDaysIncluded() throws Exception {
        check("TotalSettleCountRefData",
                "item 1 K = 2 countries {1=1, 7=0, 86=1}\nitem 2 K = 2 countries {1=0, 7=0, 86=2}\n",
                "item 1 K = 3\nitem 2 K = 2\n");
    }

    @Test
    void addsDebitAndCreditConvertedAtTheLatestRate() throws Exception {
        // USD converts at 7 (not the older 6.5 nor the future 9); EUR has no rate and counts 0.
        check("TotalSettleAmountRefData",
                "item 1 K = 205.00 countries {1=105.00, 7=0.00, 86=100.00}\nitem 2 K = 20.50 countries {1=0.00, 7=0.00, 86=20.50}\n",
                "item 1 K = 255.00\nitem 2 K = 20.50\n");
    }

    @Test
    void sumsAuditedOpenCreditLimits() throws Exception {
        check("TotalCreditAmountRefData",
                "item 1 K = 1700.00 countries {1=700.00, 7=0.00, 86=1000.00}\nitem 2 K = 300.00 countries {1=0.00, 7=0.00, 86=300.00}\n",
                "item 1 K = 1900.00\nitem 2 K = 300.00\n");
    }

    @Test
    void sumsBankAndFinOrgInvestments() throws Exception {
        // The investor of another country stays in the total through the left join.
        check("TotalBondInvestAmountRefData",
                "item 1 K = 250.00 countries {1=50.00, 7=0.00, 86=170.00}\nitem 2 K = 40.00 countries {1=0.00, 7=0.00, 86=40.00}\n",
                "item 1 K = 250.00\nitem 2 K = 40.00\n");
    }

    @Test
    void sumsUnderwritingOfUnderwriters() throws Exception {
        check("TotalBondUnderWritingAmountRefData",
                "item 1 K = 267.00 countries {1=60.00, 7=0.00, 86=207.00}\nitem 2 K = 80.00 countries {1=0.00, 7=0.00, 86=80.00}\n",
                "item 1 K = 277.00\nitem 2 K = 80.00\n");
    }

    @Test
    void sumsCreditUseInTheRangeOnAuditedLimits() throws Exception {
        check("TotalUseLetterLimitRefData",
                "item 1 K = 220.00 countries {1=70.00, 7=0.00, 86=150.00}\nitem 2 K = 0.00 countries {1=0.00, 7=0.00, 86=0.00}\n",
                "item 1 K = 240.00\nitem 2 K = 0.00\n");
    }

    @Test
    void addsOrdinaryLoansAndSyndicateShares() throws Exception {
        // With countries the value still holds the ordinary loans (2000.00) beside the shares.
        check("TotalLoanAmountRefData",
                "item 1 K = 2540.00 countries {1=840.00, 7=0.00, 86=1400.00}\nitem 2 K = 850.00 countries {1=0.00, 7=0.00, 86=850.00}\n",
                "item 1 K = 2640.00\nitem 2 K = 850.00\n");
    }
}
