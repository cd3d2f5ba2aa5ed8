/*
 * Fixes the type at CONSTRAINT, which the generator's DROP branch writes as DROP CONSTRAINT.
 */
package liquibase.ext.ora.createoracleconstraint;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateConstraintStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "CONSTRAINT";
	}

}
