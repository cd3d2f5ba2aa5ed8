/*
 * Supports only CreateDimensionStatement instances on an OracleDatabase and always takes the
 * generator's CREATE branch. A source such as "DIMENSION d LEVEL ..." gets CREATE prepended, or
 * CREATE OR REPLACE when replaceIfExists is TRUE.
 */
package liquibase.ext.ora.createoracledimension;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateDimensionGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		return (database instanceof OracleDatabase) && (statement instanceof CreateDimensionStatement);
	}

	@Override
	public ACTIONS createOrDrop() {
		return ACTIONS.CREATE;
	}

}
