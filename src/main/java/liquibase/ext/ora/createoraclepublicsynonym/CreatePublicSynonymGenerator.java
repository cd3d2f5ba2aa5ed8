/*
 * Lets the shared PL/SQL generator handle public-synonym statements on Oracle and sets its action
 * to create. No SQL is built here, because generateSql is inherited.
 */
package liquibase.ext.ora.createoraclepublicsynonym;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreatePublicSynonymGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement>{

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		// Both checks must pass, so any other statement class or non-Oracle database is declined
		// here.
		return (database instanceof OracleDatabase) && (statement instanceof CreatePublicSynonymStatement);
	}

	@Override
	public ACTIONS createOrDrop() {
		return ACTIONS.CREATE;
	}

}
