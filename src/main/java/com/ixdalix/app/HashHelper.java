/*
 * Combines five values into one hash with the usual multiply-by-31 chain, in parameter order; null
 * objects contribute zero through Objects.hashCode.
 */
package com.ixdalix.app;

import java.util.Objects;

public abstract class HashHelper {
  public static int hashOf(long daysFloor, long daysOffset, Object uri, Object descriptionHash, Object path) {
    int result = Long.hashCode(daysFloor);
    result = 31 * result + Long.hashCode(daysOffset);
    result = 31 * result + Objects.hashCode(uri);
    result = 31 * result + Objects.hashCode(descriptionHash);
    return 31 * result + Objects.hashCode(path);
  }
}
