/*
 * Turns a RunOracleScriptStatement into one unparsed SQL string. The source type picks the reader:
 * the source text itself, a local file path read whole, or a URL fetched line by line. On an
 * OracleDatabaseV2 whose includeSchema is false, each quoted owner prefix is removed before the
 * text is returned.
 */
package liquibase.ext.ora.runoraclescript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;

/**
 * Runs an Oracle script
 *
 */
public class RunOracleScriptGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {
	
	/**
	 * Reads the script from a string, a file or a URL and returns it as SQL.
	 */
	@Override
	public Sql[] generateSql(AbstractCommonPlSqlStatement statement, Database database, SqlGeneratorChain chain) {
		// db stays null for other Oracle database classes, so they keep the schema prefixes.
		OracleDatabaseV2 db = null;
		if (database instanceof OracleDatabaseV2) db = (OracleDatabaseV2) database;
		StringBuilder sql = new StringBuilder();
		// getSourceType must not be null; any value other than STRING, FILE or URL leaves sql
		// empty, so an empty statement is returned.
		if (statement.getSourceType().toUpperCase().equals("STRING")) {
			sql.append(statement.getSource());
		}
		else if (statement.getSourceType().toUpperCase().equals("FILE")) {
			String content;
			try {
				// The bytes are decoded with the platform default charset, and a read failure is
				// rethrown as UnexpectedLiquibaseException.
				content = new String(Files.readAllBytes(Paths.get(statement.getSource())));
			} catch (IOException e) {
				throw new UnexpectedLiquibaseException(e);
			}
			sql.append(content);
		}
		else if (statement.getSourceType().toUpperCase().equals("URL")) {
			try {
				BufferedReader in = null;
				URL url = new URL(statement.getSource());
				// Rebuilding through the multi-argument URI constructor quotes illegal characters,
				// so a path such as /a b.sql becomes /a%20b.sql.
				URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
				URL fileURL = uri.toURL();
				in = new BufferedReader(new InputStreamReader(fileURL.openStream()));

				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// readLine drops line terminators, so each line ends with \n whatever the
					// source used.
					sql.append(inputLine).append("\n");
				}
				in.close();
			} catch (Exception e) {
				throw new UnexpectedLiquibaseException(e);
			}
		}
		String outSql = null;
		// Example: with owner HR, "HR".EMP becomes EMP, and Pattern.quote makes the quotes and the
		// dot match literally.
		if (db!=null && !db.includeSchema()) {
			// strip the quoted owner prefix literally
			outSql = sql.toString().replaceAll(Pattern.quote("\"" + statement.getObjectOwner() + "\"."), "");
		}
		else {
			outSql = sql.toString();
		}
		return new Sql[] {
				new UnparsedSql(outSql)
		};
	}
	
	@Override
	public ACTIONS createOrDrop() {
		// No create or drop action applies to a free-form script.
		return null;
	}

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		// Only RunOracleScriptStatement is accepted, even though the type parameter is the common
		// base statement.
		return (database instanceof OracleDatabase) && (statement instanceof RunOracleScriptStatement);
	}
}
