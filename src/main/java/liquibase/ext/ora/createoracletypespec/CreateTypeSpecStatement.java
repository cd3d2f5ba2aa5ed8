/*
 * Fixes the type at TYPE_SPEC, the one type the generator's DROP branch maps to plain DROP TYPE.
 */
package liquibase.ext.ora.createoracletypespec;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateTypeSpecStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "TYPE_SPEC";
	}

}
