/*
 * Fixes the type at PROCEDURE, which a DROP writes as DROP PROCEDURE "owner"."name".
 */
package liquibase.ext.ora.createoracleprocedure;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateProcedureStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "PROCEDURE";
	}

}
