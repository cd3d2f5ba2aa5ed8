/*
 * Fixes the type at TRIGGER, which a DROP writes as DROP TRIGGER "owner"."name".
 */
package liquibase.ext.ora.createoracletrigger;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateTriggerStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "TRIGGER";
	}

}
