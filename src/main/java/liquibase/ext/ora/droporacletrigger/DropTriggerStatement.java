/*
 * Carries a trigger drop request whose type matches DropTriggerChange's.
 */
package liquibase.ext.ora.droporacletrigger;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropTriggerStatement extends AbstractCommonPlSqlStatement {

    @Override
    public String getType() {
        return "TRIGGER";
    }

}
