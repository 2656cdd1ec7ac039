/*
 * Exercises ScriptRunnerConnectionManager end to end against a local HTTP server started once for
 * the whole class. Each test builds a factory from Properties, opens a connection, executes one
 * param and closes it. The server gives the input map back as the result data, so results are
 * compared with inputs.
 */
package com.zenlatix.ds.common.script.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.zenlatix.ds.common.TestSupport;
import com.zenlatix.ds.common.script.ScriptPK;
import com.zenlatix.ds.common.script.ScriptRunnerException;
import com.zenlatix.ds.common.script.ScriptRunnerParam;
import com.zenlatix.ds.common.script.ScriptRunnerResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Java API against the stand-in script server.
 */
public class ScriptRunnerConnectionManagerTest {

    private static HttpServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 takes a free port, so the tests read the bound port back from the server. The
        // user and password here must match the ones run passes to newConnection.
        stub = TestSupport.startStub("0", "root", "secret");
    }

    @AfterClass
    public static void stopStub() {
        stub.stop(0);
    }

    private static Properties props(int port) {
        Properties p = new Properties();
        p.setProperty(ScriptRunnerConnectionManager.KEY_HOST, "127.0.0.1");
        p.setProperty(ScriptRunnerConnectionManager.KEY_PORT, String.valueOf(port));
        return p;
    }

    /**
     * The connection is closed even when execute throws, so no test leaves one open.
     */
    private static ScriptRunnerResult run(ScriptRunnerConnectionFactory factory, Map input) throws Exception {
        ScriptRunnerConnection connection = factory.newConnection("root", "secret");
        try {
            ScriptRunnerParam param = new ScriptRunnerParam();
            param.setScriptPK(new ScriptPK("project", "script"));
            param.setInput(input);
            return connection.execute(param);
        } finally {
            connection.close();
        }
    }

    @Test
    public void runsAScriptThroughAFactoryFromProperties() throws Exception {
        // The surefire working directory is target/; the given props win over its file.
        File file = new File("scriptrunner.properties");
        // Port 1 would reach no server, so a passing run shows the given port overrode the file's.
        // The description is set only in the file, so reading it back shows the file was still
        // read.
        Files.writeString(file.toPath(), "ds.runner.port=1\nds.runner.description=from-file\n");
        try {
            ScriptRunnerConnectionFactory factory = ScriptRunnerConnectionManager.getInstance()
                .createConnectionFactory(props(stub.getAddress().getPort()));
            assertEquals("from-file", factory.getDescription());
            ScriptRunnerResult result = run(factory, Collections.singletonMap("k", "v"));
            assertEquals(0, result.getExitStatus());
            assertEquals(Collections.singletonMap("k", "v"), result.getResultData());
        } finally {
            // Deleted so the file cannot affect the other tests running in the same working
            // directory.
            file.delete();
        }
    }

    @Test
    public void aResponseHoldingAnotherClassIsNotRead() throws Exception {
        // The stub gives the input back as the result data; a java.io.File is refused on reading.
        ScriptRunnerConnectionFactory factory = ScriptRunnerConnectionManager.getInstance()
            .createConnectionFactory(props(stub.getAddress().getPort()));
        ScriptRunnerResult result = run(factory, Collections.singletonMap("k", new File("data")));
        // A refused class shows up as this exit status with null result data, not as a thrown
        // exception.
        assertEquals(-20003, result.getExitStatus());
        assertNull(result.getResultData());
    }

    @Test(expected = ScriptRunnerException.class)
    public void missingFactoryClassFails() throws Exception {
        Properties p = props(stub.getAddress().getPort());
        p.setProperty(ScriptRunnerConnectionManager.KEY_FACTORY_CLASS, "com.zenlatix.NoSuchFactory");
        // An unknown factory class name surfaces as ScriptRunnerException from
        // createConnectionFactory itself, before any connection is opened.
        ScriptRunnerConnectionManager.getInstance().createConnectionFactory(p);
    }

}
