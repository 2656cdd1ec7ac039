/*
 * Shared test helpers: an ID checksum check, a child-JVM launcher that captures merged output, and
 * a reflective stub starter. The stub needs the default-package ScriptRunnerServer on the test
 * classpath.
 */
package com.zenlatix.ds.common;

import com.sun.net.httpserver.HttpServer;
import com.zenlatix.ds.common.fw.GID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;

/**
 * Runs the programs in child JVMs, since they end in System.exit, and starts the stand-in script
 * server of stubs/ in this JVM.
 */
public final class TestSupport {

    public static final String RUNNER = "com.zenlatix.ds.common.script.runner.Main";

    /** Exit code and merged stdout and stderr of a child JVM. */
    public static final class Result {
        public final int exit;
        public final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }
    }

    private TestSupport() {
    }

    /**
     * The first char of a 28-char ID is 'a' plus the sum of the other 27 chars modulo 22.
     */
    public static void assertChecksum(String id) {
        // Chars are summed as UTF-16 codes. If the 27 chars sum to 2650, then 2650 % 22 is 10 and
        // the first char must be 'k'.
        int sum = 0;
        for (int i = 1; i < id.length(); i++) {
            sum += id.charAt(i);
        }
        Assert.assertEquals(id, (char) ('a' + sum % 22), id.charAt(0));
    }

    /**
     * Runs "java -cp target/classes args..." in dir.
     */
    public static Result java(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        // The classpath is the location GID was loaded from, so the child sees the same compiled
        // classes as the test.
        command.add(new File(GID.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is read to the end before waitFor, so the child never blocks on a full pipe.
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        return new Result(p.waitFor(), out.toString(StandardCharsets.UTF_8));
    }

    /**
     * Starts stubs/ScriptRunnerServer on 127.0.0.1 with its command-line arguments.
     */
    public static HttpServer startStub(String... args) throws Exception {
        // ScriptRunnerServer sits in the default package and cannot be imported. The Object cast
        // passes args as one array argument instead of spreading it as varargs.
        return (HttpServer) Class.forName("ScriptRunnerServer").getMethod("start", String[].class)
            .invoke(null, (Object) args);
    }

}
