/*
 * Statement for an Oracle type spec to drop, using the "TYPE_SPEC" type key that
 * DropTypeSpecChange also reports.
 */
package liquibase.ext.ora.droporacletypespec;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropTypeSpecStatement extends AbstractCommonPlSqlStatement {

	@Override
	public String getType() {
		return "TYPE_SPEC";
	}
	
}
