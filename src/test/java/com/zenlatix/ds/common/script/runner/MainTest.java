/*
 * Runs the script runner end to end in child JVMs against two stub script servers, started once
 * per class. One stub is plain HTTP; the other is HTTPS with a freshly generated self-signed key.
 * Each test writes a conf into its own folder, runs the runner there, and checks the exit code and
 * the order and content of the log lines.
 */
package com.zenlatix.ds.common.script.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenlatix.ds.common.TestSupport;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runner Main in a child JVM, since it ends in System.exit, against the stand-in script server
 * over HTTP and HTTPS.
 */
public class MainTest {

    /**
     * One param whose input k takes the first runner argument after the conf name through %{1};
     * the debug output then shows {k=one}.
     */
    private static final String PARAM = "<params><param project=\"project\" script=\"script\">"
        + "<input key=\"k\">%{1}</input></param></params>";

    /**
     * Class-wide folder for the keystore, shared by the HTTPS stub and all tests.
     */
    @ClassRule
    public static TemporaryFolder shared = new TemporaryFolder();

    /**
     * Per-test working directory of the child JVM, which holds that test's confs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File keystore;

    private static HttpServer http;

    private static HttpServer https;

    @BeforeClass
    public static void startStubs() throws Exception {
        keystore = new File(shared.getRoot(), "stub.p12");
        // keytool makes a one-day RSA key for CN and SAN ip 127.0.0.1. HTTPS host checks on that
        // address therefore pass once the child trusts the keystore.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-validity", "1", "-keystore", keystore.getPath(), "-storepass", "changeit")
            .redirectErrorStream(true).start();
        // Draining keytool's output before waitFor keeps it from blocking on a full pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        // Port 0 lets each stub bind any free port, which is read back through getAddress. The
        // extra keystore path and password make the second stub serve HTTPS.
        http = TestSupport.startStub("0", "root", "secret");
        https = TestSupport.startStub("0", "root", "secret", keystore.getPath(), "changeit");
    }

    @AfterClass
    public static void stopStubs() {
        http.stop(0);
        https.stop(0);
    }

    /**
     * The port comes from the server's bound address, so each conf follows whatever port the stub
     * got.
     */
    private static String conf(HttpServer server, String connection, String rest) {
        return "<scriptrunner><connection><host>127.0.0.1</host><port>" + server.getAddress().getPort()
            + "</port><user>root</user>" + connection + "</connection>" + rest + "</scriptrunner>";
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(new File(tmp.getRoot(), name).toPath(), text);
    }

    private TestSupport.Result run(String... args) throws Exception {
        return TestSupport.java(tmp.getRoot(), args);
    }

    /**
     * The trust-store properties go before the main class, so the child JVM takes them as options
     * and accepts the stub's self-signed certificate.
     */
    private TestSupport.Result runTrusting(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "-Djavax.net.ssl.trustStore=" + keystore.getPath();
        command[1] = "-Djavax.net.ssl.trustStorePassword=changeit";
        System.arraycopy(args, 0, command, 2, args.length);
        return run(command);
    }

    /**
     * A run counts as good when the JVM exits 0, some execution ends with status 0 and the logout
     * is logged.
     */
    private static void assertRan(TestSupport.Result r) {
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.contains("EXECUTION_END|ID=") && r.out.contains("|EXIT_STATUS=0|"));
        assertTrue(r.out, r.out.contains("INFO|SCRIPT_RUNNER|LOGGED_OUT"));
    }

    @Test
    public void runsEachParamOfTheXmlConfWithTheArguments() throws Exception {
        // %{1} and %{2} take the arguments after the conf name, so the first param becomes project
        // pone, script stwo, with input one-two.
        write("conf.xml", conf(http, "<password>secret</password>", "<params>"
            + "<param project=\"p%{1}\" script=\"s%{2}\"><input key=\"k\">%{1}-%{2}</input></param>"
            + "<param project=\"q\" script=\"t\"><option key=\"o\">%{0}</option></param></params>"));
        TestSupport.Result r = run(TestSupport.RUNNER, "conf.xml", "one", "two");
        assertRan(r);
        String[] steps = { "LOGIN_START|SERVER=127.0.0.1|PORT=" + http.getAddress().getPort() + "|USER=root|SSL=false",
            "LOGGED_IN", "EXECUTION_START|ID=", "|SCRIPT_PK=pone/stwo", "EXECUTION_END|", "|SCRIPT_PK=q/t",
            "EXECUTION_END|", "LOGOUT_START", "LOGGED_OUT" };
        // Each search starts where the previous step was found, so the steps must appear in this
        // order.
        int at = 0;
        for (String step : steps) {
            at = r.out.indexOf(step, at);
            assertTrue(step + " in order in " + r.out, at >= 0);
        }
        // Without -Ddebug or a debug property, no DEBUG lines are written.
        assertFalse(r.out, r.out.contains("DEBUG|"));
    }

    @Test
    public void readsScriptrunnerXmlWhenGivenNoArguments() throws Exception {
        write(Main.DEFAULT_XML_FILE, conf(http, "<password>secret</password>", PARAM));
        assertRan(run(TestSupport.RUNNER));
    }

    @Test
    public void readsThe15PropertiesConf() throws Exception {
        // A 1.5 properties conf: host and port in one URI, user and password under security, the
        // script as a path plus a name, and two numbered arguments.
        write("conf.properties", "dataspider.naming.server.uri=127.0.0.1:" + http.getAddress().getPort() + "\n"
            + "dataspider.naming.security.principal=root\n"
            + "dataspider.naming.security.credentials=secret\n"
            + "dataspider.runner.script.path=/home/root/data\n"
            + "dataspider.runner.script.name=/test.xml\n"
            + "dataspider.runner.script.args=2\n"
            + "dataspider.runner.script.args.0=a\n"
            + "dataspider.runner.script.args.1=b\n"
            + "dataspider.runner.script.option.log.xml=true\n");
        // -c reads the file as properties directly, and -Ddebug makes the argument variables
        // visible in the log.
        TestSupport.Result r = run("-Ddebug=true", TestSupport.RUNNER, "-c", "conf.properties");
        assertRan(r);
        // The path names the project with '/' turned into '_', and the name loses its leading '/',
        // as in MigrationUtil.
        assertTrue(r.out, r.out.contains("|SCRIPT_PK=_home_root_data/test.xml"));
        assertTrue(r.out, r.out.contains("argument1=a") && r.out.contains("argument2=b"));
        // Without -c the XML parse fails and the properties are taken.
        assertRan(run(TestSupport.RUNNER, "conf.properties"));
    }

    @Test
    public void runsAConfEncryptedWithE() throws Exception {
        write("plain.xml", conf(http, "<password>secret</password>", PARAM));
        // The -e run writes enc.xml, which the runner then reads and decrypts with no other input.
        assertEquals(0, run(TestSupport.RUNNER, "-e", "plain.xml", "enc.xml").exit);
        assertRan(run(TestSupport.RUNNER, "enc.xml"));
    }

    @Test
    public void runsOverHttps() throws Exception {
        write("conf.xml", conf(https, "<password>secret</password><ssl>true</ssl>", PARAM));
        TestSupport.Result r = runTrusting(TestSupport.RUNNER, "conf.xml");
        assertRan(r);
        assertTrue(r.out, r.out.contains("|SSL=true"));
    }

    @Test
    public void debugFromTheSystemPropertyOrTheConf() throws Exception {
        write("conf.xml", conf(http, "<password>secret</password>", PARAM));
        // -Ddebug=true logs the arguments, each in brackets, and the param's resolved input map.
        TestSupport.Result r = run("-Ddebug=true", TestSupport.RUNNER, "conf.xml", "one");
        assertRan(r);
        assertTrue(r.out, r.out.contains("DEBUG|SCRIPT_RUNNER|ARGS=[conf.xml],[one]"));
        assertTrue(r.out, r.out.contains("DEBUG|SCRIPT_RUNNER|OUTPUT={k=one}"));

        // Here debug comes from a property element of the conf instead of the system property.
        write("debug.xml", conf(http, "<password>secret</password>",
            "<properties><property key=\"debug\">true</property></properties>" + PARAM));
        r = run(TestSupport.RUNNER, "debug.xml", "two");
        assertRan(r);
        assertTrue(r.out, r.out.contains("DEBUG|SCRIPT_RUNNER|OUTPUT={k=two}"));
    }

    @Test
    public void aFailedLoginOrConnectionExitsWithMinus20001() throws Exception {
        write("wrong.xml", conf(http, "<password>wrong</password>", PARAM));
        TestSupport.Result r = run(TestSupport.RUNNER, "wrong.xml");
        // The runner exits with -20001, and the OS reports its low 8 bits: -20001 = -79 * 256 +
        // 223, so the exit code is 223.
        assertEquals(r.out, 223, r.exit);
        assertTrue(r.out, r.out.contains("ScriptRunnerLoginException"));

        int closed;
        // Binding port 0 and closing at once gives a port that nothing listens on, so the runner's
        // connect is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        write("down.xml", conf(http, "<password>secret</password>", PARAM).replace(
            "<port>" + http.getAddress().getPort() + "</port>", "<port>" + closed + "</port>"));
        r = run(TestSupport.RUNNER, "down.xml");
        assertEquals(r.out, 223, r.exit);
        assertTrue(r.out, r.out.contains("ConnectException"));
    }

    @Test
    public void followsARedirectToHttps() throws Exception {
        HttpServer redirector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The redirector drains the request body and answers 307 with the same path on the HTTPS
        // stub, sending no body (-1). A 307 makes the client repeat the same method and body.
        redirector.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            exchange.getResponseHeaders().set("Location",
                "https://127.0.0.1:" + https.getAddress().getPort() + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(307, -1);
            exchange.close();
        });
        redirector.start();
        try {
            write("conf.xml", conf(redirector, "<password>secret</password>", PARAM));
            assertRan(runTrusting(TestSupport.RUNNER, "conf.xml"));
        } finally {
            redirector.stop(0);
        }
    }

    @Test
    public void aNonNumericPortFailsTheXmlConf() throws Exception {
        // A non-numeric port fails reading the XML conf with a NumberFormatException and exit 1.
        write("conf.xml", conf(http, "<password>secret</password>", PARAM).replaceFirst("<port>\\d+</port>", "<port>x</port>"));
        TestSupport.Result r = run(TestSupport.RUNNER, "conf.xml");
        assertEquals(r.out, 1, r.exit);
        assertTrue(r.out, r.out.contains("NumberFormatException"));
    }

}
