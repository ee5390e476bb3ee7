/*
 * Stand-in for the SumUp merchant SDK's login request (com.sumup.merchant.reader.api): not served by
 * any registry reached here. Holds the affiliate key for the login screen; see SumUpAPI.
 */
package com.sumup.merchant.reader.api;

public class SumUpLogin {
    public final String affiliateKey;

    private SumUpLogin(String affiliateKey) {
        this.affiliateKey = affiliateKey;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public static class Builder {
        private final String affiliateKey;

        Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public SumUpLogin build() {
            return new SumUpLogin(affiliateKey);
        }
    }
}
