/*
 * Carries a type body drop request whose type string matches DropTypeBodyChange's.
 */
package liquibase.ext.ora.droporacletypebody;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropTypeBodyStatement extends AbstractCommonPlSqlStatement {

    @Override
    public String getType() {
        return "TYPE_BODY";
    }

}
