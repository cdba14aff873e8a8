/*
 * Runs the Gamma and HRFFunction mains in child JVMs and checks their numbers. Gamma writes
 * temp.txt into the working directory. Its lines are "x y" pairs, and a line holding only "&" ends
 * each curve. The HRFFunction tests first write a synthetic sum of two gamma densities to a file,
 * pass its path, and read the fitted parameters back from output lines of the form name=value.
 */
package com.velsavia.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.MainRunner;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Gamma curve writer and the two-gamma HRF fit of HRFFunction. */
class GammaHRFTest {
    @TempDir Path tmp;

    @Test
    void gammaWritesEightCurvesPeakingAtFourSeconds() throws Exception {
        MainRunner run = MainRunner.run(tmp, "com.velsavia.dynamic.Gamma");
        assertEquals(0, run.status, run.output);
        List<List<double[]>> sets = new ArrayList<>();
        List<double[]> set = new ArrayList<>();
        // A curve is added only when its "&" line is read, so any points after the last "&" are
        // dropped.
        for (String line : Files.readAllLines(tmp.resolve("temp.txt"))) {
            if (line.equals("&")) {
                sets.add(set);
                set = new ArrayList<>();
                continue;
            }
            String[] f = line.split(" ");
            set.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1])});
        }
        assertEquals(8, sets.size());
        // beta = (alpha - 1) / 4 is the rate, so every curve's mode (alpha - 1) / beta is at t = 4
        for (List<double[]> curve : sets) {
            // Starting from the first point, the loop keeps the earliest point with the largest
            // value.
            double[] peak = curve.get(0);
            for (double[] point : curve)
                if (point[1] > peak[1])
                    peak = point;
            // The tolerance lets the highest sample lie just beside t = 4 rather than exactly on
            // it.
            assertEquals(4.0, peak[0], 0.011);
        }
        // alpha 2, rate 0.25, amplitude 2.33 at t = 4: 2.33 * 0.25^2 * 4 * e^-1
        assertEquals(2.33 * 0.0625 * 4 * Math.exp(-1), sets.get(0).get(400)[1], 1e-3);
    }

    @Test
    void hrfFunctionRecoversTheParametersOfATwoGammaCurve() throws Exception {
        // gamma densities with whole shapes: rate^a t^(a-1) e^(-rate t) / (a-1)!
        Path aif = tmp.resolve("aif.txt");
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(aif))) {
            out.println("# time concentration");
            // There are 241 samples 0.25 s apart, covering 0 to 60 s. The file times are shifted
            // by 180 s, while the expected onsets 2.5 and 9.5 are measured from the first sample.
            for (int i = 0; i <= 240; i++) {
                double t = i * 0.25;
                double u1 = t - 2.5, u2 = t - 9.5;
                // This is the shape 5, rate 1.2 density that starts at 2.5 s, with 4! = 24; the
                // second term uses shape 6, rate 0.9 and 5! = 120, starting at 9.5 s.
                double g1 = u1 <= 0 ? 0 : Math.pow(1.2, 5) * Math.pow(u1, 4) * Math.exp(-1.2 * u1) / 24;
                double g2 = u2 <= 0 ? 0 : Math.pow(0.9, 6) * Math.pow(u2, 5) * Math.exp(-0.9 * u2) / 120;
                // The weights -1.5 and 0.8 are the amplitudes A and B expected from the fit.
                out.printf("%.3f %.8f%n", t + 180, -1.5 * g1 + 0.8 * g2);
            }
            out.println("&");
        }
        MainRunner run = MainRunner.run(tmp, "com.velsavia.dynamic.HRFFunction", aif.toString());
        assertEquals(0, run.status, run.output);
        double[] expected = {-1.5, 5, 1.2, 2.5, 0.8, 6, 0.9, 9.5};
        String[] names = {"A", "alpha1", "beta1", "t01", "B", "alpha2", "beta2", "t02"};
        for (int i = 0; i < names.length; i++) {
            // (?m) makes ^ and $ match at each line of the output, so each parameter must sit
            // alone on its own name=value line.
            Matcher m = Pattern.compile("(?m)^" + names[i] + "=(\\S+)$").matcher(run.output);
            assertTrue(m.find(), run.output);
            assertEquals(expected[i], Double.parseDouble(m.group(1)), 1e-3, names[i]);
        }
    }

    @Test
    void hrfFunctionStopsWhereChiSquaredNoLongerFalls() throws Exception {
        // this fit ends in a shallow minimum that chi-squared creeps into by ~1e-10 a step
        Path aif = tmp.resolve("aif2.txt");
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(aif))) {
            // There are 121 samples 0.5 s apart, with no header line and no closing "&".
            for (int i = 0; i <= 120; i++) {
                double t = i * 0.5, u1 = t - 1, u2 = t - 6;
                double g1 = u1 <= 0 ? 0 : Math.pow(1.5, 5) * Math.pow(u1, 4) * Math.exp(-1.5 * u1) / 24;
                double g2 = u2 <= 0 ? 0 : Math.pow(0.6, 4) * Math.pow(u2, 3) * Math.exp(-0.6 * u2) / 6;
                out.printf("%g %.8f%n", t + 180, -0.8 * g1 + 3 * g2);
            }
        }
        MainRunner run = MainRunner.run(tmp, "com.velsavia.dynamic.HRFFunction", aif.toString());
        assertEquals(0, run.status, run.output);
        // The pattern counts lines where a word and "=" are followed by an optional minus sign and
        // a digit. Eight matches means every parameter was printed as a number.
        assertEquals(8, Pattern.compile("(?m)^\\w+=-?\\d").matcher(run.output).results().count(), run.output);
    }
}
