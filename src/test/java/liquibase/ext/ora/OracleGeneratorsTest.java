/*
 * Checks the SQL text that SqlGeneratorFactory produces, as Liquibase would ask for it, for PL/SQL
 * creates and drops, SXML drops and script runs against an OracleDatabaseV2. Schema inclusion is
 * off at first and some tests switch it on partway. The helpers give every statement the owner HR,
 * so each expected string shows whether the quoted "HR". prefix was stripped. Anonymous database
 * subclasses replace the SXML and action-log lookups with fixed strings.
 */
package liquibase.ext.ora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import liquibase.database.ext.OracleDatabaseV2;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;
import liquibase.ext.ora.createoraclefunction.CreateFunctionStatement;
import liquibase.ext.ora.createoraclerefconstraint.CreateRefConstraintStatement;
import liquibase.ext.ora.droporaclepublicsynonym.DropPublicSynonymStatement;
import liquibase.ext.ora.droporaclerefconstraint.DropRefConstraintStatement;
import liquibase.ext.ora.droporaclesxml.DropOracleSxmlStatement;
import liquibase.ext.ora.droporacleynonym.DropSynonymStatement;
import liquibase.ext.ora.droporacletypebody.DropTypeBodyStatement;
import liquibase.ext.ora.droporacletypespec.DropTypeSpecStatement;
import liquibase.ext.ora.runoraclescript.RunOracleScriptStatement;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

/**
 * The SQL the generators of the Oracle change types give, as Liquibase asks them for it.
 */
public class OracleGeneratorsTest {

    /**
     * Only the first Sql of the generated array is turned into text.
     */
    private static String sql(SqlStatement statement, OracleDatabaseV2 database) {
        return SqlGeneratorFactory.getInstance().generateSql(statement, database)[0].toSql();
    }

    /**
     * Returns its argument so a statement keeps its own type when built inline; a null source
     * stays null.
     */
    private static <T extends AbstractCommonPlSqlStatement> T plsql(T statement, String name, String source) {
        statement.setObjectName(name);
        statement.setObjectOwner("HR");
        statement.setSource(source);
        return statement;
    }

    /**
     * The type is a name such as TABLE or MATERIALIZED_VIEW, passed through unchanged.
     */
    private static AbstractCommonSxmlStatement drop(String name, String type) {
        DropOracleSxmlStatement statement = new DropOracleSxmlStatement();
        statement.setObjectName(name);
        statement.setObjectOwner("HR");
        statement.setObjectType(type);
        return statement;
    }

    @Test
    public void plSqlCreatePutsBackTheCreateUnlessTheSourceIsAWholeStatement() {
        OracleDatabaseV2 database = new OracleDatabaseV2();
        CreateFunctionStatement function = plsql(new CreateFunctionStatement(), "F", "FUNCTION \"HR\".\"F\" RETURN NUMBER");
        // The source gets CREATE put in front, giving CREATE FUNCTION "HR"."F" RETURN NUMBER, and
        // then the literal "HR". is removed because the schema is not included.
        assertEquals("CREATE FUNCTION \"F\" RETURN NUMBER", sql(function, database));
        function.setReplaceIfExists(true);
        assertEquals("CREATE OR REPLACE FUNCTION \"F\" RETURN NUMBER", sql(function, database));
        database.includeSchema(true);
        // Once the schema is included, the owner prefix is no longer removed.
        assertEquals("CREATE OR REPLACE FUNCTION \"HR\".\"F\" RETURN NUMBER", sql(function, database));
        String constraint = "ALTER TABLE \"HR\".\"EMP\" ADD CONSTRAINT \"FK\" FOREIGN KEY (\"D\") REFERENCES \"HR\".\"DEPT\" (\"ID\")";
        // The source starts with ALTER and whitespace, so it counts as a whole statement and no
        // CREATE is added; with the schema included it comes back unchanged.
        assertEquals(constraint, sql(plsql(new CreateRefConstraintStatement(), "FK", constraint), database));
    }

    @Test
    public void plSqlDropDropsTheObjectOfTheStatementsType() {
        OracleDatabaseV2 database = new OracleDatabaseV2();
        // A null source is allowed for drops; with the schema not included, the expected drops
        // name only the object.
        assertEquals("DROP TYPE \"T\"", sql(plsql(new DropTypeSpecStatement(), "T", null), database));
        assertEquals("DROP TYPE BODY \"T\"", sql(plsql(new DropTypeBodyStatement(), "T", null), database));
        assertEquals("DROP SYNONYM \"S\"", sql(plsql(new DropSynonymStatement(), "S", null), database));
        // The expected table is the one taken from the ALTER TABLE of the source, with its "HR".
        // prefix removed, leaving "EMP".
        assertEquals("ALTER TABLE \"EMP\" DROP CONSTRAINT \"FK\"", sql(plsql(new DropRefConstraintStatement(), "FK",
                "ALTER TABLE \"HR\".\"EMP\" ADD CONSTRAINT \"FK\" FOREIGN KEY (\"D\") REFERENCES \"HR\".\"DEPT\" (\"ID\")"), database));
        database.includeSchema(true);
        assertEquals("DROP SYNONYM \"HR\".\"S\"", sql(plsql(new DropSynonymStatement(), "S", null), database));
        // A public synonym is expected without an owner, even after schema inclusion is switched
        // on.
        assertEquals("DROP PUBLIC SYNONYM \"S\"", sql(plsql(new DropPublicSynonymStatement(), "S", null), database));
    }

    @Test
    public void sxmlDropDropsByTypeOrAltersBackToTheLoggedSxml() {
        // The override returns fixed MATERIALIZED VIEW LOG DDL built from the object name, in
        // place of the database's SXML conversion.
        OracleDatabaseV2 database = new OracleDatabaseV2() {
            @Override
            public String getDdlFromSXML(String sourceSxml, String oName, String oType, String schema) {
                return "CREATE MATERIALIZED VIEW LOG ON \"HR\".\"" + oName + "\" WITH PRIMARY KEY";
            }
        };
        // A table drop is expected to cascade its constraints.
        assertEquals("DROP TABLE \"T\" CASCADE CONSTRAINTS", sql(drop("T", "TABLE"), database));
        // MATERIALIZED_VIEW is expected to become the two words MATERIALIZED VIEW.
        assertEquals("DROP MATERIALIZED VIEW \"MV\"", sql(drop("MV", "MATERIALIZED_VIEW"), database));
        assertEquals("DROP MATERIALIZED VIEW LOG ON \"T\"", sql(drop("T", "MATERIALIZED_VIEW_LOG"), database));

        // With a change id and a logged SXML present, the drop is expected to become the ALTER
        // made from the logged SXML, with the owner stripped.
        OracleDatabaseV2 logged = new OracleDatabaseV2() {
            @Override
            public String getChangeId() {
                return "1";
            }

            @Override
            public String getXmlFromActionsLog() {
                return "<TABLE>before</TABLE>";
            }

            @Override
            public String getAlterDdlFromSXML(String sourceSxml, String destSxml, String oType) {
                return "ALTER " + oType + " \"HR\".\"T\" TO " + destSxml;
            }
        };
        assertEquals("ALTER TABLE \"T\" TO <TABLE>before</TABLE>", sql(drop("T", "TABLE"), logged));
    }

    @Test
    public void scriptsKeepTheirLinesAndLoseTheirOwner() throws Exception {
        OracleDatabaseV2 database = new OracleDatabaseV2();
        Path file = Files.createTempFile("script", ".sql");
        // The script ends in a newline that the expected SQL lacks, and its "HR". prefix is
        // expected to be removed.
        Files.write(file, "CREATE TABLE \"HR\".\"A\"\n(ID NUMBER);\n".getBytes(StandardCharsets.UTF_8));
        RunOracleScriptStatement script = plsql(new RunOracleScriptStatement(), "S", file.toString());
        script.setSourceType("FILE");
        assertEquals("CREATE TABLE \"A\"\n(ID NUMBER);", sql(script, database));
        script.setSourceType("URL");
        // URL mode reads the same file through its file URI, so it must give the same text as FILE
        // mode.
        script.setSource(file.toUri().toString());
        assertEquals("CREATE TABLE \"A\"\n(ID NUMBER);", sql(script, database));
        // In both modes a missing location must raise UnexpectedLiquibaseException whose message
        // names it; fail(type) reports which mode did not throw.
        for (String type : new String[] { "FILE", "URL" }) {
            script.setSourceType(type);
            script.setSource(file.toUri() + ".missing");
            try {
                sql(script, database);
                fail(type);
            } catch (UnexpectedLiquibaseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(".missing"));
            }
        }
        // In string mode the source text itself is run; with the schema included, the owner stays.
        script.setSourceType("string");
        script.setSource("DROP TABLE \"HR\".\"A\"");
        database.includeSchema(true);
        assertEquals("DROP TABLE \"HR\".\"A\"", sql(script, database));
    }
}
