package com.fsn.cauly;

/** Stand-in for the Cauly ad SDK, an ad service that is not here: builds a CaulyAdInfo for an app code. */
public class CaulyAdInfoBuilder {
    public CaulyAdInfoBuilder(String appCode) {
    }

    public CaulyAdInfo build() {
        return new CaulyAdInfo();
    }
}
