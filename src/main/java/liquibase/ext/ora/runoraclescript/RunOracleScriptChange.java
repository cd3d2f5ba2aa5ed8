/*
 * Defines the Liquibase change that runs an Oracle script. generateStatements packs the object
 * name, owner, source type, replace flag and source into one RunOracleScriptStatement, which
 * RunOracleScriptGenerator reads to load and emit the script text. The change reports no object
 * type and offers no rollback.
 */
package liquibase.ext.ora.runoraclescript;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Run Oracle script
 *
 */
@DatabaseChange(name = "runOracleScript", description = "Run Oracle Script", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class RunOracleScriptChange extends AbstractCommonPlSqlChange {

	@Override
	public String getType() {
		// No object type is reported, matching RunOracleScriptStatement.getType.
		return null;
	}
	
	@Override
	public String getConfirmationMessage() {
		// The pattern has no {0} placeholder, so the object name is ignored and the text never
		// varies.
		return MessageFormat.format("Script executed successfully", getObjectName());
	}

	@Override
	public boolean supportsRollback(Database database) {
		return false;
	}
	
	@Override
	public SqlStatement[] generateStatements(Database database) {
		final RunOracleScriptStatement stmt = new RunOracleScriptStatement();
		stmt.setObjectName(getObjectName());
		stmt.setObjectOwner(getOwnerName());
		// The source type decides how RunOracleScriptGenerator reads the source: as STRING, FILE
		// or URL, compared without regard to case.
		stmt.setSourceType(getSourceType());
		stmt.setReplaceIfExists(getReplaceIfExists());
		stmt.setSource(getSource());
		return new SqlStatement[] {stmt};
	}

	@Override
	protected Change[] createInverses() {
		return null;
	}

}
