/*
 * Runs the SELinuxV1 collector in a child JVM against a fake sestatus and a fake /etc/selinux,
 * then checks the end of what it prints: the two tables, or a single error row. run writes a
 * script that prints canned text and puts it first on PATH. It also starts the child under unshare
 * -m with a bind mount, so only the child sees a temp folder at /etc/selinux. Each test passes run
 * its own working folder, which is where the logging test puts its Log4j config. The last test
 * instead builds the collector in-process and checks what it tells the framework.
 */
package linux.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorV2.CollectorTable;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SELinuxV1Test {

    /**
     * The leading newline means endsWith matches only when the table name begins a line.
     */
    private static final String STATUS_HEADER = "\nSELINUX_STATUS_V1\n[STATUS, CURRENT_MODE, CONFIG_FILE_MODE]\n";

    private static final String CONFIG_HEADER = "SELINUX_CONFIGURATION_V1\n[CONFIG_FILE, LINE]\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs main in a child JVM in workDir, with a sestatus printing sestatusOutput first on PATH and
     * a temp folder holding config (none when null) mounted on /etc/selinux. Returns its stdout.
     */
    private String run(String sestatusOutput, byte[] config, Path workDir) throws Exception {
        Path bin = tmp.newFolder().toPath();
        Files.write(bin.resolve("output"), sestatusOutput.getBytes(StandardCharsets.UTF_8));
        // The canned text goes through a separate file that the script prints with cat, so it
        // needs no shell quoting.
        Path sestatus = Files.write(bin.resolve("sestatus"), ("#!/bin/sh\ncat '" + bin.resolve("output") + "'\n").getBytes());
        sestatus.toFile().setExecutable(true);
        Path etc = tmp.newFolder().toPath();
        if (config != null) {
            Files.write(etc.resolve("config"), config);
        }
        // A bind mount needs an existing target, so the folder is created on the host first; this
        // is a no-op when it already exists.
        Files.createDirectories(Paths.get("/etc/selinux"));
        // In the sh -c script, $0 is the temp folder and $@ is the java command line. exec
        // replaces the shell, so the exit code is java's, and the mount exists only in the new
        // mount namespace.
        ProcessBuilder processBuilder = new ProcessBuilder("unshare", "-m", "sh", "-c",
                "mount --bind \"$0\" /etc/selinux && exec \"$@\"", etc.toString(),
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "linux.any.SELinuxV1");
        // Merging stderr puts log and error text in the returned string, and one stream read to
        // the end cannot stall the child on a full stderr pipe.
        processBuilder.directory(workDir.toFile()).redirectErrorStream(true);
        processBuilder.environment().put("PATH", bin + ":" + System.getenv("PATH"));
        Process process = processBuilder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Output is read fully before waitFor. A non-zero exit fails with the child's output as
        // the message, so even the error case must exit with 0.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    @Test
    public void collectsStatusAndConfigFileWhenSELinuxIsOn() throws Exception {
        // The expected row takes enforcing, so the first of the two Current mode lines wins, and
        // the blank line must not stop the read before Mode from config file.
        String sestatus = "SELinux status:                 enabled\n"
                + "SELinuxfs mount:                /sys/fs/selinux\n"
                + "SELinux root directory:         /etc/selinux\n"
                + "Loaded policy name:             targeted\n"
                + "Current mode:                   enforcing\n"
                + "Current mode:                   permissive: since boot\n"
                + "\n"
                + "Mode from config file:          permissive\n";
        // The expected rows keep the comment line, drop the blank line and trim the spaces around
        // SELINUX=permissive, each paired with the config path.
        String config = "# SELinux config\n\n    SELINUX=permissive  \n";
        String out = run(sestatus, config.getBytes(StandardCharsets.UTF_8), tmp.newFolder().toPath());
        assertTrue(out, out.endsWith(STATUS_HEADER + "[enabled, enforcing, permissive]\n" + CONFIG_HEADER
                + "[/etc/selinux/config, # SELinux config]\n[/etc/selinux/config, SELINUX=permissive]\n"));
    }

    @Test
    public void givesNullRowsAndSkipsConfigFileWithoutStatus() throws Exception {
        byte[] config = "SELINUX=enforcing\n".getBytes(StandardCharsets.UTF_8);
        // Both empty output and an unrecognised line must give an all-null status row and a [null,
        // null] config row, even though a config file exists.
        for (String sestatus : new String[] {"", "SELinux is not supported\n"}) {
            String out = run(sestatus, config, tmp.newFolder().toPath());
            assertTrue(out, out.endsWith(STATUS_HEADER + "[null, null, null]\n" + CONFIG_HEADER + "[null, null]\n"));
            // getSELinuxConfigContent logs the path before reading
            assertFalse(out, out.contains(" - /etc/selinux/config\n"));
        }
    }

    @Test
    public void givesNullConfigRowWithoutConfigFile() throws Exception {
        // With no config file, the config table still gets one [null, null] row, and a status line
        // alone leaves the other two status columns null.
        String out = run("SELinux status:                 disabled\n", null, tmp.newFolder().toPath());
        assertTrue(out, out.endsWith(STATUS_HEADER + "[disabled, null, null]\n" + CONFIG_HEADER + "[null, null]\n"));
    }

    @Test
    public void givesOnlyErrorMessageWhenConfigFileIsNotUtf8() throws Exception {
        // Bytes 0xff and 0xfe never occur in valid UTF-8, so reading the file as UTF-8 must fail.
        String out = run("SELinux status:                 enabled\n", new byte[] {(byte) 0xff, (byte) 0xfe, '\n'},
                tmp.newFolder().toPath());
        // The output must end with one [Error ...] row, and neither table header may appear, so
        // the failure replaces both tables.
        assertTrue(out, out.matches("(?s).*\n\\[Error [^\n]*\\]\n"));
        assertFalse(out, out.contains("\nSELINUX_STATUS_V1\n"));
        assertFalse(out, out.contains("\nSELINUX_CONFIGURATION_V1\n"));
    }

    @Test
    public void logsToFileFromLog4jProperties() throws Exception {
        Path workDir = tmp.newFolder().toPath();
        // The Log4j config is looked up relative to the child's working folder, under
        // scripts/linux.any.SELinuxV1/config.
        Path configDir = Files.createDirectories(workDir.resolve("scripts/linux.any.SELinuxV1/config"));
        Path logFile = workDir.resolve("collector.log");
        Files.write(configDir.resolve("Log4j.properties"), ("log4j.rootLogger=DEBUG, file\n"
                + "log4j.appender.file=org.apache.log4j.FileAppender\n"
                + "log4j.appender.file.File=" + logFile + "\n"
                + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n").getBytes());
        String out = run("SELinux status:                 disabled\n", null, workDir);
        String log = new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Logging initialized with use of log4j properties file"));
        // The start-up message must reach the log file only, not stdout.
        assertFalse(out, out.contains("Logging initialized"));
    }

    @Test
    public void describesItselfToTheFramework() {
        // Built in-process: this test needs no child JVM, sestatus or mount.
        SELinuxV1 collector = new SELinuxV1();
        CollectorTable[] tables = collector.getTables();
        // SELINUX_STATUS_V1's columns, then SELINUX_CONFIGURATION_V1's
        String[][] expected = {{"STATUS", "CURRENT_MODE", "CONFIG_FILE_MODE"}, {"CONFIG_FILE", "LINE"}};
        assertEquals(expected.length, tables.length);
        for (int i = 0; i < tables.length; i++) {
            Vector columns = tables[i].getColumns();
            String[] names = new String[columns.size()];
            for (int j = 0; j < columns.size(); j++) {
                // getColumns returns a raw Vector, so each element is cast to Column to read its
                // name.
                names[j] = ((CollectorTable.Column) columns.get(j)).getName();
            }
            assertArrayEquals(expected[i], names);
        }
        assertEquals(1, collector.getReleaseNumber());
        assertArrayEquals(new String[] {"LINUX"}, collector.getCompatibleOS());
        assertTrue(collector.getParameters().isEmpty());
    }
}
