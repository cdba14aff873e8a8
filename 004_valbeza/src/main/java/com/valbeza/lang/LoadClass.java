/*
 * Parses just enough of a class file to learn its own class name. It checks the magic number and
 * walks every constant pool entry in order, keeping Utf8 strings and Class entries' name indexes
 * and skipping the rest by their fixed sizes. The this_class index is then followed through its
 * Class entry to its Utf8 name, with slashes turned into dots.
 */
package com.valbeza.lang;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the fully qualified name of the class a class file defines, from its constant pool.
 */
public class LoadClass {

    private static final int Magic = 0xCAFEBABE;

    private final String classname;

    public LoadClass(String classFilePath) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(classFilePath));
        try {
            classname = readClassname(in);
        } finally {
            in.close();
        }
    }

    public String getClassname() {
        return classname;
    }

    private static String readClassname(DataInputStream in) throws IOException {
        if (in.readInt() != Magic) {
            throw new IOException("not a class file");
        }
        in.readUnsignedShort(); // minor version
        in.readUnsignedShort(); // major version
        int count = in.readUnsignedShort();
        // Pool indexes start at 1, so the arrays have count slots and slot 0 stays unused.
        String[] utf8 = new String[count];
        int[] classNameIndex = new int[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1: // Utf8
                    utf8[i] = in.readUTF();
                    break;
                case 7: // Class
                    classNameIndex[i] = in.readUnsignedShort();
                    break;
                case 8: case 16: case 19: case 20: // String, MethodType, Module, Package
                    in.skipBytes(2);
                    break;
                case 15: // MethodHandle
                    in.skipBytes(3);
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    in.skipBytes(4);
                    break;
                case 5: case 6: // Long, Double take two entries
                    in.skipBytes(8);
                    // A Long or Double takes two pool slots, so with count 5 an entry at index 2
                    // means the next entry read is index 4.
                    i++;
                    break;
                default:
                    throw new IOException("bad constant pool tag " + tag);
            }
        }
        in.readUnsignedShort(); // access flags
        int thisClass = in.readUnsignedShort();
        // Besides a bad index, a this_class pointing at a non-Class entry leaves classNameIndex at
        // 0, and utf8[0] is always null, so this catches that too.
        if (thisClass <= 0 || thisClass >= count || utf8[classNameIndex[thisClass]] == null) {
            throw new IOException("no class name");
        }
        return utf8[classNameIndex[thisClass]].replace('/', '.');
    }
}
