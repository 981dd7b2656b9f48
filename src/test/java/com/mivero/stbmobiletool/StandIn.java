/*
 * Runs a program as a separate process with the java launcher of the JVM running the tests, and
 * gathers every line it prints, output and errors merged, on a background thread. Tests read those
 * lines with lines and count, or block on them with waitFor. The constructor returns only once the
 * process has printed something, so a test starts after it is up. waitUntil is the shared wait of
 * the tests, and it runs the Robolectric main looper between checks so that work posted to the
 * main thread goes on while a test waits.
 */
package com.mivero.stbmobiletool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/** A stand-in of stubs/ started as its README says, in its own process, and what it printed. */
public class StandIn implements AutoCloseable {
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    public StandIn(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // Using java.home's launcher runs the process on the same JDK as the tests; given a .java
        // file as first argument, java runs that source file directly.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(Arrays.asList(args));
        // Merging standard error means its lines are collected too, and only one stream has to be
        // drained.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // The list is filled here and read on the test thread, so every access holds
                    // its lock.
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
                // the stand-in has ended
            }
        });
        // A daemon thread does not keep the JVM alive once the tests end.
        reader.setDaemon(true);
        reader.start();
        // Every line contains "", so count("") counts all lines; this waits for the first.
        waitUntil(() -> count("") > 0);
    }

    /** The lines printed so far that contain text. */
    public List<String> lines(String text) {
        synchronized (lines) {
            // Returns a new filtered list, so callers can use it without holding the lock.
            return lines.stream().filter(line -> line.contains(text)).collect(Collectors.toList());
        }
    }

    public int count(String text) {
        return lines(text).size();
    }

    public void waitFor(String text) {
        waitUntil(() -> count(text) > 0);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits for the process to exit after asking it to stop.
        process.waitFor();
    }

    /** Runs the main looper, as the app's own would, until the condition holds (at most 20 s). */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20_000;
        try {
            while (true) {
                // Runs every task queued on the main looper before the check.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The condition is checked before the deadline, so one that holds at the last
                // moment still passes.
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // Exceptions from the condition, such as a NullPointerException, and interrupts fail
            // the test at once; the timeout's AssertionError is an Error and passes through
            // unwrapped.
            throw new AssertionError(e);
        }
    }
}
