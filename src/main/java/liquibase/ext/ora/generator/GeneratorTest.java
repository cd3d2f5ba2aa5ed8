/*
 * Runnable entry point that loads the Oracle JDBC driver and opens a connection. It then primes a
 * SQL Plus script runner context with one dummy query and hands the connection and the context to
 * Generator for a schema export. Whenever the driver or the connection fails, it prints a message
 * and a stack trace and returns early.
 */
package liquibase.ext.ora.generator;

import java.io.BufferedOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class GeneratorTest {

	private final static boolean FALSE = false;
	private static final boolean TRUE = true;

	public static void main(String[] argv) {

		try {

			// Loading the driver class lets DriverManager find it; if the class is absent, the
			// program stops here.
			Class.forName("oracle.jdbc.driver.OracleDriver");

		} catch (ClassNotFoundException e) {

			System.out.println("Where is your Oracle JDBC Driver?");
			e.printStackTrace();
			return;

		}

		Connection connection = null;

		try {
			String dbURL = "jdbc:oracle:thin:@(DESCRIPTION=  (ADDRESS= (PROTOCOL = TCP)(HOST = db-host.example)(PORT = 1521))  (CONNECT_DATA=(SERVICE_NAME=pdb1)))";
			String strUserID = "hr";
			String strPassword = "<password>";

			connection = DriverManager.getConnection(dbURL,
					strUserID, strPassword);

		} catch (SQLException e) {

			System.out.println("Connection Failed! Check output console");
			e.printStackTrace();
			return;

		}
		if (connection != null) {

			ScriptExecutor runner = new ScriptExecutor(connection);

			// initialize the SQL Plus environment
			runner.setStmt("select 'setting up context' as INFO from dual");
			runner.setOut(new BufferedOutputStream(System.out));
			// Running one statement fills in the ScriptRunnerContext, so getScriptRunnerContext is
			// read only after run.
			runner.run();
			ScriptRunnerContext ctx = runner.getScriptRunnerContext();

			System.out.println("END Context setup");
			System.out.println("----------------------------------------------------------------------------------------");

			// Generator receives the same connection and the context built by the dummy query
			// above.
			Generator gen = new Generator(connection, ctx);
			gen.doSchemaExport(TRUE, FALSE, FALSE);
		} else {

			System.out.println("Failed to make connection!");
		}
	}
}
