/*
 * Checks the NIfTI extension reader and writer against hand-built blocks. Each block is a
 * little-endian prefix of total size and code, followed by its content. One test reads a list
 * holding comment, AFNI, DICOM and unknown codes, checks how each entry is typed or printed, then
 * writes the list back and compares the bytes. The other test checks that a block claiming more
 * bytes than are available gives an empty list.
 */
package com.velsavia.multisliceimage.Analyze;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** NIFTI Extended Data blocks are read by their codes and written back unchanged. */
class ExtendedDataTest {
    /**
     * The size counts the 8-byte prefix as well: the 9-byte "a comment" gives size 17, then code
     * 6.
     */
    private static byte[] block(int code, byte[] content) {
        return ByteBuffer.allocate(8 + content.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(8 + content.length).putInt(code).put(content).array();
    }

    @Test
    void blocksOfEachCodeRoundTrip() throws Exception {
        // an explicit-VR little-endian data set: (0010,0010) PN "AB^C", (0008,0060) CS "MR"
        byte[] dicom = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0x0010).putShort((short) 0x0010).put("PN".getBytes(StandardCharsets.US_ASCII)).putShort((short) 4)
                .put("AB^C".getBytes(StandardCharsets.US_ASCII))
                .putShort((short) 0x0008).putShort((short) 0x0060).put("CS".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0)
                .array();
        // Codes 6, 4, 2 and the unknown 99 are joined in that order, and the assertions below
        // index the list in the same order.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(block(6, "a comment".getBytes(StandardCharsets.US_ASCII)));
        all.write(block(4, "<AFNI_attributes/>".getBytes(StandardCharsets.US_ASCII)));
        all.write(block(2, dicom));
        all.write(block(99, new byte[]{1, 2, 3, 4}));
        byte[] bytes = all.toByteArray();

        // The length argument limits how many bytes the reader consumes; here it is the whole
        // buffer.
        List list = ExtendedData.getExtendedData(new ByteArrayInputStream(bytes), ByteOrder.LITTLE_ENDIAN, bytes.length);
        assertEquals(4, list.size());
        assertEquals("a comment", ((CommentExtendedData) list.get(0)).data);
        assertTrue(list.get(1) instanceof AFNIExtendedData);
        // The DICOM entry's text lists each element by tag, VR and value length; here the first
        // element is 4 bytes long.
        assertTrue(list.get(2).toString().contains("(0010,0010) PN 4 bytes"), list.get(2).toString());
        assertTrue(list.get(3).toString().contains("eCode=99"));

        ByteArrayOutputStream back = new ByteArrayOutputStream();
        ExtendedData.write(list, back, ByteOrder.LITTLE_ENDIAN);
        // Equal bytes show the writer reproduces every size, code and content, including the raw
        // bytes of unknown code 99.
        assertArrayEquals(bytes, back.toByteArray());
    }

    @Test
    void aBlockLongerThanTheDataEndsTheList() throws Exception {
        // The declared size, 64, is larger than the 16 bytes offered, and the rest of the buffer
        // is zero.
        byte[] bytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(64).putInt(6).array();
        assertEquals(0, ExtendedData.getExtendedData(new ByteArrayInputStream(bytes), ByteOrder.LITTLE_ENDIAN, 16).size());
    }
}
