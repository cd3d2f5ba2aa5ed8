/*
 * Exports objects of the connected schema as Liquibase XML changelog files, one per object, plus a
 * controller.xml that includes them. Construction prepares a capture table and the
 * SQLCL_LB_CAPTURE helper package. doSchemaExport then loads that table type by type in rank
 * order, reads each row's metadata, turns it into DDL, parses the object name and dependencies,
 * writes a changelog, and records the file name back into the table. The file_names map is shared
 * across these steps: its insertion order sets the controller's include order, and its flag
 * separates parsed files from unparsable ones. Single-object, ORDS and APEX exports reuse the same
 * template filling in getChangeLog.
 */
package liquibase.ext.ora.generator;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import liquibase.ext.ora.utils.NullOutputStream;
import liquibase.ext.ora.utils.StopWatch;
import liquibase.ext.ora.utils.StringUtils;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExport;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.liquibaseCommand;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Most methods report failures to ctx as formatted messages and return null, false or early, while
 * the public single-object writers also rethrow after reporting.
 */
public class Generator {

    private Connection conn = null;
    private ScriptRunnerContext ctx = null;
    /**
     * Keys are lowercased changelog file names; the value is true for files the controller should
     * include and false for the _BAD_ files. Entries are only ever added, so names written by an
     * earlier export on the same instance still force a numeric suffix on later ones.
     */
    private LinkedHashMap<String,Boolean> file_names = new LinkedHashMap<>();
    /**
     * Arguments handed unchanged to APEXExport.processArgs; stays null until setApexArgs is
     * called.
     */
    private String[] _apexArgs = null;
    /**
     * Shared by the four create and drop helpers, each of which resets its statement and output
     * stream before running it.
     */
    private ScriptExecutor m_executor = null;
    
    /**
     * Template for a single changeSet. %CHANGE_TYPE% appears in both the opening and closing
     * extension tags, %SOURCE% sits inside a CDATA section, and %SOURCE_TYPE% becomes either a
     * sourceType attribute or nothing. getChangeLog fills in every placeholder.
     */
    private String RawChangeLogString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
                                        "<databaseChangeLog \n"+
                                        "\txmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" \n"+
                                        "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n"+
                                        "\txmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\" \n"+
                                        "\txsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog \n"+
                                        "\thttp://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.6.xsd\">\n"+
                                        "\t<changeSet id=\"%ID%\" author=\"%AUTHOR%\">\n"+
                                        "\t\t<n0:%CHANGE_TYPE% "+"objectName=\"%OBJECT_NAME%\" "+"objectType=\"%OBJECT_TYPE%\" "+"ownerName=\"%OWNER_NAME%\" %SOURCE_TYPE% replaceIfExists=\"true\">\n"+
                                        "\t\t\t<n0:source><![CDATA[%SOURCE%]]></n0:source>\n"+
                                        "\t\t</n0:%CHANGE_TYPE%>\n"+
                                        "\t</changeSet>\n"+
                                        "</databaseChangeLog>\n";
    /**
     * writeMasterLog writes this text exactly as it stands; no code here substitutes anything for
     * the {filename.xml} include.
     */
    private String masterXmlString =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+
                                      "<databaseChangeLog\n"+
                                      "  xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"+
                                      "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
                                      "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n"+
                                      "                      http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.1.xsd\">\n"+
                                      "  <include file=\"{filename.xml}\"/> \n"+
                                      "</databaseChangeLog> \n";

    /**
     * Ranks passed to the capture-load call for each type. loadCaptureTable walks the types in
     * insertion order, so type specs are loaded first and object grants last. The double-brace
     * initializer builds an anonymous LinkedHashMap subclass.
     */
    public static LinkedHashMap< String, Integer > ordered_types = new LinkedHashMap<String, Integer >(){{
        put( "TYPE_SPEC", 1 );
        put( "TYPE_BODY", 2 );
        put( "SEQUENCE", 3 );
        put( "CLUSTER", 4 );
        put( "TABLE", 5 );
        put( "MATERIALIZED_VIEW_LOG", 6 );
        put( "MATERIALIZED_VIEW", 7 );
        put( "VIEW", 8 );
        put( "REF_CONSTRAINT", 10 );
        put( "DIMENSION", 11 );
        put( "FUNCTION", 12 );
        put( "PROCEDURE", 13 );
        put( "PACKAGE_SPEC", 14 );
        put( "DB_LINK", 15 ); 
        put( "SYNONYM", 16 );
        put( "INDEX", 17 );
        put( "TRIGGER", 18 ); 
        put( "PACKAGE_BODY", 19 );
        put( "PUBLIC_SYNONYM", 20 );
        put( "OBJECT_GRANT", 21 );
    }};

        /**
         * Leaves a freshly created capture table and a present helper package. An existing table
         * is dropped together with the package and then recreated, so the package check below
         * finds it missing and creates it again. If table creation fails, the method returns
         * before the package step.
         */
        public Generator(Connection connection, ScriptRunnerContext context) {
            // Create the capture table, recreating it if it already exists
            try {
                conn = connection;
                ctx = context;
                m_executor = new ScriptExecutor(conn);
                // A failed existence query also returns false, so creation is still attempted and
                // any real error comes out of createCaptureTable.
                if (!doesExportTableExist()) {
                    createCaptureTable();
                } else {
                    Destroy();
                    createCaptureTable();
                }
            } catch (CustomSqlException e1) {
                ctx.write("createCaptureTable()");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e1.getMessage()));
                // Skips the package step entirely when the table could not be created.
                return;
            }
            // Create the SQLCL_LB_CAPTURE package if it does not exist yet
            try {
                conn = connection;
                ctx = context;
                m_executor = new ScriptExecutor(conn);
                if (!doesExportPackageExist()) {
                    createCapturePackage();
                }
            } catch (CustomSqlException e1) {
                ctx.write("createCapturePackage()");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e1.getMessage()));
            }
        }

        /**
         * Drops the package first, then the table. Each drop swallows its own failure, so a
         * missing package does not stop the table from being dropped.
         */
        public void Destroy() {
            try {
                dropCapturePackage();
            } catch (CustomSqlException e) { }
            try {
                dropCaptureTable();
            } catch (CustomSqlException e) { }
        }

        /**
         * Uses Enum.valueOf as an exact, case-sensitive membership test. For example, "TABLE"
         * gives true, "table" gives false, and "PACKAGE_SPEC" gives false; a null name throws
         * inside valueOf and also gives false. Callers therefore uppercase the name before asking.
         */
        private boolean isSxmlType(String name) {
            try
            {
               SXML_OBJECT_TYPES.valueOf(name);
               return true;
            }
            catch (Exception e)
            {
               return false;
            }
        } 

        /**
         * Types treated as SXML. getObjectFromDb fetches them with the querysxml query and
         * reserializes the XML, and getChangeLog emits them as createSxmlObject changes.
         */
        enum SXML_OBJECT_TYPES {
            AQ_QUEUE, AQ_QUEUE_TABLE, AQ_TRANSFORM, ASSOCIATION, AUDIT, AUDIT_OBJ, CLUSTER, CONTEXT, DEFAULT_ROLE,
            FGA_POLICY, INDEX, JOB, LIBRARY, MATERIALIZED_VIEW, MATERIALIZED_VIEW_LOG, OPERATOR, PROFILE, PROXY,
            REFRESH_GROUP, RESOURCE_COST, RLS_CONTEXT, RLS_GROUP, RLS_POLICY, RMGR_CONSUMER_GROUP,
            RMGR_INTITIAL_CONSUMER_GROUP, RMGR_PLAN, RMGR_PLAN_DIRECTIVE, ROLE, ROLLBACK_SEGMENT, SEQUENCE, TABLE,
            TABLESPACE, TRUSTED_DB_LINK, TYPE, USER, VIEW, XMLSCHEMA, XS_USER, XS_ROLE, XS_ROLESET, XS_ROLE_GRANT,
            XS_SECURITY_CLASS, XS_DATA_SECURITY, XS_ACL, XS_ACL_PARAM, XS_NAMESPACE
        }        

        /**
         * Types whose captured metadata is already DDL text. processCaptureTable uses their
         * metadata directly instead of converting it, and getChangeLog maps each one to the
         * extension change-type name given here.
         */
        private final static HashMap< String, String > ddlChangeTypes = new HashMap< String, String>() {
            private static final long serialVersionUID = 1L;

            {
            put( "CONSTRAINT", "createOracleConstraint" );
            put( "REF_CONSTRAINT", "createOracleRefConstraint" );
            put( "DIMENSION", "createOracleDimension" );
            put( "FUNCTION", "createOracleFunction" );
            put( "PROCEDURE", "createOracleProcedure" );
            put( "PACKAGE_SPEC", "createOraclePackageSpec" );
            put( "PACKAGE_BODY", "createOraclePackageBody" );
            put( "TYPE_SPEC", "createOracleTypeSpec" );
            put( "TYPE_BODY", "createOracleTypeBody" );
            put( "PUBLIC_SYNONYM", "createOraclePublicSynonym" );
            put( "SYNONYM", "createOracleSynonym" );
            put( "OBJECT_GRANT", "createOracleGrant" );
            put( "DB_LINK", "createOracleDbLink" );
            put( "TRIGGER", "createOracleTrigger" );
            }
        };

        static QueryXMLSupport s_xml = null;
        /**
         * Loads the query definitions from cmQueries.xml once, through liquibaseCommand's class
         * loader, and caches them in the static s_xml for all instances. Synchronizing the method
         * makes concurrent first calls share one instance.
         */
        protected synchronized static QueryXMLSupport getXMLQueries()
        {
            if ( s_xml == null )
            {
                s_xml = QueryXMLSupport.getQueryXMLSupport(
                        new MetaResource(liquibaseCommand.class.getClassLoader(),
                                         "oracle/dbtools/raptor/scriptrunner/commands/liquibase/cmQueries.xml" ) );
            }
            return s_xml;
        }

        /**
         * Serializes a parsed DOM back to text through a default identity Transformer;
         * getObjectFromDb uses it for SXML results.
         */
        private String getStringFromDocument(Document doc) throws TransformerException
        {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();
        }    
    
        /**
         * Runs the checkLbPackage query and treats a nonzero first column as "exists". If there
         * are no rows, count stays 0 and the result is false; a SQL error is reported and also
         * returns false.
         */
        private boolean doesExportPackageExist() {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            int count = 0;
            try {
                String packageQuery = getXMLQueries().getQuery("checkLbPackage", conn).getSql();
                stmt = conn.prepareStatement(packageQuery);
                rs = stmt.executeQuery();
                // When several rows come back, the last row's value decides the result.
                while( rs.next() ) {
                    count = rs.getInt(1);
                }
            } catch (SQLException e) {
                ctx.write("doesExportPackageExist");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
                return false;
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                    stmt.close();   
                    }
                } catch (SQLException e) { }
            }
            return (count ==0 ? false : true);
        }

        /**
         * Same pattern as doesExportPackageExist, using the checkLbtable query: nonzero means
         * present, while no rows or an error mean absent.
         */
        private boolean doesExportTableExist() {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            int count = 0;
            try {
                String tableQuery = getXMLQueries().getQuery("checkLbtable", conn).getSql();
                stmt = conn.prepareStatement(tableQuery);
                rs = stmt.executeQuery();
                while( rs.next() ) {
                    count = rs.getInt(1);
                }
            } catch (SQLException e) {
                ctx.write("doesExportTableExist");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
                return false;
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                    stmt.close();   
                    }
                } catch (SQLException e) { }
            }
            return (count ==0 ? false : true);
        }

        /**
         * Copies both SXML documents into temporary CLOBs and calls SQLCL_LB_CAPTURE.getAlterDDL
         * with the object type. It returns the resulting CLOB as a string, an empty string when
         * the function returns NULL, or null after reporting a SQL or IO error. It needs the
         * package the constructor creates.
         */
        public String getAlterDdlFromSXML(String sourceSxml, String destSxml, String oType) {

            StringBuilder sb = new StringBuilder();
            CallableStatement stmt = null;
            try {
                String sxmltoDdlQuery = "{? = call SQLCL_LB_CAPTURE.getAlterDDL(?, ?, ?)}";

                Clob sourceClob = conn.createClob();
                sourceClob.setString(1, sourceSxml);
                Clob destClob = conn.createClob();
                destClob.setString(1, destSxml);
                stmt = conn.prepareCall(sxmltoDdlQuery);
                stmt.registerOutParameter(1, Types.CLOB);
                stmt.setClob(2, sourceClob);
                stmt.setClob(3, destClob);
                stmt.setString(4, oType);
                stmt.execute();
                Clob clob = stmt.getClob(1);
                if (clob != null) {
                    sb.append(StringUtils.clobToString(clob));
                }
                return sb.toString();
            } catch (SQLException e) {
                ctx.write("getAlterDdlFromSXML");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
                return null;
            } catch (IOException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
                return null;
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException e) { }
            }
        }

        /**
         * Same call shape as getAlterDdlFromSXML, but with one document, passed to
         * SQLCL_LB_CAPTURE.xmlToDDL. It returns "" for a NULL result and null on error.
         */
        public String getDdlFromXML(String sourceSxml, String oType) {
            
            StringBuilder sb = new StringBuilder();
            CallableStatement stmt = null;
            try {
                String sxmltoDdlQuery = "{? = call SQLCL_LB_CAPTURE.xmlToDDL(?, ?)}";
                Clob myClob = conn.createClob();
                myClob.setString(1, sourceSxml);
                stmt = conn.prepareCall(sxmltoDdlQuery);
                stmt.registerOutParameter(1, Types.CLOB);
                stmt.setClob(2, myClob);
                stmt.setString(3, oType);
                stmt.execute();
                Clob clob = stmt.getClob(1);
                if (clob != null) {
                    sb.append(StringUtils.clobToString(clob));
                }
                return sb.toString();
            } catch (SQLException e) {
                ctx.write("getDdlFromXML");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
                return null;
            } catch (IOException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
                return null;
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException e) { }
            }
        }

        /**
         * Converts one SXML document to DDL through SQLCL_LB_CAPTURE.sxmlToDDL.
         * processCaptureTable uses it for every type not in ddlChangeTypes. The input CLOB is
         * freed in the finally block along with the statement.
         */
        public String getDdlFromSXML(String sourceSxml, String oType) {
            
            StringBuilder sb = new StringBuilder();
            CallableStatement stmt = null;
            Clob myClob = null;
            try {
                String sxmltoDdlQuery = "{? = call SQLCL_LB_CAPTURE.sxmlToDDL(?, ?)}";
                myClob = conn.createClob();
                myClob.setString(1, sourceSxml);
                stmt = conn.prepareCall(sxmltoDdlQuery);
                stmt.registerOutParameter(1, Types.CLOB);
                stmt.setClob(2, myClob);
                stmt.setString(3, oType);
                stmt.execute();
                Clob clob = stmt.getClob(1);
                if (clob != null) {
                    sb.append(StringUtils.clobToString(clob));
                }
                return sb.toString();
            } catch (SQLException e) {
                ctx.write("getDdlFromSXML");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
                return null;
            } catch (IOException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
                return null;
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (myClob != null) {
                        myClob.free();
                    }
                } catch (SQLException e) { }
            }
        }    

        /**
         * Resolves the name through FileUtils.decodeIfFile and then against ctx's current
         * directory, and overwrites any existing file. The parameter order is fileName, type,
         * name, meta, which differs from the public three-argument overload.
         */
        private void writeChangeLog(String fileName, String type, String name, String meta) throws IOException {
            BufferedWriter writer = new BufferedWriter(new FileWriter(ctx.prependCD(FileUtils.decodeIfFile(fileName)))) ;
            try {
                writer.write(getChangeLog(type, name, meta));
            } finally {
                writer.close();
            }
        }

        /*
         * This code will create a package called SQLCL_LB_CAPTURE which contains code for 
         * managing the capture table as well as code for converting sxml and xml to ddl.
         */
        private void createCapturePackage()  throws CustomSqlException {
            // Runs the package DDL through ScriptExecutor rather than plain JDBC and discards its
            // output into a NullOutputStream. Success or failure is read afterwards from the
            // executor context's properties.
            String createCapturePackage = getXMLQueries().getQuery("createCapturePackage", conn).getSql();
            m_executor.setStmt(createCapturePackage);
            m_executor.setOut( new BufferedOutputStream( new NullOutputStream()) );
            m_executor.run();
            ScriptRunnerContext scriptRunnerContext =  m_executor.getScriptRunnerContext();
            Boolean hasErrors = (Boolean) scriptRunnerContext.getProperties().get("sqldev.error");
            String error = (String) scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
            // The sqldev.error flag marks failure, and the last error message, read from
            // sqldev.last.err.message.forsqlcode, becomes the exception text.
            if (hasErrors) {
                throw new CustomSqlException(error);
            } 
        }

        private void dropCapturePackage() throws CustomSqlException {
            // Same run-and-check sequence as createCapturePackage, using the dropCapturePackage
            // query.
            String dropCapturePackage = getXMLQueries().getQuery("dropCapturePackage", conn).getSql();
            m_executor.setStmt(dropCapturePackage);
            m_executor.setOut( new BufferedOutputStream( new NullOutputStream()) );
            m_executor.run();
            ScriptRunnerContext scriptRunnerContext =  m_executor.getScriptRunnerContext();
            Boolean hasErrors = (Boolean) scriptRunnerContext.getProperties().get("sqldev.error");
            String error = (String) scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
            if (hasErrors) {
                throw new CustomSqlException(error);
            } 
        }
        
        private void dropCaptureTable() throws CustomSqlException {
            // Same run-and-check sequence, using the dropCaptureTable query.
            String dropCaptureTable = getXMLQueries().getQuery("dropCaptureTable", conn).getSql();
            m_executor.setStmt(dropCaptureTable);
            m_executor.setOut( new BufferedOutputStream( new NullOutputStream()) );
            m_executor.run();
            ScriptRunnerContext scriptRunnerContext =  m_executor.getScriptRunnerContext();
            Boolean hasErrors = (Boolean) scriptRunnerContext.getProperties().get("sqldev.error");
            String error = (String) scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
            if (hasErrors) {
                throw new CustomSqlException(error);
            } 
        }
        
        private void createCaptureTable() throws CustomSqlException {
            // Same run-and-check sequence, using the createCaptureTable query; the constructor
            // relies on the thrown CustomSqlException to stop before creating the package.
            String createCaptureTable = getXMLQueries().getQuery("createCaptureTable", conn).getSql();
            m_executor.setStmt(createCaptureTable);
            m_executor.setOut( new BufferedOutputStream( new NullOutputStream()) );
            m_executor.run();
            ScriptRunnerContext scriptRunnerContext =  m_executor.getScriptRunnerContext();
            Boolean hasErrors = (Boolean) scriptRunnerContext.getProperties().get("sqldev.error");
            String error = (String) scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
            if (hasErrors) {
                throw new CustomSqlException(error);
            } 
        }
        
        /*
         * populate the capture table, one call per object type in ordered_types
         */
        private void loadCaptureTable(Boolean log, boolean pubSyns, boolean grants) throws SQLException {

            StopWatch stopWatch = new StopWatch();
            
            String callLoadCapture =  getXMLQueries().getQuery("callLoadCapture", conn).getSql();
            // One prepared call is reused for every type: parameter 1 is the type key and
            // parameter 2 its rank from ordered_types.
            CallableStatement statement = conn.prepareCall(callLoadCapture);
            try {
                for (Map.Entry< String, Integer> entry : ordered_types.entrySet()) {
                    String key = entry.getKey();
                    // Public synonyms are loaded only when pubSyns is set.
                    if (key.equals("PUBLIC_SYNONYM") && !pubSyns)
                        continue;
                    // Grant types are loaded only when grants is set; in ordered_types that
                    // concerns OBJECT_GRANT.
                    if ((key.equals("OBJECT_GRANT") || key.equals("SYSTEM_GRANT") || key.equals("ROLE_GRANT")) && !grants)
                        continue;
                    Integer rank = entry.getValue();                  
                    // A failure for one type is written to ctx and the loop moves on, so the other
                    // types are still captured.
                    try {
                        statement.setString(1, key);
                        statement.setInt(2, rank); 
                        statement.execute();
                        if (log) {
                            // With logging on, records a timing split per type; the final line
                            // below covers the whole method.
                            stopWatch.split("Type - " + key);
                        }    
                    } catch (SQLException e) {
                        ctx.write("type -" + key + " failed");  
                        ctx.write(StringUtils.exceptionToString(e));  
                    }              
                }
            } finally {
                if (statement != null) statement.close();
            }
            if (log) {
                stopWatch.end("Method loadCaptureTable");
            }
        }           
        
        /**
         * Writes the parse results for one captured row, binding name, dependency list, dependency
         * count, file name, sequence and type as parameters 1 to 6 of the updateCaptureTable
         * query. It commits per row. On failure it rolls back and reports without rethrowing, so
         * the declared SQLException can only come from close.
         */
        private void updateCaptureTable(String name, String depList, int depCount, String fileName, int seq, String type) throws SQLException {

            String updateCaptureTable = getXMLQueries().getQuery("updateCaptureTable", conn).getSql();

            PreparedStatement update = null;
            try {
                update = conn.prepareStatement(updateCaptureTable);
                update.setString(1, name);
                update.setString(2, depList);
                update.setInt(3, depCount);
                update.setString(4, fileName);
                update.setInt(5, seq);
                update.setString(6, type);
                update.executeUpdate();
                conn.commit();
            } catch (SQLException e ) {
                try {
                    conn.rollback();
                } catch( SQLException ignore) { }
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
            } finally {
                if (update != null) {
                    update.close();
                }
            }    
        }
        
        private void sortCaptureTable(boolean log) throws SQLException {
            StopWatch stopWatch = new StopWatch();        
            // Runs the sort call after all rows have been processed; a failure is reported, not
            // thrown, so doSchemaExport still goes on to the controller step.
            String query =  getXMLQueries().getQuery("callSortCapture", conn).getSql();
            CallableStatement statement = conn.prepareCall(query);
            try {
                statement.execute();
            } catch( SQLException e ) {
                ctx.write(StringUtils.exceptionToString(e));
            } finally {
                if (statement != null) statement.close();
            }
            if (log) {
                stopWatch.end("Method sortCaptureTable");
            }
        }
        
        /**
         * Reads every captured row (column 1 type, 2 metadata CLOB, 3 sequence) in the order the
         * query returns them. For each row it writes a changelog and then records its results with
         * updateCaptureTable. An IO error on a row stops the whole loop, and later rows are
         * neither written nor updated.
         */
        private void processCaptureTable(boolean log) throws SQLException {
            StopWatch stopWatch = new StopWatch();

            String queryCaptureTable = getXMLQueries().getQuery("queryCaptureTable", conn).getSql();

            PreparedStatement pstatement = conn.prepareStatement(queryCaptureTable);
            ResultSet rs = null;
            Clob meta = null;
            try {
                rs = pstatement.executeQuery();
                int counter = 0;
                int badFile = 0;
                while (rs.next()) {

                    List<String> names = null;
                    List<String> deps = null;
                    String sql = null;
                    String name = null;
                    String depList = null;
                    String clobData = null;
                    String fileName = null;
                    String type = rs.getString(1);
                    meta = rs.getClob(2);
                    int seq = rs.getInt(3);

                    try {
                        // Failing to read the CLOB ends processing of this and all remaining rows;
                        // no update is made for this row.
                        clobData = StringUtils.trim(StringUtils.clobToString(meta));
                    } catch (IOException e) {
                        ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
                        break;
                    }
                    // Types from ddlChangeTypes already hold DDL; only the text "REFERENCING FOR
                    // EACH ROW" is removed before parsing. Other types are converted from SXML
                    // through the helper package.
                    if (ddlChangeTypes.containsKey(type)) {
                        sql = clobData.replace("REFERENCING FOR EACH ROW", "");
                    } else {
                        sql = getDdlFromSXML(clobData, type);
                    }
                    // SqlRecognizer supplies the object names and referenced types. If parsing
                    // throws, names and deps stay null, which later leads to a _BAD_ file unless
                    // the type is one of the unnamed types allowed below.
                    SqlRecognizer recognizer = null;
                    try {
                        recognizer = new SqlRecognizer(sql);
                        names = recognizer.getObjectNames();
                        deps = recognizer.getReferencedTypes();
                    } catch (Exception e) {
                        // written below as a changelog that could not be parsed
                        ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                    }

                    if (names != null && names.size() > 0) {
                        // Only the first recognized name is used, with double quotes stripped, so
                        // "\"EMP\"" becomes EMP.
                        name = names.get(0).replaceAll("\"", "");
                    }

                    if (deps != null && deps.size() > 0) {
                        // Joins the dependencies with commas, strips quotes and uppercases; for
                        // example ["\"DEPT\"", "locs"] becomes "DEPT,LOCS".
                        depList = String.join(",", deps);
                        depList = depList.replaceAll("\"", "").toUpperCase();
                    }

                    if (name != null) {
                        // For EMP of type TABLE this gives emp_table.xml; if that name is already
                        // taken, the loop tries emp_table1.xml, emp_table2.xml and so on until one
                        // is free.
                        fileName = (name + "_" + type + ".xml").toLowerCase();
                        int count = 1;
                        while (file_names.containsKey(fileName)) {
                            fileName = (name + "_" + type + (count++) + ".xml").toLowerCase();
                        }
                        file_names.put(fileName, true);
                    } else if (name == null && (type.equals("REF_CONSTRAINT") || type.equals("ROLE_GRANT")
                            || type.equals("OBJECT_GRANT") || type.equals("SYSTEM_GRANT")
                            || type.equals("MATERIALIZED_VIEW_LOG"))) {

                        // Unnamed rows of these types are numbered with a single counter shared by
                        // all of them over the whole loop. For example, the first REF_CONSTRAINT
                        // becomes ref_constraint0.xml, and an OBJECT_GRANT after it becomes
                        // object_grant1.xml.
                        fileName = (type + counter++ + ".xml").toLowerCase();
                        file_names.put(fileName, true);
                    } else {
                        // Any other unnamed row still gets a file, such as table_bad_0.xml, but it
                        // is flagged false, so it is listed as unparsable and left out of the
                        // controller.
                        fileName = (type + "_BAD_" + (badFile++) + ".xml").toLowerCase();
                        file_names.put(fileName, false);
                    }
                    try {
                        if (name == null) {
                            // Both branches pass the same values; with a null name, getChangeLog
                            // skips the object-name substitution.
                            writeChangeLog(fileName, type, null, clobData);
                        } else {
                            writeChangeLog(fileName, type, name, clobData);
                        }
                    } catch (IOException e) {
                        ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
                        // A write failure stops processing of the remaining rows, and this row's
                        // update is skipped.
                        break;
                    }

                    // Now ones that have comments in the db
                    if (name != null && (type.equalsIgnoreCase("TABLE") || type.equalsIgnoreCase("VIEW"))) {
                        // Now comments:
                        try {
                            String comments = getComments(name);
                            // fileName is replaced here, so for tables and views the name recorded
                            // by updateCaptureTable below is the comments file, even when writing
                            // that file then fails.
                            fileName = (name + "_comments.xml").toLowerCase();
                            writeChangeLog(fileName, "COMMENT", name, comments);
                            file_names.put(fileName, true);
                        } catch (Exception e) {
                        }
                    }

                    // Records a count of 0 when parsing failed and deps is null; seq identifies
                    // the row being updated.
                    updateCaptureTable(name, depList, deps == null ? 0 : deps.size(), fileName, seq, type);
                }
                
            } finally {
                if( pstatement != null ){
                    pstatement.close();
                }
                if( rs != null ){
                    rs.close();
                }
            }
            if (log) {
                stopWatch.end("Method parseCaptureTableRecords");
            }
        }
        
        /**
         * Runs the ddlSetup statement on the same connection and discards its result, then runs
         * querycomments for the object name, concatenating every row's CLOB. It returns "" when
         * there are no rows and throws on any failure, which the caller ignores.
         */
        private String getComments(String oName) throws Exception {
            String querycomments = getXMLQueries().getQuery("querycomments", conn).getSql();
            String ddlSetup = getXMLQueries().getQuery("ddlSetup", conn).getSql();

            StringBuilder sb = new StringBuilder();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement(ddlSetup);
                stmt.executeQuery();
                stmt.close();

                stmt = conn.prepareStatement(querycomments);
                stmt.setString(1,  oName);
                rs = stmt.executeQuery();   
                while (rs.next()) {
                    Clob clob = rs.getClob(1);
                    sb.append(StringUtils.clobToString(clob));
                }
                return sb.toString();
            } finally {
                if( rs != null ){
                    rs.close();
                }
                if ( stmt != null) {
                    stmt.close();
                }
            }           
        }
        
        private String getControllerHeader() {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+
                            "<databaseChangeLog\n"+
                            "  xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"+
                            "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
                            "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n"+
                            "                      http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.1.xsd\">\n";
        }
        
        private String getControllerFooter() {
            return "</databaseChangeLog> \n";
        }
        
        /**
         * For "emp_table.xml" this produces the line: <include file="emp_table.xml"/> indented by
         * two spaces.
         */
        private String getControllerInclude(String fileName) {
            String include = "  <include file=\"%FILE%\"/> \n";
            include = StringUtils.replaceVal("%FILE%", fileName, include);
            return include;
        }
        
        /**
         * Always writes controller.xml in ctx's current directory, overwriting any earlier one,
         * with the includes in list order between the fixed header and footer. An IO error is
         * reported, not thrown.
         */
        private void writeControllerFile(LinkedList<String> files) {
            try {
                String fileName = "controller.xml";
                BufferedWriter writer = new BufferedWriter(new FileWriter(ctx.prependCD(fileName))) ;
                try {
                    writer.write(getControllerHeader());
                    for (String file : files) {
                        writer.write(getControllerInclude(file));
                    }
                    writer.write(getControllerFooter());
                } finally {
                    writer.close();
                }
            } catch (IOException e ) {
                ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            }
        }

        /**
         * Runs the export stages in a fixed order: load, process, sort, then report and write the
         * controller. A SQLException escaping any stage skips the remaining stages, including the
         * controller.
         */
        public void doSchemaExport(boolean report, boolean pubSyns, boolean grants) {
            try {
                ctx.write("\n"+Messages.getString("LB_FLAGS"));
                ctx.write(Messages.getString("LB_GRANTS") +"\t\t"+ grants+"\n");
                ctx.write(Messages.getString("LB_SYNS") +"\t\t"+ pubSyns+"\n");

                loadCaptureTable(report,pubSyns, grants);
                processCaptureTable(report);
                sortCaptureTable(report);
                // Report the files that could not be parsed, then build the controller
                StopWatch stopWatch = new StopWatch();    
                
                // The unparsable-files header and list are printed only when at least one entry is
                // flagged false.
                if (file_names.containsValue(false)) {
                    ctx.write("\n"+Messages.getString("LB_NO_PARSE"));
                    for (Map.Entry< String, Boolean> entry : file_names.entrySet()) {
                        String key = entry.getKey();
                        Boolean state = entry.getValue();
                        if (!state) {
                            ctx.write( key+"\n");					
                        }
                    }
                }
                
                // Build the controller
                LinkedList<String> includes = new LinkedList<>();
                // Includes follow file_names insertion order, which is the processing order, and
                // also cover any files recorded by earlier exports on this instance.
                for (Map.Entry< String, Boolean> entry : file_names.entrySet()) {
                    String key = entry.getKey();
                    Boolean state = entry.getValue();
                    if (state) {
                        includes.add(key);
                    }
                }
                writeControllerFile(includes);
                if (report) {
                    stopWatch.end("Method createExportChangeLogs");
                }
            } catch (SQLException e) {
                ctx.write("createExportChangeLogs");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
            }  
        }
        
        /**
         * Fetches one object's definition: SXML types use querysxml, public synonyms and public
         * database links use queryddlPublic with owner PUBLIC, and everything else uses queryddl.
         * SXML text is parsed and reserialized. DDL text has "CREATE OR REPLACE " removed and
         * leading whitespace trimmed.
         */
        public String getObjectFromDb(String oType, String oName) throws Exception {
            String objectType = oType.toUpperCase();
            PreparedStatement pstatement = null;
            ResultSet rs = null;
            String result = null;
            try {
                if (isSxmlType(objectType.toUpperCase())) {
                    String querysxml = getXMLQueries().getQuery("querysxml", conn).getSql();
                    pstatement = conn.prepareStatement(querysxml);

                } else {
                    // PUBLIC_SYNONYM is queried as type SYNONYM with parameter 3 set to PUBLIC, so
                    // the bound values become SYNONYM, name, PUBLIC.
                    if (objectType.equals("PUBLIC_SYNONYM")) {
                        String queryddl = getXMLQueries().getQuery("queryddlPublic", conn).getSql();
                        pstatement = conn.prepareStatement(queryddl);
                        objectType = "SYNONYM";
                        pstatement.setString(3, "PUBLIC");
                    } else if (objectType.equals("PUBLIC_DB_LINK")) {
                        // PUBLIC_DB_LINK becomes DB_LINK under owner PUBLIC, the same way as
                        // public synonyms.
                        String queryddl = getXMLQueries().getQuery("queryddlPublic", conn).getSql();
                        pstatement = conn.prepareStatement(queryddl);
                        objectType = "DB_LINK";
                        pstatement.setString(3, "PUBLIC");            
                    } else {
                        String queryddl = getXMLQueries().getQuery("queryddl", conn).getSql();
                        pstatement = conn.prepareStatement(queryddl);
                    }
                }
                
                // Parameters 1 and 2 are bound after the branch so they carry the renamed type;
                // parameter 3 was set only on the public query.
                pstatement.setString(1, objectType);
                pstatement.setString(2, oName);

                rs = pstatement.executeQuery();   
                // Only the last row's value is kept; with no rows, result stays null.
                while (rs.next()) {
                    result = rs.getString(1);
                }

                // The check uses the caller's type rather than the renamed one; the renamed public
                // types are not SXML types either way.
                if (isSxmlType(oType.toUpperCase())) {

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Do not resolve external entities or DTDs
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(result));
                    Document doc = db.parse(is);  
                    return getStringFromDocument(doc);

                } else {
                    // For example, "CREATE OR REPLACE VIEW V AS ..." becomes "VIEW V AS ...", and
                    // ltrim then removes any leading whitespace.
                    result = StringUtils.replaceVal("CREATE OR REPLACE ", "", result);
                    return StringUtils.ltrim(result);
                }
            } finally {
                if( rs != null ){
                    rs.close();
                }
                if ( pstatement != null) {
                    pstatement.close();
                }
            }           
        }

        /**
         * Lowercases the given name, so "Master.XML" is written as master.xml in ctx's current
         * directory, overwriting any existing file.
         */
        public void writeMasterLog(String name) throws IOException {
            BufferedWriter writer = new BufferedWriter(new FileWriter(ctx.prependCD(name.toLowerCase()))) ;
            try {
                writer.write(masterXmlString);
            } finally {
                writer.close();
            }
        }

        /**
         * Public single-object export. The arguments are type, name and file, in a different order
         * from the private overload. A null or empty definition prints LB_NO_OBJECT and writes no
         * file; a lookup exception prints the same message and is rethrown.
         */
        public void writeChangeLog(String oType, String oName, String fileName) throws Exception {
            
            String ddlXml = null;
            try {
                ddlXml = getObjectFromDb(oType, oName);
                if (ddlXml == null || ddlXml.length() == 0 ) {
                    ctx.write(Messages.getString("LB_NO_OBJECT"));
                    return;
                }
            } catch (Exception e) {
                ctx.write(Messages.getString("LB_NO_OBJECT"));
                throw e;
            }
            // Calls the private overload, whose first argument is the file name; oType then
            // chooses the change type in getChangeLog.
            writeChangeLog(fileName, oType, oName, ddlXml);
        }

        /**
         * Exports one REST module when module is non-null, otherwise the whole schema, and writes
         * the returned script as one SCRIPT change named ordsRestExport. SQL and IO errors are
         * reported and rethrown.
         */
        public void writeOrdsChangeLog(String fileName, String module, boolean enable, boolean privs) throws SQLException, IOException {
            CallableStatement stmt = null;
            Clob script = null;
            try {
                if (module != null) {
                    // Each CASE turns a bound int into a PL/SQL BOOLEAN, where 0 means TRUE; so
                    // enable=true binds 0 and enable=false binds 1.
                    String ordsQuery = "begin ? := ords_export.export_module(P_MODULE_NAME => ?, P_INCLUDE_ENABLE_SCHEMA => case when ?=0 then true else false end, P_INCLUDE_PRIVS => case when ?=0 then true else false end); end;";
                    stmt = conn.prepareCall(ordsQuery);
                    stmt.registerOutParameter(1, Types.CLOB);
                    stmt.setString(2, module);
                    stmt.setInt(3, (enable ? 0 : 1));
                    stmt.setInt(4, (privs ? 0 : 1));
                } else {
                    String ordsQuery = "begin ? := ords_export.export_schema(P_INCLUDE_ENABLE_SCHEMA => case when ?=0 then true else false end , P_INCLUDE_PRIVS => case when ?=0 then true else false end); end; ";
                    stmt = conn.prepareCall(ordsQuery);
                    stmt.registerOutParameter(1, Types.CLOB);
                    stmt.setInt(2, (enable ? 0 : 1));
                    stmt.setInt(3, (privs ? 0 : 1));
                }

                stmt.execute();
                script = stmt.getClob(1);
                writeChangeLog(fileName, "SCRIPT", "ordsRestExport", StringUtils.clobToString(script));
            } catch (SQLException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
                throw e;
            } catch (IOException io) {
                ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), io.getMessage()));
                throw io;
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }

        /**
         * Requires setApexArgs to be called first. Invalid arguments print usage and return
         * without writing anything. Otherwise each exported CLOB becomes its own SCRIPT changelog
         * named apexObject. Any exception is reported and rethrown.
         */
        public void writeApexChangeLog() throws Exception {
            APEXExport genApex = new APEXExport(true);
            genApex.setConnection(conn);
            genApex.setOutStream(ctx.getOutputStream());
            try {
                genApex.processArgs(_apexArgs);
                if (!genApex.isValid()) {
                    ctx.write(genApex.commonUsage());
                    return;
                }
                genApex.export();

                LinkedHashMap<String,Clob> data = genApex.getClobData();
                LinkedList<String> files = new LinkedList<>();

                for (Map.Entry< String, Clob> item: data.entrySet()) {
                    String fileName = item.getKey();
                    // String.replace changes every ".sql" in the key, so f100.sql is written as
                    // f100.xml.
                    fileName = fileName.replace(".sql", ".xml");
                    files.add(fileName);
                    Clob script = item.getValue();
                    writeChangeLog(fileName, "SCRIPT", "apexObject", StringUtils.clobToString(script));
                }

                // Build the controller
                if (data.size() > 1) {
                    writeControllerFile(files);
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), "controller.xml"));
                } else {
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"),  files.get(0)));                
                }
            } catch (Exception e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                throw e;
            } 
        }

        /**
         * Fills RawChangeLogString for one object. The owner comes from conn.getSchema, and a
         * failure there returns null. Each call gets a random UUID as its changeSet id and
         * "Generated" as the author, so exporting the same object twice gives different ids. The
         * type chooses the change: SXML types give createSxmlObject, COMMENT and SCRIPT give
         * runOracleScript with sourceType="STRING", and other types use the ddlChangeTypes lookup.
         */
        private String getChangeLog(String oType, String oName, String ddlXml) {
            String schema = "";
            try {
                schema = conn.getSchema();
            } catch (SQLException e) {
                ctx.write("getChangeLog");
                ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
                return null;
            }
            
            String change = StringUtils.replaceVal("%ID%", UUID.randomUUID().toString(), RawChangeLogString);
            if (change != null) {
                change = StringUtils.replaceVal("%AUTHOR%", "Generated", change);
                if (oName != null) {
                    // Quotes are stripped from the object name, so "\"EMP\"" is written as
                    // objectName="EMP".
                    change = StringUtils.replaceVal("%OBJECT_NAME%", oName.replaceAll("\"",""), change);
                }
                if (oType != null) {
                    change = StringUtils.replaceVal("%OBJECT_TYPE%", oType, change);
                }
                if (schema != null) {
                    change = StringUtils.replaceVal("%OWNER_NAME%", schema, change);
                }
    
                // The source is inserted as-is inside the template's CDATA section.
                change = StringUtils.replaceVal("%SOURCE%", ddlXml, change);
    
                if (isSxmlType(oType.toUpperCase())) {
                    change = StringUtils.replaceVal("%CHANGE_TYPE%", "createSxmlObject", change);
                } else {
                    if (oType.equalsIgnoreCase("COMMENT")) {
                        change = StringUtils.replaceVal("%CHANGE_TYPE%", "runOracleScript", change);
                        change = StringUtils.replaceVal("%SOURCE_TYPE%", "sourceType=\"STRING\"", change);                    
                    } else if (oType.equalsIgnoreCase("SCRIPT")) {
                        change = StringUtils.replaceVal("%CHANGE_TYPE%", "runOracleScript", change);
                        change = StringUtils.replaceVal("%SOURCE_TYPE%", "sourceType=\"STRING\"", change);
                    } else {
                        // For example, TRIGGER becomes createOracleTrigger; a type found neither
                        // in the SXML set nor in this map gets a null lookup value.
                        change = StringUtils.replaceVal("%CHANGE_TYPE%", ddlChangeTypes.get(oType), change);   
                    }
                }  
                // Clears the attribute placeholder for every path that did not set a sourceType
                // above.
                change = StringUtils.replaceVal("%SOURCE_TYPE%", "", change);    
            }
            return change;
        }

        /**
         * Stores the arguments that writeApexChangeLog later passes to APEXExport.processArgs.
         */
        public void setApexArgs(String[] apexArgs) {
            _apexArgs = apexArgs;
        }
}
