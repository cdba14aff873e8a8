package com.velsavia.apps.mask;

import com.velsavia.image.ImageUtils;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;

import java.nio.file.Path;

/** 10 x 10 float images with 1 mm pixels for the masking tests. */
final class MaskTestImages {
    static final int N = 10;

    private MaskTestImages() {
    }

    /** Writes an image of the given slices (N * N floats each) and returns its name. */
    static String write(Path dir, String name, float[]... slices) throws Exception {
        String file = dir.resolve(name).toString();
        Analyze75Image im = new Analyze75Image(file, ANZPixFormat.FLOAT, (short) N, (short) N, (short) slices.length);
        for (int z = 0; z < slices.length; z++)
            im.putSlice(slices[z], z);
        im.setPixelXSize(1f);
        im.setPixelYSize(1f);
        im.setPixelZSize(1f);
        im.close();
        return file + ".hdr";
    }

    /** Pixel i of slice z holds 100 * z + i + 1. */
    static float[] ramp(int z) {
        float[] p = new float[N * N];
        for (int i = 0; i < p.length; i++)
            p[i] = 100 * z + i + 1;
        return p;
    }

    static float[] slice(String file, int z) throws Exception {
        return (float[]) ImageUtils.getReadableImage(file).getSlice(z);
    }
}
