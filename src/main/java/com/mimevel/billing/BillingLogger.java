/*
 * Declares no members; the final modifier prevents any subclass.
 */
package com.mimevel.billing;

public final class BillingLogger {
}
