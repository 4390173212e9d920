/*
 * Checks a purchase's original JSON against its Base64 signature using SHA1withRSA and the public
 * key given at construction. Missing, undecodable or mismatched signatures return false, while
 * engine or key failures throw.
 */
package com.mimevel.billing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.Purchase;


import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

class SignatureVerifier {

  private static final Logger logger = LoggerFactory.getLogger("SignatureVerifier");

  private final PublicKey publicKey;

  SignatureVerifier(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  boolean verify(Purchase purchase) {
    String signedData = purchase.getOriginalJson();
    String signature = purchase.getSignature();
    // TextUtils.isEmpty treats null and "" alike, so either missing value fails before the key is
    // used.
    if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
      logger.warn("Purchase verification failed: missing data.");
      return false;
    }

    byte[] signatureBytes;
    try {
      // Malformed Base64 makes decode throw IllegalArgumentException, which is reported as a
      // failed check rather than an error.
      signatureBytes = Base64.decode(signature, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      logger.warn("Base64 decoding failed.");
      return false;
    }

    try {
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(publicKey);
      // getBytes uses the platform default charset, which on Android is UTF-8.
      sig.update(signedData.getBytes());
      if (!sig.verify(signatureBytes)) {
        logger.warn("Signature verification failed.");
        return false;
      }
      logger.debug("Signature okay");
      return true;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    } catch (InvalidKeyException e) {
      logger.warn("Invalid key specification.");
      throw new IllegalStateException(e);
    } catch (SignatureException e) {
      logger.warn("Signature exception.");
      throw new IllegalStateException(e);
    }
  }
}
