/*
 * Defines the Liquibase change that drops an Oracle type spec. generateStatements copies the
 * object name, owner and source into one DropTypeSpecStatement, which DropTypeSpecGenerator
 * accepts on Oracle databases. The change offers no rollback.
 */
package liquibase.ext.ora.droporacletypespec;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Drop Oracle type spec
 *
 */
@DatabaseChange(name = "dropOracleTypeSpec", description = "Drop oracle type", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class DropTypeSpecChange extends AbstractCommonPlSqlChange {

	@Override
	public String getType() {
		// This is the same type key that DropTypeSpecStatement.getType returns.
		return "TYPE_SPEC";
	}

	@Override
	public String getConfirmationMessage() {
		return MessageFormat.format("Type {0} dropped", getObjectName());
	}
	
	@Override
	public SqlStatement[] generateStatements(Database database) {

		final DropTypeSpecStatement statement = new DropTypeSpecStatement();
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
