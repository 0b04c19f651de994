package com.fsn.cauly;

/** Stand-in for the Cauly ad SDK, an ad service that is not here: a banner view, never shown. */
public class CaulyAdView {
}
