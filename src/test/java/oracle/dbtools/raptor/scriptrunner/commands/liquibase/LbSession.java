/*
 * Joins one JDBC connection, as user hr, to one command listener and feeds it typed lines while
 * capturing System.out. The connection is the only state kept between lines: each run builds a
 * fresh ScriptRunnerContext and SQLCommand. query and execute reach the database directly for
 * setup and checks. The static helpers write changelogs to, and read files from, the working
 * directory.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ServiceLoader;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The command joined to a stand-in database connection as SQLcl (and the example) joins them:
 * the listener found through SQLCLService, a typed line, a ScriptRunnerContext.
 */
class LbSession {

    /**
     * Opening of every changelog written by changelog(), which appends the change sets and the
     * closing tag. It declares the n0 prefix that the Oracle change elements built by plsql and
     * the tests use.
     */
    static final String CHANGELOG_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\"\n"
            + " xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
            + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.6.xsd\">\n";

    /**
     * Package-visible so tests can close it or hand it straight to Liquibase.
     */
    final Connection conn;
    private final CommandListener listener;

    LbSession(String database) throws Exception {
        conn = DriverManager.getConnection("jdbc:oracle:thin:@" + database, "hr", "hr");
        // Takes the first SQLCLService found by ServiceLoader (next() throws if none is
        // registered) and makes a new listener through its no-argument constructor, so each
        // session has its own listener.
        listener = ServiceLoader.load(SQLCLService.class).iterator().next().getCommandListener()
                                .getDeclaredConstructor().newInstance();
    }

    /** Types the line and returns what the command wrote. */
    String run(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Output is captured in memory with autoflush, and restored in finally so nothing printed
        // after run returns, or after a failure, is captured.
        System.setOut(new PrintStream(written, true));
        try {
            listener.handleEvent(conn, new ScriptRunnerContext(), new SQLCommand(line));
        } finally {
            System.setOut(out);
        }
        return written.toString(StandardCharsets.UTF_8);
    }

    /** The rows of the query, a line each, the values separated by "|". */
    String query(String sql) throws SQLException {
        StringBuilder rows = new StringBuilder();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // Columns are 1-based. A SQL NULL comes back from getString as null and is
                // appended as the text "null": a row (update.xml-2, the SQL, null) becomes
                // update.xml-2|...|null and a newline.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    rows.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    void execute(String sql) throws SQLException {
        // Used for setup DDL and DML; the statement is closed after a single execute.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /** Writes a changelog of these change sets to the working directory. */
    static void changelog(String file, String... changeSets) throws IOException {
        StringBuilder text = new StringBuilder(CHANGELOG_HEAD);
        // Change set ids are the file name, a dash and a 1-based position, with author test.
        // changelog("update.xml", a, b, c) gives ids update.xml-1 to update.xml-3, which the tests
        // then find in DATABASECHANGELOG and the action log.
        for (int i = 0; i < changeSets.length; i++) {
            text.append("<changeSet id=\"").append(file).append('-').append(i + 1).append("\" author=\"test\">\n")
                .append(changeSets[i]).append("\n</changeSet>\n");
        }
        // Overwrites any file of the same name.
        Files.write(Paths.get(file), text.append("</databaseChangeLog>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /**
     * ID is the primary key, and REF_ID gives the foreign-key constraint test a column to
     * reference from.
     */
    static String table(String name) {
        return "<createTable tableName=\"" + name + "\"><column name=\"ID\" type=\"NUMBER(10)\">"
                + "<constraints primaryKey=\"true\"/></column><column name=\"REF_ID\" type=\"NUMBER(10)\"/></createTable>";
    }

    /**
     * The source goes inside CDATA, so quotes in the DDL need no escaping. Owner HR and
     * replaceIfExists are fixed.
     */
    static String plsql(String change, String name, String source) {
        return "<n0:" + change + " objectName=\"" + name + "\" ownerName=\"HR\" replaceIfExists=\"true\">"
                + "<n0:source><![CDATA[" + source + "]]></n0:source></n0:" + change + ">";
    }
}
