/*
 * Checks the Output and Input helpers that write and read shorts, ints and byte arrays in a chosen
 * byte order, on both streams and RandomAccessFile. Values read back in the order they were
 * written, and reading past the end throws EOFException.
 */
package com.velsavia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shorts and ints written in one byte order read back in that order, from streams and files. */
class InputOutputTest {
    @TempDir Path tmp;

    @Test
    void streamRoundTripsInBothByteOrders() throws Exception {
        for (ByteOrder bo : new ByteOrder[]{ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Output.Short((short) -2, out, bo);
            Output.Integer(0x01020304, out, bo);
            byte[] bytes = out.toByteArray();
            // The short takes bytes 0 and 1, so byte 2 is the int's first byte: 0x01 in big-endian
            // order and 0x04 in little-endian order.
            assertEquals(bo == ByteOrder.BIG_ENDIAN ? 1 : 4, bytes[2]);
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            assertEquals((short) -2, Input.Short(in, bo));
            assertEquals(0x01020304, Input.Integer(in, bo));
            // All six bytes have been read, so asking for one more must throw EOFException.
            assertThrows(EOFException.class, () -> Input.ByteArray(in, 1));
        }
    }

    @Test
    void fileRoundTripsInBothByteOrders() throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(tmp.resolve("data").toFile(), "rw")) {
            // The two values use different byte orders in one file, so each must be read back with
            // the order it was written in.
            Output.Short((short) 0x1234, f, ByteOrder.LITTLE_ENDIAN);
            Output.Integer(-5, f, ByteOrder.BIG_ENDIAN);
            f.seek(0);
            // In little-endian order 0x1234 is stored low byte first, as 0x34 then 0x12.
            assertArrayEquals(new byte[]{0x34, 0x12}, Input.ByteArray(f, 2));
            f.seek(0);
            assertEquals((short) 0x1234, Input.Short(f, ByteOrder.LITTLE_ENDIAN));
            assertEquals(-5, Input.Integer(f, ByteOrder.BIG_ENDIAN));
            assertThrows(EOFException.class, () -> Input.ByteArray(f, 1));
        }
    }
}
