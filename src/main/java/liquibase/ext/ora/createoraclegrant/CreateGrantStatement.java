/*
 * Fixes the type at OBJECT_GRANT; a source that already starts with GRANT runs unchanged.
 */
package liquibase.ext.ora.createoraclegrant;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateGrantStatement extends AbstractCommonPlSqlStatement {

	public String getType() {
		return "OBJECT_GRANT";
	}

}
