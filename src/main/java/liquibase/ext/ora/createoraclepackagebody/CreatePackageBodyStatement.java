/*
 * Fixes the type at PACKAGE_BODY, which a DROP writes as DROP PACKAGE BODY, since underscores
 * become spaces.
 */
package liquibase.ext.ora.createoraclepackagebody;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreatePackageBodyStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "PACKAGE_BODY";
	}

}
