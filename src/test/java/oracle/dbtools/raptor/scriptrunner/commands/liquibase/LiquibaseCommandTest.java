/*
 * Types lb lines as a user would and checks the printed output, the database rows read back
 * through LbSession.query, and the files written. Help and error texts are compared with the
 * Messages resource, so wording changes there don't break the tests. Changelogs come from
 * LbSession.changelog, so change set ids follow the file-N pattern seen in the expected rows.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static oracle.dbtools.raptor.scriptrunner.commands.liquibase.LbSession.changelog;
import static oracle.dbtools.raptor.scriptrunner.commands.liquibase.LbSession.plsql;
import static oracle.dbtools.raptor.scriptrunner.commands.liquibase.LbSession.read;
import static oracle.dbtools.raptor.scriptrunner.commands.liquibase.LbSession.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The jobs of the lb command that run on the stand-in database, typed as a user types them.
 */
public class LiquibaseCommandTest {

    /**
     * An Oracle synonym change whose source is qualified with HR; the update and updatesql checks
     * show the qualifier being removed.
     */
    private static final String SYNONYM = plsql("createOracleSynonym", "S", "SYNONYM \"HR\".\"S\" FOR T1");
    /**
     * A STRING script holding two statements; the rollback test shows no rollback is derived for
     * it.
     */
    private static final String SCRIPT = "<n0:runOracleScript objectName=\"SCRIPT\" ownerName=\"HR\" sourceType=\"STRING\">"
            + "<n0:source>CREATE TABLE SCRIPT_T (ID NUMBER(3));\nINSERT INTO SCRIPT_T VALUES (7);</n0:source></n0:runOracleScript>";

    @Test
    public void helpTexts() throws Exception {
        LbSession lb = new LbSession("help");
        String overview = Messages.getString("LB_HELP_OVERVIEW");
        // A bare lb, an unknown subcommand and the long name liquibase with help all print the
        // same overview.
        assertEquals(overview, lb.run("lb"));
        assertEquals(overview, lb.run("lb foo"));
        assertEquals(overview, lb.run("liquibase help"));
        assertEquals(Messages.getString("LB_HELP_UPDATE"), lb.run("lb help update"));
        assertTrue(lb.run("lb help genobject").contains(Messages.getString("LB_OBJECT_TYPES")));
        for (String command : new String[] { "genobject", "update", "diff", "changelogsync" }) {
            assertTrue(command, overview.contains("lb " + command));
        }
    }

    @Test
    public void withoutConnectionOnlyTheNoConnectionMessage() throws Exception {
        LbSession lb = new LbSession("closed");
        // With the connection closed, every subcommand, including help, prints only
        // LB_NO_CONNECTION.
        lb.conn.close();
        assertEquals(Messages.getString("LB_NO_CONNECTION"), lb.run("lb help"));
        assertEquals(Messages.getString("LB_NO_CONNECTION"), lb.run("lb update none.xml"));
    }

    @Test
    public void missingArgumentGivesTheCommandsHelp() throws Exception {
        LbSession lb = new LbSession("args");
        assertEquals(Messages.getString("LB_HELP_UPDATE"), lb.run("lb update"));
        // Repeated spaces between words still select the subcommand.
        assertEquals(Messages.getString("LB_HELP_UPDATESQL"), lb.run("lb   updatesql"));
        // A changelog without a count is not enough for rollback, and two arguments are not enough
        // for diff; both print their help.
        assertEquals(Messages.getString("LB_HELP_ROLLBACK"), lb.run("lb rollback some.xml"));
        assertEquals(Messages.getString("LB_HELP_DIFF"), lb.run("lb diff host:1521/db hr"));
        assertEquals(Messages.getString("LB_HELP_STATUS"), lb.run("lb status"));
        assertEquals(Messages.getString("LB_HELP_LISTLOCKS"), lb.run("lb listlocks"));
    }

    @Test
    public void gencontrolfileWritesTheMasterChangelog() throws Exception {
        Files.deleteIfExists(Paths.get("controller.xml"));
        String out = new LbSession("control").run("lb gencontrolfile");
        assertTrue(out, out.endsWith("Action successfully completed: controller.xml\n"));
        assertTrue(read("controller.xml").contains("<include file=\"{filename.xml}\"/>"));
    }

    @Test
    public void updateAppliesTheChangesAndLogsTheOracleOnes() throws Exception {
        changelog("update.xml", table("T1"), SYNONYM, SCRIPT);
        // Deletes update.xml-* log files from earlier runs, so logs[0] below can only be this
        // run's log.
        for (File log : new File(".").listFiles((dir, name) -> name.startsWith("update.xml-"))) {
            Files.delete(log.toPath());
        }
        LbSession lb = new LbSession("update");
        // A successful update prints nothing but whitespace.
        assertEquals("", lb.run("lb update update.xml").trim());
        assertEquals("7\n", lb.query("SELECT ID FROM SCRIPT_T"));
        // Zero rows through S shows the synonym resolves to the new, empty T1.
        assertEquals("0\n", lb.query("SELECT COUNT(*) FROM S"));
        // Only the Oracle change sets, 2 and 3, get action rows; the plain createTable does not.
        // SQL holds the text with the owner stripped, and SXML stays null.
        assertEquals("update.xml-2|CREATE OR REPLACE SYNONYM \"S\" FOR T1|null\n"
                + "update.xml-3|CREATE TABLE SCRIPT_T (ID NUMBER(3));\nINSERT INTO SCRIPT_T VALUES (7);|null\n",
                lb.query("SELECT ID, SQL, SXML FROM DATABASECHANGELOG_ACTIONS ORDER BY ID"));
        File[] logs = new File(".").listFiles((dir, name) -> name.startsWith("update.xml-") && name.endsWith(".log"));
        assertTrue(read(logs[0].getName()).contains("CREATE OR REPLACE SYNONYM \"S\" FOR T1"));
        // Running the same changelog again applies nothing new, so DATABASECHANGELOG keeps its 3
        // rows.
        assertEquals("", lb.run("lb update update.xml").trim());
        assertEquals("3\n", lb.query("SELECT COUNT(*) FROM DATABASECHANGELOG"));
    }

    @Test
    public void updateStopsAtAnOracleChangeItCantLog() throws Exception {
        changelog("unlogged.xml", table("T1"), SYNONYM);
        LbSession lb = new LbSession("unlogged");
        // An action table with only an ID column makes logging change set 2 fail. The update stops
        // there and reports it as file::id::author, and only change set 1 is recorded.
        lb.execute("CREATE TABLE DATABASECHANGELOG_ACTIONS (ID VARCHAR(10))");
        String out = lb.run("lb update unlogged.xml");
        assertTrue(out, out.contains("Error: Migration failed for change set unlogged.xml::unlogged.xml-2::test"));
        assertEquals("unlogged.xml-1\n", lb.query("SELECT ID FROM DATABASECHANGELOG"));
    }

    @Test
    public void updatesqlPrintsTheSqlWithoutRunningIt() throws Exception {
        changelog("updatesql.xml", SYNONYM);
        LbSession lb = new LbSession("updatesql");
        assertEquals("\nCREATE OR REPLACE SYNONYM \"S\" FOR T1\n", lb.run("lb updatesql updatesql.xml"));
        // A trailing true keeps the owner qualifier in the printed SQL.
        assertEquals("\nCREATE OR REPLACE SYNONYM \"HR\".\"S\" FOR T1\n", lb.run("lb updatesql updatesql.xml true"));
        // updatesql only prints; no object S exists afterwards.
        assertEquals("0\n", lb.query("SELECT COUNT(*) FROM USER_OBJECTS WHERE OBJECT_NAME = 'S'"));
        changelog("updatesql-file.xml", "<n0:runOracleScript objectName=\"F\" ownerName=\"HR\" sourceType=\"FILE\"><n0:source>missing.sql</n0:source></n0:runOracleScript>");
        // A FILE source is read while the SQL is generated, so a missing file surfaces as the
        // NoSuchFileException.
        assertTrue(lb.run("lb updatesql updatesql-file.xml").startsWith("Error: java.nio.file.NoSuchFileException: missing.sql"));
    }

    @Test
    public void rollbackUndoesTheLastChangeSetsOrSaysItCant() throws Exception {
        changelog("rollback.xml", table("T1"), SYNONYM);
        changelog("rollback-script.xml", SCRIPT);
        LbSession lb = new LbSession("rollback");
        lb.run("lb update rollback.xml");
        // A count of 1 undoes only the last change set, the synonym. T1 stays, with one changelog
        // row.
        assertEquals("", lb.run("lb rollback rollback.xml 1").trim());
        assertEquals("T1|TABLE\n", lb.query("SELECT * FROM USER_OBJECTS WHERE OBJECT_NAME IN ('S', 'T1')"));
        assertEquals("1\n", lb.query("SELECT COUNT(*) FROM DATABASECHANGELOG"));
        lb.run("lb update rollback-script.xml");
        // The script change has no rollback, so LB_NO_ROLLBACK is printed instead.
        assertEquals(Messages.getString("LB_NO_ROLLBACK"), lb.run("lb rollback rollback-script.xml 1"));
    }

    @Test
    public void statusListsTheChangeSetsNotApplied() throws Exception {
        changelog("status.xml", table("T1"), table("T2"));
        LbSession lb = new LbSession("status");
        String out = lb.run("lb status status.xml");
        // Unapplied change sets are counted and listed as file::id::author.
        assertTrue(out, out.contains("2 change sets have not been applied") && out.contains("status.xml::status.xml-2::test"));
        lb.run("lb update status.xml");
        assertTrue(lb.run("lb status status.xml").contains("is up to date"));
    }

    @Test
    public void validateReportsTheChangelogValidOrItsErrors() throws Exception {
        changelog("valid.xml", table("T1"));
        changelog("invalid.xml", "<createTable/>");
        LbSession lb = new LbSession("validate");
        assertEquals("No validation errors in valid.xml\n", lb.run("lb validate valid.xml"));
        String out = lb.run("lb validate invalid.xml");
        // The invalid changelog's createTable has no tableName, and the message names the missing
        // attribute.
        assertTrue(out, out.startsWith("Error: ") && out.contains("'tableName' must appear"));
    }

    @Test
    public void changelogsyncWritesTheSqlThatMarksTheChangeSetsApplied() throws Exception {
        changelog("sync.xml", table("T1"));
        Files.deleteIfExists(Paths.get("changelogsync_sync.xml"));
        LbSession lb = new LbSession("sync");
        // The output file is changelogsync_ plus the changelog name; it holds the INSERT
        // statements rather than running them.
        assertEquals("Action successfully completed: changelogsync_sync.xml\n", lb.run("lb changelogsync sync.xml"));
        assertTrue(read("changelogsync_sync.xml").contains("INSERT INTO HR.DATABASECHANGELOG"));
    }

    @Test
    public void locksAreListedAndReleased() throws Exception {
        changelog("locks.xml", table("T1"));
        LbSession lb = new LbSession("locks");
        assertEquals(Messages.getString("LB_NO_LOCKS"), lb.run("lb listlocks locks.xml"));
        // Marks lock row 1 as held by another host directly in the table; listlocks prints id and
        // holder in tab-separated columns.
        lb.execute("UPDATE DATABASECHANGELOGLOCK SET LOCKED = 1, LOCKEDBY = 'other host', LOCKGRANTED = SYSDATE");
        assertEquals("\nID\t\tUSER\n1\t\tother host\n", lb.run("lb listlocks locks.xml"));
        assertEquals("Locks released for locks.xml\n", lb.run("lb releaselocks locks.xml"));
        assertEquals(Messages.getString("LB_NO_LOCKS"), lb.run("lb listlocks locks.xml"));
    }

    @Test
    public void clearchecksumsClearsTheStoredChecksums() throws Exception {
        changelog("checksums.xml", table("T1"));
        LbSession lb = new LbSession("checksums");
        lb.run("lb update checksums.xml");
        // COUNT(MD5SUM) counts only non-null checksums, so clearing them takes it from 1 to 0.
        assertEquals("1\n", lb.query("SELECT COUNT(MD5SUM) FROM DATABASECHANGELOG"));
        assertEquals("Checksums cleared for checksums.xml\n", lb.run("lb clearchecksums checksums.xml"));
        assertEquals("0\n", lb.query("SELECT COUNT(MD5SUM) FROM DATABASECHANGELOG"));
    }

    @Test
    public void diffWritesTheDifferencesWithAnotherDatabase() throws Exception {
        changelog("diff.xml", table("ONLY_HERE"));
        LbSession lb = new LbSession("diff");
        lb.run("lb update diff.xml");
        // Compares with database diff-other and writes diffResult.xml with change sets for what is
        // missing there. A trailing true writes the text report diffResult.txt instead.
        assertEquals("Action successfully completed: diffResult.xml\n", lb.run("lb diff diff-other HR hr"));
        String changes = read("diffResult.xml");
        assertTrue(changes, changes.contains("<createTable tableName=\"ONLY_HERE\">"));
        assertEquals("Action successfully completed: diffResult.txt\n", lb.run("lb diff diff-other HR hr true"));
        String report = read("diffResult.txt");
        // ONLY_HERE is listed as missing from the other database, and no unexpected tables are
        // found.
        assertTrue(report, report.contains("     ONLY_HERE\nUnexpected Table(s): NONE"));
    }
}
