/*
 * Defines the Liquibase change that drops an Oracle synonym. generateStatements copies the object
 * name, owner and source into one DropSynonymStatement, which DropSynonymGenerator accepts on
 * Oracle databases. The change offers no rollback.
 */
package liquibase.ext.ora.droporacleynonym;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Drop Oracle synonym
 *
 */
@DatabaseChange(name = "dropOracleSynonym", description = "Drop oracle synonym", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class DropSynonymChange extends AbstractCommonPlSqlChange {

	@Override
	public String getType() {
		// This is the same type key that DropSynonymStatement.getType returns.
		return "SYNONYM";
	}

	@Override
	public String getConfirmationMessage() {
		return MessageFormat.format("Synonym {0} dropped", getObjectName());
	}
	
	@Override
	public SqlStatement[] generateStatements(Database database) {

		final DropSynonymStatement statement = new DropSynonymStatement();
		statement.setObjectName(getObjectName());
		statement.setObjectOwner(getOwnerName());
		statement.setSource(getSource());

		return new SqlStatement[] { statement };
	}

	@Override
	public boolean supportsRollback(Database database) {
		return false;
	}

	@Override
	protected Change[] createInverses() {
		// No inverse change is built, which matches supportsRollback returning false.
		return null;
	}

}
