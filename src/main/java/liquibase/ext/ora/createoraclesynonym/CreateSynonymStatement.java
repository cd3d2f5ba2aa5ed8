/*
 * Marker statement for synonyms, kept in a separate class from public synonyms.
 */
package liquibase.ext.ora.createoraclesynonym;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateSynonymStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "SYNONYM";
	}

}
