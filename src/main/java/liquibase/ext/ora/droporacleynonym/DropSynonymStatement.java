/*
 * Statement for an Oracle synonym to drop, using the "SYNONYM" type key that DropSynonymChange
 * also reports.
 */
package liquibase.ext.ora.droporacleynonym;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropSynonymStatement extends AbstractCommonPlSqlStatement {

	@Override
	public String getType() {
		return "SYNONYM";
	}
	
}
