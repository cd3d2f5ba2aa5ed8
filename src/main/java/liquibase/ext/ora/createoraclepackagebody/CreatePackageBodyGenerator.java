/*
 * Supports only CreatePackageBodyStatement instances on an OracleDatabase and takes the
 * generator's CREATE branch. "PACKAGE BODY p AS ... END;" becomes "CREATE PACKAGE BODY p AS ...
 * END;", while a source that already starts with CREATE runs as it is.
 */
package liquibase.ext.ora.createoraclepackagebody;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreatePackageBodyGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		return (database instanceof OracleDatabase) && (statement instanceof CreatePackageBodyStatement);
	}

	@Override
	public ACTIONS createOrDrop() {
		return ACTIONS.CREATE;
	}

}
