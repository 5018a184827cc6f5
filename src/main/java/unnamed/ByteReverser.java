/*
 * Copies the last maxLength bytes of input in reverse order, so {1,2,3,4} with 2 gives {4,3}; a
 * shorter input is reversed whole.
 */
package unnamed;

public final class ByteReverser {
  public static byte[] reverseTail(byte[] input, int maxLength) {
    if (input.length < maxLength) {
      maxLength = input.length;
    }

    byte[] result = new byte[maxLength];

    for (int i = 0; i < maxLength; i++) {
      result[i] = input[input.length - i - 1];
    }

    return result;
  }
}
