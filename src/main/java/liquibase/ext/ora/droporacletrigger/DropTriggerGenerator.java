/*
 * Produces DROP SQL for Oracle triggers by reporting the DROP action to the shared PL/SQL
 * generator base.
 */
package liquibase.ext.ora.droporacletrigger;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropTriggerGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {

    @Override
    public ACTIONS createOrDrop() {
        return ACTIONS.DROP;
    }

    @Override
    public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
        // Although the class is typed over any PL/SQL statement, it accepts only a
        // DropTriggerStatement on Oracle.
        return database instanceof OracleDatabase && statement instanceof DropTriggerStatement;
    }

}
