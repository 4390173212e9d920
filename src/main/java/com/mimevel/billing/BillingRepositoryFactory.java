/*
 * Builds a GooglePlayBillingRepository from the given context, configuration and public key; no
 * other type is returned.
 */
package com.mimevel.billing;

import android.content.Context;

import java.security.PublicKey;

public class BillingRepositoryFactory {

    public static BillingRepository create(Context context, BillingConfig config, PublicKey publicKey) {
        return new GooglePlayBillingRepository(context, config, publicKey);
    }
}
