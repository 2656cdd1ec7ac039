/*
 * Drives the runner's encryption mode end to end. Each test writes XML confs to a temporary
 * folder, runs the runner there, and checks the exit code, the log text and the files written. It
 * covers the normal path, usage and input errors, and a source that is already encrypted.
 */
package com.zenlatix.ds.common.script.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zenlatix.ds.common.TestSupport;
import com.zenlatix.ds.common.fw.util.Crypto;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runner Main -e, in a child JVM since it ends in System.exit.
 */
public class EncryptTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * Prepends the runner class and -e, then runs in the temporary folder so bare file names
     * resolve there.
     */
    private TestSupport.Result encrypt(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = TestSupport.RUNNER;
        command[1] = "-e";
        System.arraycopy(args, 0, command, 2, args.length);
        return TestSupport.java(tmp.getRoot(), command);
    }

    @Test
    public void encryptsThePasswordOfTheConf() throws Exception {
        write("plain.xml", "<scriptrunner><connection><password>secret</password></connection></scriptrunner>");
        TestSupport.Result r = encrypt("plain.xml", "enc.xml");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.contains("ENCRYPT_SUCCESSFUL"));
        String dest = Files.readString(new File(tmp.getRoot(), "enc.xml").toPath());
        // The password element must gain encrypt="true" and a text that differs from the plain
        // password but decrypts back to it with Crypto.
        Matcher m = Pattern.compile("<password encrypt=\"true\">([^<]+)</password>").matcher(dest);
        assertTrue(dest, m.find());
        assertNotEquals("secret", m.group(1));
        assertEquals("secret", Crypto.decrypt(m.group(1)));
    }

    @Test
    public void refusesWhatItCannotEncrypt() throws Exception {
        write("plain.xml", "<scriptrunner><connection><password>secret</password></connection></scriptrunner>");
        write("other.xml", "<runner><connection><password>secret</password></connection></runner>");
        File existing = write("existing.xml", "");

        // A single file argument is a usage error: exit 1 and the usage text.
        TestSupport.Result usage = encrypt("plain.xml");
        assertEquals(1, usage.exit);
        assertTrue(usage.out, usage.out.contains("ScriptRunner [ <conf_file>"));
        // An existing destination is not overwritten, even when it is empty.
        assertEquals(1, encrypt("plain.xml", existing.getName()).exit);
        assertEquals(1, encrypt("missing.xml", "out1.xml").exit);
        TestSupport.Result root = encrypt("other.xml", "out2.xml");
        assertEquals(1, root.exit);
        assertTrue(root.out, root.out.contains("UNEXPECTED_ROOT_ELEMENT[runner]"));
        // A wrong root element fails before any output file is created.
        assertFalse(new File(tmp.getRoot(), "out2.xml").exists());
    }

    @Test
    public void anEncryptedSourceIsLeftAsItIs() throws Exception {
        write("enc.xml", "<scriptrunner><connection><password encrypt=\"true\">x</password></connection></scriptrunner>");
        // A source already marked encrypt="true" ends with exit 0 and a notice, and writes
        // nothing.
        TestSupport.Result r = encrypt("enc.xml", "again.xml");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.contains("already encrypted"));
        assertFalse(new File(tmp.getRoot(), "again.xml").exists());
    }

}
