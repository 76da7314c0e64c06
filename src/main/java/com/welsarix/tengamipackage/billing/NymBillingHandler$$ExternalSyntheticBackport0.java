/*
 * Declares an empty final class with no fields or methods.
 */
package com.welsarix.tengamipackage.billing;

public final class NymBillingHandler$$ExternalSyntheticBackport0 {}
