/*
 * Fixes the type at DIMENSION, which the generator's DROP branch writes as DROP DIMENSION
 * "owner"."name".
 */
package liquibase.ext.ora.createoracledimension;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateDimensionStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "DIMENSION";
	}

}
