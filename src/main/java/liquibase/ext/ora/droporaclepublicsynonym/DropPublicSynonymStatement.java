/*
 * Carries a public synonym drop request whose type string matches DropPublicSynonymChange's.
 */
package liquibase.ext.ora.droporaclepublicsynonym;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropPublicSynonymStatement extends AbstractCommonPlSqlStatement {

    @Override
    public String getType() {
        return "PUBLIC_SYNONYM";
    }

}
