/*
 * Lets Liquibase run changes against Oracle, sending some statements through Oracle's script
 * runner and recording what runs, with the target object's SXML, in a DATABASECHANGELOG_ACTIONS
 * table. executeStatements and executeRollbackStatements store the change set id in changeId. For
 * SXML and PL/SQL changes, executeStatements reads the object's current SXML from the database
 * before anything runs, then passes it to executeWithActionLogging. That method sends statements
 * flagged useScriptRunner to runSqlReturnResult, logging them first, and hands all other
 * statements to the standard Liquibase executor. The Generator helpers convert between SXML or XML
 * and DDL, and every catalog query comes from a lazily loaded, shared XML query resource.
 */
package liquibase.database.ext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import liquibase.change.Change;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.executor.ExecutorService;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.createoraclesxml.CreateOracleSxmlChange;
import liquibase.ext.ora.generator.Generator;
import liquibase.ext.ora.oraclestatement.AbstractOracleStatement;
import liquibase.ext.ora.utils.NullOutputStream;
import liquibase.ext.ora.utils.StringUtils;
import liquibase.logging.LogService;
import liquibase.logging.LogType;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.DatabaseFunction;
import liquibase.statement.SqlStatement;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.liquibaseCommand;

public class OracleDatabaseV2 extends OracleDatabase {

	// Stores the change id being executed
	private String changeId = null;
    /**
     * Set through includeSchema(boolean) and returned by includeSchema(); no code in this class
     * branches on it.
     */
    private boolean includeSchema = false;
    
    /**
     * When non-null, each script-runner statement and its captured output are also written and
     * flushed here.
     */
    public BufferedOutputStream getOutWriter() {
        return m_out;
    }

    public void setOutWriter(BufferedOutputStream m_out) {
        this.m_out = m_out;
    }

	/**
	 * Null means script-runner output only goes to System.out.
	 */
	private BufferedOutputStream m_out = null;

	/**
	 * Default constructor for an object that represents the Oracle database.
	 */
	public OracleDatabaseV2() {
		// Sequence templates take the sequence name in place of %s, so MY_SEQ gives MY_SEQ.nextval
		// and MY_SEQ.currval.
		super.unquotedObjectsAreUppercased = true;
		super.setCurrentDateTimeFunction("SYSTIMESTAMP");
		dateFunctions.add(new DatabaseFunction("SYSDATE"));
		dateFunctions.add(new DatabaseFunction("SYSTIMESTAMP"));
		dateFunctions.add(new DatabaseFunction("CURRENT_TIMESTAMP"));
		super.sequenceNextValueFunction = "%s.nextval";
		super.sequenceCurrentValueFunction = "%s.currval";
	}
	
	/**
	 * Shared by all instances and filled on first use by getXMLQueries.
	 */
	static QueryXMLSupport s_xml = null; 
	/**
	 * Synchronized so that concurrent first calls load cmQueries.xml only once, through
	 * liquibaseCommand's class loader.
	 */
	protected static synchronized QueryXMLSupport getXMLQueries() {
			if (s_xml == null) {
				s_xml = QueryXMLSupport.getQueryXMLSupport(new MetaResource(liquibaseCommand.class.getClassLoader(), "oracle/dbtools/raptor/scriptrunner/commands/liquibase/cmQueries.xml"));    
			}
			return s_xml;
	}

	
    /**
     * Runs the createLogTableQuery script and discards its output into a NullOutputStream.
     */
    private void createLogTable() throws SQLException  {
    	
    	Connection conn = ((JdbcConnection)getConnection()).getUnderlyingConnection();

    	ScriptExecutor executor = new ScriptExecutor(conn);
    	String createLogTableQuery = getXMLQueries().getQuery("createLogTableQuery", conn).getSql();
		executor.setStmt(createLogTableQuery);
		executor.setOut(new BufferedOutputStream(new NullOutputStream()));
		executor.run();
    	
    }
	 /**
     * Logs the SQL run for the current change, together with the object's SXML,
     * to the DATABASECHANGELOG_ACTIONS table, creating the table if needed.
     * 
     * @param actions The SQL that is run
     * @param sxml The SXML of the object, may be null
     * @throws SQLException
     */
    private void logAction(String actions, String sxml) throws SQLException {
    	
    	// The table is created lazily, so the first logged action on a database creates it.
    	if (!doesObjectExist("DATABASECHANGELOG_ACTIONS", "TABLE")){
    		createLogTable();
    	}
    	
    	// The row id is the current changeId, the sequence column is left null and sxml may be
    	// null.
    	String sql = "insert into DATABASECHANGELOG_ACTIONS (id,sequence,sql,sxml) values (?,null,?,?)";
    	Connection conn = ((JdbcConnection)getConnection()).getUnderlyingConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		try
		{
			stmt.setString(1,changeId);
			stmt.setString(2,actions);
			stmt.setString(3,sxml);
	    	stmt.executeUpdate();
	    	// The commit applies to everything pending on the shared underlying connection, not
	    	// just this row.
	    	conn.commit();
		}
		finally
		{
			if (stmt != null)
			   stmt.close();
		}
    }
   
	@Override
    public boolean isCorrectDatabaseImplementation(DatabaseConnection conn) throws DatabaseException {
        // Matches the JDBC product name "Oracle" regardless of case.
        return "oracle".equalsIgnoreCase(conn.getDatabaseProductName());
    }
    
	@Override
    public int getPriority() {
        // Liquibase picks the highest-priority implementation among those that accept the
        // connection.
        return 99;
    }
	
	@Override
    public void executeRollbackStatements(Change change, List<SqlVisitor> sqlVisitors) throws LiquibaseException {
    	// Stored so that script-runner statements generated for the rollback are logged under this
    	// change set's id.
    	changeId = change.getChangeSet().getId();
        SqlStatement[] statements = change.generateRollbackStatements(this);
        executeRollbackStatements(statements, sqlVisitors);
    }
	
	@Override
    public void execute(SqlStatement[] statements, List<SqlVisitor> sqlVisitors) throws LiquibaseException {
		// Plain execution logs no SXML, but it still logs actions whenever changeId is set, and
		// changeId keeps the value from the last change handled.
		executeWithActionLogging(statements, sqlVisitors,null);
	}
	
	/*
	 *  Callback which pulls the object's SXML from the database before the
	 *  change is run, so it can be logged with the action
	 */
	@Override
    public void executeStatements(Change change, DatabaseChangeLog changeLog, List<SqlVisitor> sqlVisitors) throws LiquibaseException
    {
		changeId = change.getChangeSet().getId();
        SqlStatement[] statements = change.generateStatements(this);
		if(change instanceof CreateOracleSxmlChange)
		{
			CreateOracleSxmlChange sxmlChange = (CreateOracleSxmlChange)change;
			// SXML is captured before the change runs, so the log holds the object's state as it
			// was before the change.
			executeWithActionLogging(statements, sqlVisitors, getSxmlFromDb(sxmlChange.getObjectName(),sxmlChange.getObjectType()));
		}
		else if (change instanceof AbstractCommonPlSqlChange)
		{
			AbstractCommonPlSqlChange xmlChange = (AbstractCommonPlSqlChange)change;
			// An SXML lookup is only attempted for objects that already exist; a new object is
			// logged with null SXML.
			if (doesObjectExist(xmlChange.getObjectName(), xmlChange.getType()))
				executeWithActionLogging(statements, sqlVisitors, getSxmlFromDb(xmlChange.getObjectName(),xmlChange.getType()));
			else
				executeWithActionLogging(statements, sqlVisitors, null);
		}
		else
			execute(statements, sqlVisitors);
			
    }
	
	/**
	 * Returns the object's SXML, or null on any exception; the Generator is destroyed in every
	 * case.
	 */
	public String getSxmlFromDb (String oName, String oType)
	{
    	Connection conn = ((JdbcConnection)getConnection()).getUnderlyingConnection();
		Generator gen = new Generator(conn, new ScriptRunnerContext());
		try {
			return gen.getObjectFromDb(oType, oName);
		} catch (Exception e) {
			return null;
		} finally {
			gen.Destroy();
		}
	}
	
	/**
	 * Builds DDL for oType from the given SXML and returns null if generation throws.
	 */
	public String getDdlFromSXML(String sourceSxml, String oName, String oType, String schema)
	{
    	Connection conn = ((JdbcConnection)getConnection()).getUnderlyingConnection();
		Generator gen = new Generator(conn, new ScriptRunnerContext());
		try {
			return gen.getDdlFromSXML(sourceSxml, oType);
		} catch (Exception e) {
			return null;
		} finally {
			gen.Destroy();
		}
	}
	
	/**
	 * Same as getDdlFromSXML, but the source is full XML rather than SXML.
	 */
	public String getDdlFromXML(String sourceSxml, String oName, String oType, String schema)
	{
    	Connection conn = ((JdbcConnection)getConnection()).getUnderlyingConnection();
		Generator gen = new Generator(conn, new ScriptRunnerContext());
		try {
			return gen.getDdlFromXML(sourceSxml, oType);
		} catch (Exception e) {
			return null;
		} finally {
			gen.Destroy();
		}
	}
	
	/**
	 * Returns the DDL that alters the object described by sourceSxml into destSxml, or null on
	 * failure.
	 */
	public String getAlterDdlFromSXML(String sourceSxml, String destSxml, String oType)
	{
    	Connection conn = ((JdbcConnection)getConnection()).getUnderlyingConnection();
		Generator gen = new Generator(conn, new ScriptRunnerContext());
		try {
			return gen.getAlterDdlFromSXML(sourceSxml, destSxml, oType);
		} catch (Exception e) {
			return null;
		} finally {
			gen.Destroy();
		}
	}

	public String getChangeId() {
		return changeId;
	}

	public boolean includeSchema() {
		return includeSchema;
	}

	public void includeSchema(boolean incSchema) {
		this.includeSchema = incSchema;
	}
	
	/**
	 * Runs the dropActionsLogTable script from the query resource; unlike createLogTable, its
	 * output is not redirected.
	 */
	public void dropActionsLogTable() throws SQLException{
		
		Connection conn = ((JdbcConnection)getConnection()).getUnderlyingConnection();
		String dropActionsLogTable = getXMLQueries().getQuery("dropActionsLogTable", conn).getSql();
		
        ScriptExecutor executor = new ScriptExecutor(conn);
    	executor.setStmt(dropActionsLogTable);
		executor.run();
		
	}
	
    /**
     * Binds name then type to the query, keeps the first column of the last row and treats a
     * positive count as existing.
     */
    public boolean doesObjectExist(String oName, String oType) {
    	
    	Connection conn = ((JdbcConnection)getConnection()).getUnderlyingConnection();
		String objectExistsQuery = getXMLQueries().getQuery("objectExistsQuery", conn).getSql();
        PreparedStatement stmt = null;
        ResultSet rs  = null;
        try {
        	int count = 0;
        	stmt = conn.prepareStatement(objectExistsQuery);
        	stmt.setString(1, oName);
        	stmt.setString(2, oType);
        	rs = stmt.executeQuery();
        	while (rs.next()) {
        		count = rs.getInt(1);
        	}
        	if (count > 0)
        		return true;
        	else
        		return false;
		} catch (SQLException e) {
			// A query failure is reported as "does not exist", which makes logAction try to create
			// the table.
			return false;
		}finally{
			 try {if (rs != null){rs.close();}} catch (Exception e) {}
             try {if (stmt != null) {stmt.close();} } catch (Exception e) {}     
		}

    }
    
    /**
     * Concatenates the SXML from every action row of the current changeId, in the order the query
     * returns them.
     */
    public String getXmlFromActionsLog() {
    	
    	Connection conn = ((JdbcConnection)getConnection()).getUnderlyingConnection();
		String actionLogSxmlQuery = getXMLQueries().getQuery("actionLogSxmlQuery", conn).getSql();

		StringBuilder sb = new StringBuilder();
        PreparedStatement stmt = null;
        ResultSet rs  = null;
        try {
        	stmt = conn.prepareStatement(actionLogSxmlQuery); 
        	stmt.setString(1, changeId); 
        	rs = stmt.executeQuery();
        	while (rs.next()) {         			            	
				Clob sxml = rs.getClob(1);
				// A single null SXML row makes the whole result null, even if earlier rows had
				// text.
				if (sxml == null)
					return null;
				String writeStr = StringUtils.clobToString(sxml);
				sb.append(writeStr);
			} 
        	// No rows, or only empty CLOBs, also give null.
        	return sb.length() == 0 ? null : sb.toString();
		} catch (SQLException e) {
			System.out.println(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e.getMessage()));
			return null;
		} catch (IOException e) {
			System.out.println(MessageFormat.format(Messages.getString("LB_IO_ERROR"),e.getMessage()));
			return null;
		}finally{
			 try {if (rs != null){rs.close();}} catch (Exception e) {}
             try {if (stmt != null) { stmt.close(); } } catch (Exception e) {}   
		}
    }
	
    /**
     * Runs SQL through a fresh ScriptExecutor and returns everything it printed, decoded with the
     * script runner's output encoding.
     */
    public static String runSqlReturnResult(String sql, Connection conn) throws IOException
	  {
	    String encoding = ScriptRunnerContext.getOutputEncoding();
	    StringReader rdr = new StringReader(sql);
	    ScriptExecutor runner = new ScriptExecutor(rdr, conn);
	    ScriptRunnerContext ctx = new ScriptRunnerContext();
	    ctx.putProperty("script.runner.using.systemout",Boolean.TRUE);
	    // Substitution and scanning are off so the text runs as generated, with no variable
	    // prompts.
	    ctx.setSubstitutionOn(false);
	    ctx.setScanOn(false);
	    runner.setScriptRunnerContext(ctx);
	    ByteArrayOutputStream BaS = new ByteArrayOutputStream();
	    BufferedOutputStream BoS = new BufferedOutputStream(BaS);
	    runner.setOut(BoS);
	    runner.run();
	    // The buffered stream must be flushed before reading the byte array, or trailing output
	    // would be lost.
	    BoS.flush();
	    return BaS.toString(encoding);
	  }
    
    public void executeWithActionLogging(SqlStatement[] statements, List<SqlVisitor> sqlVisitors, String sxml) throws LiquibaseException {
        for (SqlStatement statement : statements) {
            // Statements marked skipOnUnsupported are silently skipped when no SQL generator
            // supports them for this database.
            if (!(statement.skipOnUnsupported()) || SqlGeneratorFactory
                    .getInstance().supports(statement, this)) {
            	
                LogService.getLog(getClass()).debug(LogType.LOG, "Executing Statement: " + statement);
				if (statement instanceof AbstractOracleStatement && ((AbstractOracleStatement)statement).useScriptRunner()) {
					// Only the first generated Sql is run, and sqlVisitors are not applied on this
					// path.
					Sql sql[] = SqlGeneratorFactory.getInstance().generateSql(statement, this);
					String sqlToRun = sql[0].toSql();
					try {         
						// The action is logged before it runs, so a failing statement still leaves
						// a log row.
						if (changeId != null)  
							logAction(sqlToRun, sxml);
						String result = runSqlReturnResult(sqlToRun, ((JdbcConnection)this.getConnection()).getUnderlyingConnection());
				        System.out.println(result);
				        
				        if (m_out!= null) {
				        	m_out.write(sqlToRun.getBytes());
				        	m_out.write(result.getBytes());
				        	m_out.flush();
				        }
					} catch (SQLException e) {
						System.out.println(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e.getMessage()));	
						LogService.getLog(getClass()).severe(LogType.LOG, "Error ", e);
						if (!statement.continueOnError())
							throw new DatabaseException(e);
					}catch (Exception e) {
			        	System.out.println(MessageFormat.format(Messages.getString("LB_IO_ERROR"),e.getMessage()));							
			       		LogService.getLog(getClass()).severe(LogType.LOG, "Error ", e);
						if (!statement.continueOnError())
							throw new DatabaseException(e);
					}
					LogService.getLog(getClass()).debug(LogType.LOG,"Executed using Oracle script runner - " + sqlToRun);
				} else {
					try {
						// Statements without the script-runner flag use the standard Liquibase
						// executor, which applies sqlVisitors.
						ExecutorService.getInstance().getExecutor(this).execute(statement, sqlVisitors);
					} catch (DatabaseException e) {
			            // With continueOnError the failure is printed and logged, and the loop
			            // moves on to the next statement.
			            if (statement.continueOnError()) { 
	            			System.out.println(MessageFormat.format(Messages.getString("LB_DB_ERROR"),e.getMessage()));
			                LogService.getLog(getClass()).severe(LogType.LOG, "Error executing statement '" + statement.toString() + "', but continuing", e);
			            } else {
			            	throw e;
			            }
					}
				}
            }
        }
    }
     
}
