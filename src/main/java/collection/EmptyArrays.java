package collection;

// The shared empty arrays of an empty ArrayMap.
public final class EmptyArrays {
  public static final int[] hashes = new int[0];

  public static final Object[] keysAndValues = new Object[0];
}
