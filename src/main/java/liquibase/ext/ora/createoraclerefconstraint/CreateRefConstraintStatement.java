/*
 * Marker statement whose class is what the ref-constraint generator checks before claiming it.
 */
package liquibase.ext.ora.createoraclerefconstraint;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateRefConstraintStatement extends AbstractCommonPlSqlStatement {
	
	public String getType()
	  {
		return "REFCONSTRAINT";
	  }

}
