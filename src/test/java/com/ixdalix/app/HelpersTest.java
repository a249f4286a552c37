/*
 * Checks two helpers. hashOf gives different values when its arguments are swapped, and it accepts
 * nulls. toStringOf labels each value with a name from a semicolon-separated list.
 */
package com.ixdalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HelpersTest {

  @Test
  public void hashOfDependsOnOrderAndTakesNulls() {
    assertNotEquals(HashHelper.hashOf(1, 2, "u", "d", "p"), HashHelper.hashOf(2, 1, "u", "d", "p"));
    // Long.hashCode(1) is 1 and Long.hashCode(2) is 2, so the expected value is 29,791 × 33 =
    // 983,103. Each null adds 0 and multiplies by 31.
    assertEquals(31 * 31 * 31 * (31 * Long.hashCode(1) + Long.hashCode(2)), HashHelper.hashOf(1, 2, null, null, null));
  }

  @Test
  public void toStringOfNamesEachValue() {
    // Three values but only two names: only a and b are printed, and the null prints as "null".
    assertEquals("String[a=1, b=null]", ToStringHelper.toStringOf(new Object[] {1, null, 3}, String.class, "a;b"));
    assertEquals("String[]", ToStringHelper.toStringOf(new Object[0], String.class, ""));
  }
}
