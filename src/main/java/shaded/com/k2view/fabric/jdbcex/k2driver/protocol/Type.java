/*
 * Names the kinds of values carried on the wire. by turns a number into a constant through
 * Common.enumFor over a cached values array.
 */
package shaded.com.k2view.fabric.jdbcex.k2driver.protocol;

import java.io.IOException;

import shaded.com.k2view.fabric.jdbcex.k2driver.Common;

public enum Type {

  TEXT, INTEGER, BOOLEAN, BLOB, REAL, NULL, EXCEPTION, MESSAGE_ID, ARRAY, DATE, MAP, JSON;

  private static Type values[];
  public static Type by(long l) throws IOException {
    // Enum values() returns a new array on every call, so the array is cached on first use.
    if (values == null) values = Type.values();
    return Common.enumFor(values, l);
  }
}
