/*
 * Pairs each name with the value at the same index; extra values are ignored, and fewer values
 * than names throws.
 */
package com.ixdalix.app;

/** Builds "Type[name=value, ...]" from values and a ';'-separated list of names. */
public abstract class ToStringHelper {
  public static String toStringOf(Object[] values, Class<?> type, String layout) {
    // Splitting "" would yield one empty name, so an empty layout maps to none, giving "Point[]"
    // for a Point.
    final String[] names = layout.length() == 0 ? new String[0] : layout.split(";");
    final StringBuilder result = new StringBuilder();
    result.append(type.getSimpleName()).append("[");
    for (int index = 0; index < names.length; index++) {
      result.append(names[index]).append("=").append(values[index]);
      if (index != names.length - 1) result.append(", ");
    }
    return result.append("]").toString();
  }
}
