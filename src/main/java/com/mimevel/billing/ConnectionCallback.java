/*
 * Single-method callback that receives the new connection state as a boolean.
 */
package com.mimevel.billing;

public interface ConnectionCallback {
  void onConnectionChanged(boolean connected);
}
