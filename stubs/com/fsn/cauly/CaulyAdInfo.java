package com.fsn.cauly;

/** Stand-in for the Cauly ad SDK, an ad service that is not here: the settings of an ad request. */
public class CaulyAdInfo {
}
