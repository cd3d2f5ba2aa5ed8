/*
 * Fixes the type at TYPE_BODY, which a DROP writes as DROP TYPE BODY "owner"."name".
 */
package liquibase.ext.ora.createoracletypebody;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateTypeBodyStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "TYPE_BODY";
	}

}
