/*
 * Exercises MigrationUtil's handling of 1.5 scripts and projects. It covers ScriptPK naming from a
 * path or a ScriptPrimaryKey, display names taken from the bundle, and detection by XML root or
 * zip entry. It also covers the argument variable pattern and main's sample output.
 */
package com.zenlatix.ds.common.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlatix.dataspider.common.script.ScriptPrimaryKey;
import com.zenlatix.ds.common.script.ScriptPK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class MigrationUtilTest {

    @Test
    public void toServistaScriptPKFromPathOrKey() {
        // A path becomes the script name with every '/' turned into '_', all under the shared
        // migrated-scripts project.
        ScriptPK fromPath = MigrationUtil.toServistaScriptPK("/home/root/data/test.xml");
        assertEquals(MigrationUtil.PROJECT_NAME_MIGRATED_SCRIPTS, fromPath.getProjectName());
        assertEquals("_home_root_data_test.xml", fromPath.getScriptName());

        ScriptPrimaryKey key = new ScriptPrimaryKey();
        key.path = "/home/root/project";
        // Here the key's path names the project, with slashes turned into '_', and the name loses
        // its leading '/'.
        key.name = "/test.xml";
        ScriptPK fromKey = MigrationUtil.toServistaScriptPK(key);
        assertEquals("_home_root_project", fromKey.getProjectName());
        assertEquals("test.xml", fromKey.getScriptName());
    }

    @Test
    public void displayNamesTakeTheSuffixFromTheBundle() {
        // The " (1.5 compatible)" suffix comes from messages.properties through Messages, so
        // editing the bundle changes these results.
        assertEquals("Read (1.5 compatible)", MigrationUtil.toCompatResourceDisplayName("Read"));
        assertEquals("Write (1.5 compatible)", MigrationUtil.toCompatOperationDisplayName("Write"));
        assertEquals("MigratedScripts", MigrationUtil.PROJECT_NAME_MIGRATED_SCRIPTS);
    }

    /**
     * Null is rejected up front with IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void displayNameRejectsNull() {
        MigrationUtil.toCompatResourceDisplayName(null);
    }

    @Test
    public void is15ScriptTakesOnlyAResourceRoot() {
        assertTrue(MigrationUtil.is15Script(stream("<resource><script/></resource>")));
        assertFalse(MigrationUtil.is15Script(stream("<scriptrunner/>")));
        // Malformed XML gives false rather than an exception.
        assertFalse(MigrationUtil.is15Script(stream("not xml")));
    }

    @Test
    public void is15ProjectLooksForLsProperties() throws Exception {
        assertTrue(MigrationUtil.is15Project(new ByteArrayInputStream(zip("scripts/a.xml", "ls.properties"))));
        // ls.properties counts only as a top-level entry; the same name inside a folder does not.
        assertFalse(MigrationUtil.is15Project(new ByteArrayInputStream(zip("scripts/ls.properties"))));
    }

    @Test
    public void isScriptArgumentVariableWantsArgumentAndDigits() {
        // Whatever name index 0 produces must pass the check. A name with no digits or with text
        // after the digits fails, and null gives false.
        assertTrue(MigrationUtil.isScriptArgumentVariable(MigrationUtil.toScriptArgumentVariableName(0)));
        assertFalse(MigrationUtil.isScriptArgumentVariable("argument"));
        assertFalse(MigrationUtil.isScriptArgumentVariable("argument1a"));
        assertFalse(MigrationUtil.isScriptArgumentVariable(null));
    }

    @Test
    public void mainPrintsTheScriptNameOfADirectoryPath() {
        // main writes to System.out, so System.out is swapped for a buffer and restored in finally
        // even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            MigrationUtil.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // With no arguments, main converts a built-in sample path, the same one used in the first
        // test.
        assertEquals("* path: _home_root_data_test.xml", out.toString().trim());
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds an in-memory zip of empty entries with the given names; only the names matter to
     * is15Project.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.closeEntry();
            }
        }
        return buf.toByteArray();
    }

}
