/*
 * Statement for a raw Oracle script; it has no object type, and the source fields set by
 * RunOracleScriptChange carry the content.
 */
package liquibase.ext.ora.runoraclescript;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class RunOracleScriptStatement extends AbstractCommonPlSqlStatement {

	@Override
	public String getType() {
		return null;
	}
	
}
