/*
 * Fixes the type at DB_LINK, DBMS_METADATA's name for database links.
 */
package liquibase.ext.ora.createoracledblink;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateDbLinkStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "DB_LINK";
	}

}
