/*
 * Mutable pair of an int code and a byte array, with no behaviour.
 */
package com.android.volley.toolbox;

public class EruditData {
  public int res;
  public byte[] data;
}
