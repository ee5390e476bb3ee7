/*
 * Stand-in for the SumUp merchant SDK's checkout request (com.sumup.merchant.reader.api): not served
 * by any registry reached here. Holds what the builder is given for the checkout screen; see SumUpAPI.
 * Currency lists the codes the app uses.
 */
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {
    public enum Currency { BGN, BRL, CHF, CLP, CZK, DKK, EUR, GBP, HUF, NOK, PLN, RON, SEK, USD }

    public final BigDecimal total;
    public final String title;
    public final Currency currency;
    public final String foreignTransactionId;
    public final boolean skipSuccessScreen;

    private SumUpPayment(Builder b) {
        total = b.total;
        title = b.title;
        currency = b.currency;
        foreignTransactionId = b.foreignTransactionId;
        skipSuccessScreen = b.skipSuccessScreen;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private BigDecimal total;
        private String title;
        private Currency currency;
        private String foreignTransactionId;
        private boolean skipSuccessScreen;

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public Builder skipSuccessScreen() {
            this.skipSuccessScreen = true;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
