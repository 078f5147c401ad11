/*
 * Builds a watch session in memory and writes it with DataOutputStream in the byte layout the app
 * reads. The layout is four flags, an optional step total, a point count, then per point the
 * position, altitude, accuracy, heart rate, optional cadence and steps, optional debug fields and
 * a timestamp. Points are kept as long arrays, with floats held as their int bits. asset chains
 * sessions with a continuation flag, and store writes one session to the app's files folder and
 * makes it the current file in preferences.
 */
package org.telbenor.wearlogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A session as the watch records it: the layout that onDataChanged copies into a .wldx file. */
final class Recording {
    /**
     * Epoch milliseconds used as the first point's time; tests offset it, for example by
     * 86_400_000 for a session one day later.
     */
    static final long START = 1_700_000_000_000L;

    final boolean debug;
    boolean cadence = true;     // false: a watch without a step counter
    final List<long[]> points = new ArrayList<>();   // lat e6, lon e6, bpm, cadence, steps, time, included

    Recording(boolean debug) {
        this.debug = debug;
    }

    /** n points 10 s apart, each about 33 m north of the last, with heart rate and steps. */
    static Recording run(int n, long start) {
        Recording r = new Recording(false);
        for (int i = 0; i < n; i++)
            r.point(51.5f + 0.0003f * i, -0.12f, 120 + i, 160, 16 * i, start + 10_000L * i, true);
        return r;
    }

    Recording point(float lat, float lon, int bpm, int cadence, int steps, long time, boolean included) {
        // floatToIntBits gives an int that widens to long, and the cast back to int in write
        // restores the exact bits. included is stored as 1 or 0.
        points.add(new long[] {Float.floatToIntBits(lat), Float.floatToIntBits(lon), bpm, cadence, steps, time, included ? 1 : 0});
        return this;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeBoolean(debug);
        out.writeBoolean(true);     // GPS
        out.writeBoolean(true);     // heart rate
        out.writeBoolean(cadence);
        // The header's step total is the last point's step count, or 0 with no points. It is
        // written only when cadence is on, so a reader must not expect it otherwise.
        if (cadence) out.writeInt(points.isEmpty() ? 0 : (int) points.get(points.size() - 1)[4]);
        out.writeInt(points.size());
        for (long[] p : points) {
            out.writeFloat(Float.intBitsToFloat((int) p[0]));
            out.writeFloat(Float.intBitsToFloat((int) p[1]));
            out.writeFloat(10f);    // altitude
            out.writeFloat(5f);     // accuracy
            out.writeInt((int) p[2]);
            // Without a step counter, each point also leaves out cadence and steps, so every
            // record is shorter.
            if (cadence) {
                out.writeInt((int) p[3]);
                out.writeInt((int) p[4]);
            }
            // A debug record adds an int and five booleans, of which only the first varies, taken
            // from the point's included flag.
            if (debug) {
                out.writeInt(7);
                out.writeBoolean(p[6] == 1);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeBoolean(false);
            }
            out.writeLong(p[5]);
        }
    }

    /** The asset the watch sends: each session followed by whether another one follows. */
    static byte[] asset(Recording... sessions) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < sessions.length; i++) {
            sessions[i].write(out);
            // True after every session but the last, so the reader stops after the final one.
            out.writeBoolean(i < sessions.length - 1);
        }
        return bytes.toByteArray();
    }

    /** Stores the session as the current data file, as a received recording would be. */
    File store(String name) throws IOException {
        File file = new File(Host.files(), name);
        // try-with-resources closes the file before the preference names it as current.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            write(out);
        }
        // commit stores the name synchronously, so a launch straight after sees this file as
        // current.
        Host.prefs().edit().putString("fileName", name).commit();
        return file;
    }
}
