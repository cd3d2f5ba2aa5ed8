/*
 * Fixes the type at FUNCTION, which a DROP turns into DROP FUNCTION "owner"."name".
 */
package liquibase.ext.ora.createoraclefunction;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateFunctionStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "FUNCTION";
	}

}
