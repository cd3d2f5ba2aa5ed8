/*
 * Handles DropTypeSpecStatement through the common PL/SQL generator. It selects the drop action
 * and limits itself to Oracle databases.
 */
package liquibase.ext.ora.droporacletypespec;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropTypeSpecGenerator extends AbstractCommonPlSqlGenerator<DropTypeSpecStatement> {

	@Override
	public ACTIONS createOrDrop() {
		return ACTIONS.DROP;
	}

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		// Both checks must pass, so any other database or statement type is left to other
		// generators.
		return (database instanceof OracleDatabase) && (statement instanceof DropTypeSpecStatement);
	}
}
