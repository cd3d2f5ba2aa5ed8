/*
 * Drives the lb command's generating jobs through LbSession.run, which returns everything the
 * command printed, and checks that text along with the files written to the working directory.
 * Each test passes its own database name to LbSession. The generated files are looked up by name
 * in the shared working directory, so the tests delete the ones they expect before running.
 * withMetadata adds SQL functions under a DBMS_METADATA schema that build DDL or SXML from their
 * arguments, which lets genobject produce real changelogs. Where the database lacks a package, the
 * tests assert on the printed SQL error, which names the call the job attempted.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static oracle.dbtools.raptor.scriptrunner.commands.liquibase.LbSession.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import liquibase.ext.ora.generator.GeneratorTest;

/**
 * The generating jobs (genobject, ORDS, APEX, genschema). The stand-in database has no
 * DBMS_METADATA, ORDS, APEX or PL/SQL: they report that call's error, and genobject is also
 * run against functions that answer for DBMS_METADATA from their arguments.
 */
public class GeneratorJobsTest {

    /**
     * Returns a session whose database answers DBMS_METADATA calls with text made from the
     * arguments, so the expected changelog content can be predicted exactly.
     */
    private static LbSession withMetadata(String database) throws Exception {
        LbSession lb = new LbSession(database);
        lb.execute("CREATE SCHEMA DBMS_METADATA");
        // The two-argument GET_DDL gives a schema-qualified function body: T='FUNCTION' and N='F1'
        // yield CREATE OR REPLACE FUNCTION "HR"."F1" RETURN NUMBER IS BEGIN RETURN 1; END;.
        lb.execute("CREATE FUNCTION DBMS_METADATA.GET_DDL(T VARCHAR(30), N VARCHAR(128)) RETURNS VARCHAR(1000)"
                + " RETURN 'CREATE OR REPLACE ' || T || ' \"HR\".\"' || N || '\" RETURN NUMBER IS BEGIN RETURN 1; END;'");
        // Overload with a third argument, which is written ahead of the type, followed by the
        // quoted name and a FOR clause naming HR.T1. The public synonym check below relies on this
        // shape.
        lb.execute("CREATE FUNCTION DBMS_METADATA.GET_DDL(T VARCHAR(30), N VARCHAR(128), S VARCHAR(128)) RETURNS VARCHAR(1000)"
                + " RETURN 'CREATE OR REPLACE ' || S || ' ' || T || ' \"' || N || '\" FOR \"HR\".\"T1\"'");
        // GET_SXML wraps the name in an element named after the type: T='TABLE' and N='EMP' give
        // <TABLE ...><SCHEMA>HR</SCHEMA><NAME>EMP</NAME></TABLE>, which the emp_table.xml check
        // looks for.
        lb.execute("CREATE FUNCTION DBMS_METADATA.GET_SXML(T VARCHAR(30), N VARCHAR(128)) RETURNS VARCHAR(1000)"
                + " RETURN '<' || T || ' xmlns=\"http://xmlns.oracle.com/ku\"><SCHEMA>HR</SCHEMA><NAME>' || N || '</NAME></' || T || '>'");
        return lb;
    }

    @Test
    public void genobjectWritesAChangelogOfTheObjectsChangeType() throws Exception {
        // Removes files left by earlier runs, so every read below sees only what this run wrote.
        for (String file : new String[] { "f1_function.xml", "emp_table.xml", "ps_public_synonym.xml" }) {
            Files.deleteIfExists(Paths.get(file));
        }
        LbSession lb = withMetadata("genobject");
        String out = lb.run("lb genobject function f1");
        // The file name is the lowercase object name, an underscore and the lowercase type: f1 and
        // function give f1_function.xml.
        assertTrue(out, out.endsWith("Action successfully completed: f1_function.xml\n"));
        String changelog = read("f1_function.xml");
        assertTrue(changelog, changelog.contains("<n0:createOracleFunction objectName=\"F1\" objectType=\"FUNCTION\" ownerName=\"HR\""));
        // The stored source keeps the owner-qualified DDL but loses its leading CREATE OR REPLACE.
        assertTrue(changelog, changelog.contains("<![CDATA[FUNCTION \"HR\".\"F1\" RETURN NUMBER"));
        // Running the generated file through updatesql puts CREATE OR REPLACE back and drops the
        // "HR". qualifier, so the changelog round-trips to SQL without the owner.
        assertEquals("\nCREATE OR REPLACE FUNCTION \"F1\" RETURN NUMBER IS BEGIN RETURN 1; END;\n", lb.run("lb updatesql f1_function.xml"));

        // A table is fetched as SXML rather than DDL and becomes a createSxmlObject change.
        lb.run("lb genobject table emp");
        changelog = read("emp_table.xml");
        assertTrue(changelog, changelog.contains("<n0:createSxmlObject objectName=\"EMP\" objectType=\"TABLE\"")
                && changelog.contains("<NAME>EMP</NAME>"));
        lb.run("lb genobject public_synonym ps");
        changelog = read("ps_public_synonym.xml");
        assertTrue(changelog, changelog.contains("<n0:createOraclePublicSynonym objectName=\"PS\" objectType=\"PUBLIC_SYNONYM\"")
                && changelog.contains("<![CDATA[PUBLIC SYNONYM \"PS\" FOR"));
    }

    @Test
    public void genobjectOfAnObjectItCantReadWritesNothing() throws Exception {
        Files.deleteIfExists(Paths.get("nothere_view.xml"));
        // Nothing is installed here, so the metadata call fails; the job prints LB_NO_OBJECT and
        // must not create the file.
        String out = new LbSession("genobject-none").run("lb genobject view nothere");
        assertTrue(out, out.endsWith(Messages.getString("LB_NO_OBJECT")));
        assertFalse(Files.exists(Paths.get("nothere_view.xml")));
    }

    @Test
    public void ordsExportsTheSchemaOrTheModuleAsked() throws Exception {
        LbSession lb = new LbSession("ords");
        String out = lb.run("lb genobject ords");
        // The SQL error text includes the statement that failed, so finding export_schema proves
        // the whole schema is exported when no -module is given.
        assertTrue(out, out.contains("SQL error: ") && out.contains("ords_export.export_schema("));
        // Naming a module switches the call to export_module with the module name as
        // P_MODULE_NAME.
        out = lb.run("lb genobject ords -module hr.v1 false");
        assertTrue(out, out.contains("ords_export.export_module(P_MODULE_NAME"));
        // -module with no name after it is treated as a usage error and prints the ORDS help.
        assertTrue(lb.run("lb genobject ords -module").endsWith(Messages.getString("LB_HELP_GENOBJECT_ORDS")));
    }

    @Test
    public void apexExportsTheApplicationAsked() throws Exception {
        LbSession lb = new LbSession("apex");
        String out = lb.run("lb genobject apex -applicationid 100");
        // The application id is echoed in the progress line before the error, and the failed call
        // mentions GET_APPLICATION.
        assertTrue(out, out.contains("Exporting application 100\nError: ") && out.contains("GET_APPLICATION"));
        out = lb.run("lb genobject apex");
        // Without -applicationid the job prints only its help, which lists that option.
        assertTrue(out, out.startsWith(Messages.getString("LB_HELP_GENOBJECT_APEX")) && out.contains("-applicationid <id>"));
    }

    @Test
    public void genschemaGoesOnPastAnObjectItCantParse() throws Exception {
        for (String file : new String[] { "table_bad_0.xml", "f1_function.xml", "controller.xml" }) {
            Files.deleteIfExists(Paths.get(file));
        }
        LbSession lb = new LbSession("genschema-bad");
        // the capture package's loading and sorting, with a table whose SXML the stand-in can't turn into DDL
        lb.execute("CREATE TABLE SQLCL_LB_CAPTURE_TABLE (OBJECT_TYPE VARCHAR(30), TYPE_RANK INT, SEQ INT, META CLOB,"
                + " OBJECT_NAME VARCHAR(128), DEPS VARCHAR(4000), DEP_COUNT INT, FILE_NAME VARCHAR(512), SORT_ORDER INT)");
        lb.execute("CREATE SCHEMA SQLCL_LB_CAPTURE");
        // Inserts a row only for TABLE and FUNCTION, with TYPE_RANK and SEQ both set to the rank
        // passed in. The table row's META, <TABLE/>, has no name to build DDL from, while the
        // function row holds real DDL.
        lb.execute("CREATE PROCEDURE SQLCL_LB_CAPTURE.LOADCAPTURE(IN T VARCHAR(30), IN R INT) MODIFIES SQL DATA"
                + " INSERT INTO HR.SQLCL_LB_CAPTURE_TABLE (OBJECT_TYPE, TYPE_RANK, SEQ, META) SELECT T, R, R, CASE T WHEN 'TABLE'"
                + " THEN '<TABLE/>' ELSE 'CREATE OR REPLACE FUNCTION \"HR\".\"F1\" RETURN NUMBER' END FROM DUAL WHERE T IN ('TABLE', 'FUNCTION')");
        // Copies SEQ into SORT_ORDER, so the written files follow the load order.
        lb.execute("CREATE PROCEDURE SQLCL_LB_CAPTURE.SORTCAPTURE() MODIFIES SQL DATA UPDATE HR.SQLCL_LB_CAPTURE_TABLE SET SORT_ORDER = SEQ");
        // All three flags false; the report test below shows the first two are grants and public
        // synonyms.
        String out = lb.run("lb genschema false false false");
        // The unparseable table is reported as LB_NO_PARSE followed by its file name, and the job
        // carries on to the function.
        assertTrue(out, out.contains(Messages.getString("LB_NO_PARSE") + "table_bad_0.xml\n"));
        assertTrue(read("f1_function.xml").contains("<n0:createOracleFunction objectName=\"F1\""));
        String controller = read("controller.xml");
        // The controller includes only the files that were actually written, so the failed table
        // file is absent.
        assertTrue(controller, controller.contains("<include file=\"f1_function.xml\"/>") && !controller.contains("table_bad_0"));
    }

    @Test
    public void genschemaReportsItsFlagsAndStartsTheCapture() throws Exception {
        // Flags true true are echoed in a tab-aligned report before the capture starts.
        String out = new LbSession("genschema").run("lb genschema true true false");
        assertTrue(out, out.contains("Grants\t\ttrue\nPublic synonyms\t\ttrue\n"));
        // With no capture package, loadCapture fails, and the error is printed straight after the
        // method name createExportChangeLogs.
        assertTrue(out, out.contains("createExportChangeLogsSQL error: ") && out.contains("SQLCL_LB_CAPTURE.loadCapture("));

        // GeneratorTest.main prints directly to System.out, so stdout is swapped here as in
        // LbSession.run; the finally block restores it even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        System.setOut(new PrintStream(written, true));
        try {
            GeneratorTest.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        out = written.toString(StandardCharsets.UTF_8);
        // main runs the capture with both flags false, which the same report format shows.
        assertTrue(out, out.contains("Grants\t\tfalse\nPublic synonyms\t\tfalse\n") && out.contains("SQLCL_LB_CAPTURE.loadCapture("));
    }
}
