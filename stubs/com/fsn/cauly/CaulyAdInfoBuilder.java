package com.fsn.cauly;

/** Stand-in for the Cauly ad SDK, an ad service that is not here: builds a CaulyAdInfo. */
public class CaulyAdInfoBuilder {
    private final String appCode;

    public CaulyAdInfoBuilder(String appCode) {
        this.appCode = appCode;
    }

    public CaulyAdInfo build() {
        return new CaulyAdInfo(this.appCode);
    }
}
