/*
 * Checks the Oracle change types: the SQL each one gives through updatesql, and the objects and
 * DATABASECHANGELOG_ACTIONS rows that update leaves. The last test bypasses the lb command and
 * calls Liquibase's Database directly with a change set built in code, to check the action log for
 * both execution and rollback.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static oracle.dbtools.raptor.scriptrunner.commands.liquibase.LbSession.changelog;
import static oracle.dbtools.raptor.scriptrunner.commands.liquibase.LbSession.plsql;
import static oracle.dbtools.raptor.scriptrunner.commands.liquibase.LbSession.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.Test;

import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.ext.ora.createoraclesynonym.CreateSynonymChange;

/**
 * The Oracle change types, in changelogs run by update and updatesql.
 */
public class OracleChangeTypesTest {

    // written the way Generator.getChangeLog writes a change
    private static String generated(String change, String name, String type, String source) {
        // Keeps the double space and newlines of generated output, so the parser is exercised on
        // that exact layout.
        return "<n0:" + change + " objectName=\"" + name + "\" objectType=\"" + type + "\" ownerName=\"HR\"  replaceIfExists=\"true\">\n"
                + "<n0:source><![CDATA[" + source + "]]></n0:source>\n</n0:" + change + ">";
    }

    @Test
    public void generatedChangeTypesGiveTheirSql() throws Exception {
        changelog("generated.xml",
                generated("createOracleFunction", "F1", "FUNCTION", "FUNCTION \"HR\".\"F1\" RETURN NUMBER IS BEGIN RETURN 1; END;"),
                generated("createOracleGrant", "G1", "OBJECT_GRANT", "GRANT SELECT ON \"HR\".\"T1\" TO \"SCOTT\""),
                generated("createOracleTrigger", "TR1", "TRIGGER", "EDITIONABLE TRIGGER \"HR\".\"TR1\" BEFORE INSERT ON \"HR\".\"T1\" BEGIN NULL; END;"),
                generated("createOraclePackageBody", "P1", "PACKAGE_BODY", "PACKAGE BODY \"HR\".\"P1\" AS END;"),
                generated("createOracleTypeSpec", "TY1", "TYPE_SPEC", "TYPE \"HR\".\"TY1\" AS OBJECT (A NUMBER);"),
                generated("createOracleDbLink", "L1", "DB_LINK", "CREATE DATABASE LINK \"L1\" USING 'X'"));
        // The statements are printed back to back with no separator, between one leading and one
        // trailing newline. CREATE OR REPLACE is added to the PL/SQL and type sources but not to
        // the grant or the link, whose sources are already complete. Every "HR". qualifier is
        // removed.
        assertEquals("\nCREATE OR REPLACE FUNCTION \"F1\" RETURN NUMBER IS BEGIN RETURN 1; END;"
                + "GRANT SELECT ON \"T1\" TO \"SCOTT\""
                + "CREATE OR REPLACE EDITIONABLE TRIGGER \"TR1\" BEFORE INSERT ON \"T1\" BEGIN NULL; END;"
                + "CREATE OR REPLACE PACKAGE BODY \"P1\" AS END;"
                + "CREATE OR REPLACE TYPE \"TY1\" AS OBJECT (A NUMBER);"
                + "CREATE DATABASE LINK \"L1\" USING 'X'\n", new LbSession("generated").run("lb updatesql generated.xml"));
    }

    @Test
    public void updateAppliesConstraintUrlScriptAndSxmlDrop() throws Exception {
        // The temporary file's URI becomes the source of a URL script.
        Path script = Files.createTempFile("url", ".sql");
        Files.write(script, "-- made by a script at a URL\nCREATE TABLE URL_T (ID NUMBER(3))\n".getBytes(StandardCharsets.UTF_8));
        // Numbering: change sets 1 to 3 are the tables, 4 is the constraint, 5 the URL script and
        // 6 the SXML drop of T3.
        changelog("apply.xml", table("T1"), table("T2"), table("T3"),
                plsql("createOracleConstraint", "FK_T1", "ALTER TABLE \"HR\".\"T1\" ADD CONSTRAINT \"FK_T1\" FOREIGN KEY (\"REF_ID\") REFERENCES \"HR\".\"T2\" (\"ID\")"),
                "<n0:runOracleScript objectName=\"URL\" ownerName=\"HR\" sourceType=\"URL\"><n0:source>" + script.toUri() + "</n0:source></n0:runOracleScript>",
                "<n0:dropSxmlObject objectName=\"T3\" ownerName=\"HR\" objectType=\"TABLE\"/>");
        LbSession lb = new LbSession("apply");
        lb.run("lb update apply.xml");
        // Constraint type R confirms FK_T1 was created as a foreign key.
        assertEquals("FK_T1|R\n", lb.query("SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE FROM ALL_CONSTRAINTS WHERE TABLE_NAME = 'T1' AND CONSTRAINT_TYPE = 'R'"));
        assertEquals("T1\nT2\nURL_T\n", lb.query("SELECT OBJECT_NAME FROM USER_OBJECTS WHERE OBJECT_NAME IN ('T1', 'T2', 'T3', 'URL_T') ORDER BY 1"));
        // The URL script is logged verbatim, comment included. Dropping an SXML TABLE becomes DROP
        // TABLE "T3" CASCADE CONSTRAINTS.
        assertEquals("apply.xml-4|ALTER TABLE \"T1\" ADD CONSTRAINT \"FK_T1\" FOREIGN KEY (\"REF_ID\") REFERENCES \"T2\" (\"ID\")\n"
                + "apply.xml-5|-- made by a script at a URL\nCREATE TABLE URL_T (ID NUMBER(3))\n"
                + "apply.xml-6|DROP TABLE \"T3\" CASCADE CONSTRAINTS\n",
                lb.query("SELECT ID, SQL FROM DATABASECHANGELOG_ACTIONS ORDER BY ID"));
    }

    @Test
    public void sxmlCreateReportsTheOracleCallItLacks() throws Exception {
        changelog("sxml.xml", "<n0:createSxmlObject objectName=\"T9\" ownerName=\"HR\" objectType=\"TABLE\"><n0:source><![CDATA["
                + "<TABLE xmlns=\"http://xmlns.oracle.com/ku\" version=\"1.0\"><SCHEMA>HR</SCHEMA><NAME>T9</NAME></TABLE>]]></n0:source></n0:createSxmlObject>");
        String out = new LbSession("sxml").run("lb update sxml.xml");
        // The create calls SQLCL_LB_CAPTURE.sxmlToDDL. Since that is absent, the error is printed
        // after the method name getDdlFromSXML.
        assertTrue(out, out.contains("getDdlFromSXMLSQL error: ") && out.contains("SQLCL_LB_CAPTURE.sxmlToDDL("));
    }

    @Test
    public void actionLogKeepsTheChangeSetIdOfUpdateAndRollback() throws Exception {
        LbSession lb = new LbSession("actions");
        lb.execute("CREATE TABLE T1 (ID NUMBER(3))");
        // Liquibase picks the Database implementation that matches this connection.
        Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(lb.conn));
        // a change set that no XML parser made, as a formatted SQL changelog's
        ChangeSet changeSet = new ChangeSet("made-in-code", "test", false, false, "none.sql", null, null, null);
        CreateSynonymChange change = new CreateSynonymChange();
        change.setObjectName("S");
        change.setOwnerName("HR");
        change.setReplaceIfExists(true);
        change.setSource("SYNONYM \"HR\".\"S\" FOR T1");
        // Attaching the change to the change set is what gives its action rows the id
        // made-in-code.
        changeSet.addChange(change);
        // The synonym is created and then dropped, and each execution writes its own action row.
        database.executeStatements(change, null, new ArrayList<>());
        database.executeRollbackStatements(change, new ArrayList<>());
        // Ordering by the SQL text puts the CREATE before the DROP.
        assertEquals("made-in-code|CREATE OR REPLACE SYNONYM \"S\" FOR T1\nmade-in-code|DROP SYNONYM \"S\"\n",
                lb.query("SELECT ID, SQL FROM DATABASECHANGELOG_ACTIONS ORDER BY CAST(SQL AS VARCHAR(100))"));
        // No S remains after the rollback.
        assertEquals("0\n", lb.query("SELECT COUNT(*) FROM USER_OBJECTS WHERE OBJECT_NAME = 'S'"));
    }
}
