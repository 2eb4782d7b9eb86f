package net.talveren.asdk.billing.util;

/**
 * STAND-IN for the in-app billing helper's order; the stand-in helper never makes one.
 */
public class Purchase {
}
