/*
 * Stand-in for the Datecs printer SDK (com.datecs.printer): not served by any registry, and the
 * hardware is not here. It records the print commands it is given, in order, and flush() hands
 * them to the journal as one job.
 */
package com.datecs.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Printer {

    public interface ConnectionListener {
        void onDisconnect();
    }

    private ConnectionListener connectionListener;
    private final List<String> pending = new ArrayList<>();
    private final List<List<String>> jobs = new ArrayList<>();

    /** The link's streams; this stand-in writes nothing to them. */
    public Printer(InputStream in, OutputStream out) {
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public synchronized void reset() throws IOException {
        pending.add("reset");
    }

    /** argb holds width*height packed ARGB pixels. */
    public synchronized void printCompressedImage(int[] argb, int width, int height, int align, boolean dither) throws IOException {
        if (argb.length < width * height) throw new IOException("Image data shorter than " + width + "x" + height);
        pending.add("image " + width + "x" + height + " align " + align + (dither ? " dither" : ""));
    }

    public synchronized void feedPaper(int lines) throws IOException {
        pending.add("feed " + lines);
    }

    public synchronized void flush() throws IOException {
        jobs.add(new ArrayList<>(pending));
        pending.clear();
    }

    // ---- Device side (not the vendor's API) ----

    /** The flushed jobs, each as its list of commands. */
    public synchronized List<List<String>> getJobs() {
        return new ArrayList<>(jobs);
    }
}
