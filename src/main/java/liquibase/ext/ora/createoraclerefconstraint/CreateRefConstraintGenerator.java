/*
 * Lets the shared PL/SQL generator handle ref-constraint statements on Oracle and sets its action
 * to create. No SQL is built here, because generateSql is inherited.
 */
package liquibase.ext.ora.createoraclerefconstraint;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateRefConstraintGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement>{

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		// Any other statement class or non-Oracle database makes this false, so the statement is
		// left to other generators.
		return (database instanceof OracleDatabase) && (statement instanceof CreateRefConstraintStatement);
	}

	@Override
	public ACTIONS createOrDrop() {
		return ACTIONS.CREATE;
	}

}
