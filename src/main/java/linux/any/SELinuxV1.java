/*
 * Gathers SELinux state on a Linux host and returns it as two tabular messages: one for the
 * sestatus summary and one for the lines of /etc/selinux/config. executeV2 runs a fixed sequence:
 * it sets up log4j, then builds one Message per table whose first data row is the column-name
 * header. It then runs sestatus and parses its key/value lines, reads the config file only when
 * that parse produced a status, and appends the data rows. Any exception replaces the message
 * array with a single error message. On both paths, tables still holding only their header get an
 * all-null row, and the messages are logged before they are returned.
 */
package linux.any;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * <h1>Collector called SELinuxV1. </h1>
 */
public class SELinuxV1 extends CollectorV2 {

    //Release number.
    private static final int RELEASE = 1;

    //logging via log4j
    private static final Logger log = Logger.getLogger(SELinuxV1.class);

    //Array containing messages
    protected Message[] messages = null;

    //Collector description
    public static final String DESCRIPTION = "Collector gathering information about SELinux status";

    //Supported operating systems
    public static final String COMPATIBLE_OS[] = {"LINUX"};

    //List of tables
    public static final String TABLENAME[] = {
            "SELINUX_STATUS_V1",
            "SELINUX_CONFIGURATION_V1"
    };

    //Table definitions
    public static final CollectorTable.Column[][] TABLE_DEFINITION = {
            {
                    new CollectorTable.Column("STATUS", Types.VARCHAR, 256),
                    new CollectorTable.Column("CURRENT_MODE", Types.VARCHAR, 256),
                    new CollectorTable.Column("CONFIG_FILE_MODE", Types.VARCHAR, 256)
            },
            {
                    new CollectorTable.Column("CONFIG_FILE", Types.VARCHAR, 1024),
                    new CollectorTable.Column("LINE", Types.VARCHAR, 2048)
            }
    };

    //SELinux status
    private SELinuxStatus selinuxStatus = null;

    //SELinux config file content
    private List<String> SELinuxConfigFile = null;

    //Getters
    @Override
    public CollectorTable[] getTables() {
        // Builds one table per name in TABLENAME, taking its columns from the TABLE_DEFINITION row
        // at the same index, so both arrays must keep the same length and order; initMessages
        // derives its header rows from this.
        CollectorTable[] tables = new CollectorTable[TABLENAME.length];
        for (int i = 0; i < TABLENAME.length; i++) {
            tables[i] = new CollectorTable(TABLENAME[i]);
            for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
                tables[i].addColumn(TABLE_DEFINITION[i][j]);
            }
        }
        return tables;
    }

    @Override
    public Vector getParameters() {
        return new Vector();
    }

    @Override
    public int getReleaseNumber() {
        return RELEASE;
    }

    @Override
    public String[] getCompatibleOS() {
        return COMPATIBLE_OS;
    }

    @Override
    public Message[] executeV2() {
        // Enable Logging via log4j
        try {
            // Order matters: logging comes first so later steps can log, and initMessages must run
            // before fillDataTables, which writes into messages[0] and messages[1].
            initLogging();
            initMessages();
            collectSELinuxInfo();
            fillDataTables();
        } catch (Exception e) {
            // Any exception, whether from logging setup or an IOException reading the config file,
            // discards the partial tables and leaves a one-element array holding the error
            // message.
            fillErrorTable(e);
        } finally {
            // Runs on both paths; on the error path it sees only the error message and adds a null
            // row to it only if its data vector holds exactly one row.
            insertNullRowInEmptyTables();
            logMessages();
        }
        return messages;
    }

    private void fillDataTables() {
        // A null status means sestatus gave no usable key/value line, so both tables stay
        // header-only and later receive a null row.
        if (selinuxStatus != null) {
            /**
             * STATUS
             */
            Vector statusTable = messages[0].getDataVector();
            statusTable.add(new Object[] {selinuxStatus.getStatus(), selinuxStatus.getCurrentMode(),
                    selinuxStatus.getConfigFileMode()});

            Vector configContentTable = messages[1].getDataVector();
            // The list is non-null here because collectSELinuxInfo reads the file whenever the
            // status is non-null; a missing file yields an empty list and no rows.
            for (String line : SELinuxConfigFile) {
                // Blank or whitespace-only lines are skipped, while comment lines are kept; e.g. "
                // SELINUX=enforcing " becomes the row ("/etc/selinux/config",
                // "SELINUX=enforcing").
                if (line.trim().isEmpty()) {
                    continue;
                }
                configContentTable.add(new Object[] {"/etc/selinux/config", line.trim()});
            }
        }
    }

    /**
     * Fill error table with error information.
     */
    private void fillErrorTable(Exception e) {
        log.debug("Fill error table with error information.");
        log.debug("Error: " + e.getMessage(), e);
        messages = new Message[] {errorMessage("Error " + e.getMessage())};
    }


    /**
     * This method gets SELinux status and SELinux config from /etc/selinux/config file.
     */
    private void collectSELinuxInfo() throws IOException {
        // The config file is read only after a successful status parse; otherwise
        // SELinuxConfigFile stays null, and fillDataTables never reads it because it checks the
        // status first.
        selinuxStatus = getSELinuxStatus();
        if (selinuxStatus != null) {
            SELinuxConfigFile = getSELinuxConfigContent();
        }
    }

    /**
     * Get SELinux configuration file.
     *
     * @return List of lines in the file.
     * @throws IOException
     */
    private List<String> getSELinuxConfigContent() throws IOException {
        Path SELinuxConfigPath = Paths.get("/etc/selinux/config");
        List<String> fileContent = new ArrayList<>();
        log.debug(SELinuxConfigPath);
        // An absent file is not treated as an error and returns an empty list; other read failures
        // propagate as IOException to executeV2.
        if (!Files.exists(SELinuxConfigPath)) {
            log.debug(SELinuxConfigPath + " doesn't exist");
            return fileContent;
        }
        fileContent = Files.readAllLines(SELinuxConfigPath);
        return fileContent;
    }

    /**
     * Collect Selinux status.
     *
     * @return SELinuxStatus object.
     */
    private SELinuxStatus getSELinuxStatus() {
        SELinuxStatus selinuxStatus = null;
        Process seProcess = null;
        BufferedReader errorBufferedReader = null;
        BufferedReader inputBufferedReader = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("sestatus");
            seProcess = processBuilder.start();
            // Waits for the command to exit before reading either stream; the exit code is only
            // logged and does not affect parsing.
            int exitCode = seProcess.waitFor();
            log.debug("sestatus exist code: " + exitCode);
            errorBufferedReader = new BufferedReader(new InputStreamReader(seProcess.getErrorStream()));
            List<String> errorMessage = errorBufferedReader.lines().collect(Collectors.toList());
            log.debug("Error message if any: ");
            errorMessage.forEach(log::debug);

            inputBufferedReader = new BufferedReader(new InputStreamReader(seProcess.getInputStream()));
            List<String> outMessage = inputBufferedReader.lines().collect(Collectors.toList());
            if (outMessage.isEmpty()) {
                log.debug("Command output stream is empty");
            } else {
                /**
                 sestatus command output example

                 SELinux status:                 enabled
                 SELinuxfs mount:                /sys/fs/selinux
                 SELinux root directory:         /etc/selinux
                 Loaded policy name:             targeted
                 Current mode:                   enforcing
                 Mode from config file:          enforcing
                 */
                log.debug("Command output: ");
                outMessage.forEach(log::debug);

                log.debug("Remove all empty lines and those with no ':' sign");
                // Lines are trimmed, lowercased, then split on ':'. For example, "Current mode:
                // enforcing" becomes ["current mode", "   enforcing"]. A value that itself
                // contains ':' produces more than two parts and is dropped. So is a "key:" line
                // with an empty value, because split removes trailing empty strings.
                List<String[]> outputLine = outMessage.stream()
                        .filter(line -> line.contains(":"))
                        .map(line -> line.trim().toLowerCase())
                        .map(line -> line.split(":"))
                        .filter(splited -> splited.length == 2)
                        .collect(Collectors.toList());
                log.debug(outputLine);

                for (String[] keyValue : outputLine) {
                    // The status object is created on the first surviving pair, whatever its key,
                    // so output with only unrecognised keys still yields a non-null status with
                    // unset fields, and the config table is then filled.
                    if (selinuxStatus == null) {
                        selinuxStatus = new SELinuxStatus();
                    }
                    String key = keyValue[0].trim();
                    String value = keyValue[1].trim();
                    log.debug("Key: " + key + ", Value: " + value);
                    // Keys and values are lowercase at this point, so stored values are lowercase
                    // too. Unknown keys are ignored, and a repeated key overwrites the earlier
                    // value.
                    if ("selinux status".equals(key)) {
                        selinuxStatus.setStatus(value);
                    } else if ("current mode".equals(key)) {
                        selinuxStatus.setCurrentMode(value);
                    } else if ("mode from config file".equals(key)) {
                        selinuxStatus.setConfigFileMode(value);
                    }
                }
            }
        } catch (Exception e) {
            // Failures to start or read sestatus are only logged, and whatever was built so far
            // (possibly null) is returned, so executeV2 treats this as "no data" rather than an
            // error.
            log.debug(e);
        } finally {
            // Each cleanup step is guarded on its own, so a process or reader left null by an
            // earlier failure does not prevent the remaining cleanup.
            try {
                seProcess.destroy();
            } catch (Exception ignored) {
            }
            try {
                errorBufferedReader.close();
            } catch (Exception ignored) {
            }
            try {
                inputBufferedReader.close();
            } catch (Exception ignored) {
            }
        }
        return selinuxStatus;
    }

    /**
     * Insert null rows in all empty tables.
     */
    private void insertNullRowInEmptyTables() {
        log.debug("Insert null rows for empty tables");
        for (int i = 0; i < messages.length; i++) {
            Vector tableData = messages[i].getDataVector();
            // Size 1 means only the header row added by initMessages. The new row has one null per
            // header column, so no table is returned without a data row.
            if (tableData.size() == 1) {
                String[] header = (String[]) tableData.get(0);
                String[] nullRow = new String[header.length];
                tableData.add(nullRow);
            }
        }
    }

    /**
     * Init all messages using TABLENAME array.
     */
    private void initMessages() {
        log.debug("Init messages...");
        messages = new Message[TABLENAME.length];
        Vector[] columns = new Vector[TABLENAME.length];
        final CollectorTable[] tables = getTables();
        for (int i = 0; i < TABLENAME.length; i++) {
            messages[i] = new Message(TABLENAME[i]);
            // Header names follow column order, so the value arrays added in fillDataTables must
            // list fields in the same order as TABLE_DEFINITION.
            columns[i] = tables[i].getColumns();
            String[] headers = new String[columns[i].size()];
            for (int j = 0; j < columns[i].size(); j++) {
                headers[j] = ((CollectorTable.Column) columns[i].elementAt(j)).getName();
            }
            messages[i].getDataVector().addElement(headers);
        }
        log.debug("Printing empty messages:");
        // Logs the header-only messages before any data is collected.
        logMessages();
    }

    /**
     * Print collected messages.
     */
    protected void logMessages() {
        for (Message message : messages) {
            log.debug(message);
        }
    }

    /**
     * Init log4j.
     */
    private void initLogging() {
        // Resolves against the working directory, using the class's fully qualified name as a
        // folder; for this class that is
        // <user.dir>/scripts/linux.any.SELinuxV1/config/Log4j.properties.
        Path log4jConfigPath = Paths.get(System.getProperty("user.dir"),
                "scripts",
                getClass().getName(),
                "config",
                "Log4j.properties");
        try {
            if (Files.exists(log4jConfigPath)) {
                PropertyConfigurator.configure(log4jConfigPath.toString());
                log.info("Logging initialized with use of log4j properties file: " + log4jConfigPath);
            } else {
                initDefaultLogging();
                log.info("Logging initialized with default setting as log4j properties file is missing or can't be read."
                        + " Logging information will be written to the console."
                        + " log4j config file: " + log4jConfigPath);
            }
        } catch (Exception e) {
            // Configuration failures become IllegalStateException, which executeV2 catches and
            // turns into the error message.
            throw new IllegalStateException("Logging init fail. log4j config file: " + log4jConfigPath, e);
        }
        log.info("Log priority level: " + log.getEffectiveLevel());
    }

    /**
     * Init default log4j configuration.
     */
    private void initDefaultLogging() {
        ConsoleAppender console = new ConsoleAppender();
        String PATTERN = "%d{dd.MMM.yyyy HH:mm:ss} [%-5p] %c %x - %m%n";
        console.setLayout(new PatternLayout(PATTERN));
        // Threshold ALL lets this appender pass every event; the loggers' effective level still
        // decides what reaches it.
        console.setThreshold(Level.ALL);
        console.activateOptions();
        LogManager.getRootLogger().addAppender(console);
    }

    public static void main(String[] args) {
        SELinuxV1 seLinuxV1 = new SELinuxV1();
        Message[] results = seLinuxV1.executeV2();
        // Standalone entry point: runs one collection and prints each returned message using its
        // toString.
        Arrays.asList(results).forEach(System.out::println);
    }


}
