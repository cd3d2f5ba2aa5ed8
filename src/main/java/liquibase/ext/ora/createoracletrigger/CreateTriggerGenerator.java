/*
 * Supports only CreateTriggerStatement instances on an OracleDatabase, using the generator's
 * CREATE branch. A source starting "create or replace trigger" passes unchanged in any case, while
 * "TRIGGER t ..." gets CREATE or CREATE OR REPLACE prepended.
 */
package liquibase.ext.ora.createoracletrigger;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateTriggerGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		return (database instanceof OracleDatabase) && (statement instanceof CreateTriggerStatement);
	}

	@Override
	public ACTIONS createOrDrop() {
		return ACTIONS.CREATE;
	}

}
