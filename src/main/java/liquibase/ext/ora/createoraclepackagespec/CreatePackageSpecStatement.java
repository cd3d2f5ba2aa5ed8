/*
 * Fixes the type at PACKAGE_SPEC; in the generator's DROP branch its underscore becomes a space.
 */
package liquibase.ext.ora.createoraclepackagespec;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreatePackageSpecStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "PACKAGE_SPEC";
	}

}
