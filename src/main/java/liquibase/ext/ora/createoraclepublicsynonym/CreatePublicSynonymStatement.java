/*
 * Marker statement whose class alone lets the public-synonym generator claim it.
 */
package liquibase.ext.ora.createoraclepublicsynonym;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreatePublicSynonymStatement extends AbstractCommonPlSqlStatement {
	
	public String getType()
	  {
		return "PUBLIC_SYNONYM";
	  }

}
