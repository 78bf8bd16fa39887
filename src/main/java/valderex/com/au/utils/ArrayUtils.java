package valderex.com.au.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A static Class to hold a set of suitable
 * helper methods for arrays.
 */
public class ArrayUtils {

    /**
     * An internal {@link ByteBuffer} for
     * converting between primitives and
     * byte arrays using {@link #byteBuff}.
     */
    private static ByteBuffer byteBuff = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);

    /**
     * A static method to transform an array
     * into an array of chunks.
     *
     * @param source The source byte array.
     * @param size The size of each chunk.
     * @return The resulting chunked array,
     *         split along boundaries of
     *         size.
     */
    public static byte[][] frame(byte[] source, int size) {

        // Calculate the source length and
        // determine the required number of
        // chunks required to store the
        // chunked array.
        int sourceLength = source.length;
        // Ceiling division, so a partial tail still gets a slot: 10 bytes with size 4 gives (10 +
        // 3) / 4 = 3 chunks. A size of zero throws ArithmeticException and a negative size gives a
        // wrong count.
        int chunkCount = (sourceLength + size - 1) / size;

        // Create the array to store the chunks.
        byte[][] chunks = new byte[chunkCount][];

        // For every chunk in the chunks array,
        // copy #size elements from source&&
        // assign it to the corresponding position
        // in chunks.
        int startIndex = 0;
        // endIndex lags behind startIndex only until the first full chunk is copied; after the
        // loop it marks where the unchunked remainder begins.
        int endIndex = 0;
        int currentChunk = 0;
        // Only full chunks are copied here; an empty source skips the loop and returns an empty
        // outer array.
        while (startIndex + size <= sourceLength) {
            endIndex += size;
            chunks[currentChunk] = Arrays.copyOfRange(
                source,
                startIndex,
                endIndex
            );
            startIndex += size;
            currentChunk++;
        }

        // In some cases the source array length
        // may not be divisible by the given size.
        // This means a final array -- of the remaining
        // elements in source -- needs to be constructed
        // separately.
        if (endIndex < sourceLength) {
            // The remainder is shorter than size, so the last chunk is the only one that may
            // differ in length: 10 bytes by 4 ends with a 2 byte chunk.
            chunks[currentChunk] = Arrays.copyOfRange(
                source,
                endIndex,
                sourceLength
            );
        }

        // Return the constructed array containing
        // the contents of source.
        return chunks;
    }

    /**
     * A static method to construct a String
     * representation of a given byte array.
     *
     * @param source The source byte array.
     * @return The String representation of
     *         the source array.
     */
    public static String toHexString(byte[] source) {

        // A stringBuilder to
        // record the byte representations.
        StringBuilder stringBuilder =
            new StringBuilder("[ ");

        // Append every byte in source
        // to the stringBuilder.
        for (byte singleByte : source) {
            // %02X on a byte prints its two's complement bits, so -1 appears as FF, and each entry
            // keeps a trailing space before the closing bracket.
            stringBuilder.append(
                String.format(
                    "%02X ",
                    singleByte
                )
            );
        }

        // Close off the
        // string representation
        // and return it.
        return stringBuilder
            .append(']')
            .toString();
    }

    /**
     * A static method to unify a pair
     * of bytes into a unsigned integer
     * equivalent.
     *
     * @param source The source byte array.
     * @param startIndex The starting index for
     *                   bytes in source.
     * @return An signed integer representing
     *         the unified equivalent value
     *         in an unsigned format.
     */
    public static int uint16(byte[] source, int startIndex) {

        // Unify bytes in source starting
        // at startIndex into a single short.
        int unifiedValue = (short)
            (
                // Bitwise AND the first byte in
                // source by 0xFF to circumvent
                // the default signing of byte values.
                (source[startIndex] & 0xFF)

                // Bitwise OR the output result of
                // the previous operation, with the
                // following byte in source masked
                // by 0xFF at 0x01 bytes after startIndex.
                |

                // Bitwise SHIFT the result of ANDING
                // the second byte in source by 0xFF
                // by 8 to achieve a left-shift value
                // of 8 bits (one byte).
                // This is ORED with the current
                // unified value.
                ((source[startIndex + 1] & 0xFF) << 8)
            );

        // Convert the result to an
        // unsigned 16-bit value.
        if (unifiedValue < 0) {
            // The low byte comes first (little endian), and the short cast makes values from
            // 0x8000 up negative. Adding 65536 restores the unsigned range 0..65535, e.g. bytes
            // 0xFF 0xFF give -1 + 65536 = 65535.
            unifiedValue += 65536;
        }
        // Reads source[startIndex] and source[startIndex + 1]; fewer than two bytes from
        // startIndex throws ArrayIndexOutOfBoundsException.
        return unifiedValue;
    }

    /**
     * A static method to unify a series
     * of bytes into an unsigned long equivalent.
     *
     * @param source The source byte array.
     * @param startIndex The starting index for
     *                   bytes in source.
     * @return A signed long representing
     *         the unified equivalent value
     *         in an unsigned format.
     */
    public static long uint32(byte[] source, int startIndex) {

        // Unify bytes in source starting
        // at startIndex into a single int.
        long unifiedValue = (
            // Bitwise AND the first byte in
            // source by 0xFF to circumvent
            // the default signing of byte values.
            (source[startIndex] & 0xFF)

            // Bitwise OR the output result of
            // the previous operation, with the
            // following byte in source masked
            // by 0xFF at 0x01 bytes after startIndex.
            |

            // Bitwise SHIFT the result of ANDING
            // the second byte in source by 0xFF
            // by 8 to achieve a left-shift value
            // of 8 bits (one byte).
            // This is ORED with the current
            // unified value.
            ((source[startIndex + 1] & 0xFF) << 8)
            |

            // Bitwise SHIFT the result of ANDING
            // the third byte in source by 0xFF
            // by 16 to achieve a left-shift value
            // of 16 bits (two bytes).
            // This is ORED with the current
            // unified value.
            ((source[startIndex + 2] & 0xFF) << 16)
            |

            // Bitwise SHIFT the result of ANDING
            // the fourth byte in source by 0xFF
            // by 24 to achieve a left-shift value
            // of 24 bits (three bytes).
            // This is ORED with the current
            // unified value.
            ((source[startIndex + 3] & 0xFF) << 24)
        );

        // Convert the result to an
        // unsigned long.
        if (unifiedValue < 0) {
            // The OR is done in int, so a top byte of 0x80 or more gives a negative value that
            // sign-extends into the long. Adding 2^32 restores 0..4294967295, e.g. bytes FF FF FF
            // FF give -1 + 4294967296 = 4294967295.
            unifiedValue += 4294967296L;
        }

        // Four bytes from startIndex must exist, little endian, least significant first.
        return unifiedValue;
    }

    /**
     * Keeps only the low 8 bits: 255 becomes (byte) -1 and 256 becomes 0.
     */
    public static byte uint8(final int value) {
        return Integer.valueOf(value).byteValue();
    }

    /**
     * Writes the low 16 bits least significant byte first; bits above 16 are dropped, so 65536
     * encodes as 00 00.
     */
    public static byte[] uint16(final int value) {

        // Utilise an int primitive
        // for correct type splitting.
        int modifiedValue = value;

        // Ensure value is evaluated as
        // an unsigned 2 byte value.
        if ((short) modifiedValue < 0) {
            // The shift and mask below already keep only the low 16 bits, so this adjustment does
            // not change the bytes produced.
            modifiedValue += 65536;
        }

        // Construct and return the
        // uint16 byte array.
        return new byte[] {

                // Mask the first byte
                // of value by 0xFF.
                Integer.valueOf(
                    modifiedValue & 0xFF
                ).
                byteValue(),

                // Shift the integer value
                // to the right 8 bits.
                // This is ANDED with 0xFF
                // to achieve the equivalent.
                Integer.valueOf(
                    (modifiedValue >> 8) & 0xFF
                ).
                byteValue()
        };
    }

    /**
     * Writes the low 32 bits least significant byte first; every byte is taken from the int cast,
     * so higher bits of the long are ignored.
     */
    public static byte[] uint32(final long value) {

        // Utilise a primitive long
        // for correct type splitting.
        long modifiedValue = value;

        // Ensure value is evaluated as
        // an unsigned 4 byte value.
        if ((int) modifiedValue < 0) {
            // The int cast drops the 2^32 added here, so negative and unsigned inputs with the
            // same low bits encode the same, e.g. -1 and 4294967295 both give FF FF FF FF.
            modifiedValue += 4294967296L;
        }

        // Construct and return the
        // uint32 byte array.
        return new byte[] {

                    // Mask the first byte
                    // of value by 0xFF.
                    Integer.valueOf(
                        (int)modifiedValue & 0xFF
                    ).
                    byteValue(),

                    // Shift the integer value
                    // to the right 8 bits.
                    // This is ANDED with 0xFF
                    // to achieve the equivalent.
                    Integer.valueOf(
                        ((int)modifiedValue >> 8) & 0xFF
                    ).
                    byteValue(),

                    // Shift the integer value
                    // to the right 16 bits.
                    // This is ANDED with 0xFF
                    // to achieve the equivalent.
                    Integer.valueOf(
                        ((int)modifiedValue >> 16) & 0xFF
                    ).
                    byteValue(),

                    // Shift the integer value
                    // to the right 24 bits.
                    // This is ANDED with 0xFF
                    // to achieve the equivalent.
                    Integer.valueOf(
                        ((int)modifiedValue >> 24) & 0xFF
                    ).
                    byteValue()
                };
    }
}
