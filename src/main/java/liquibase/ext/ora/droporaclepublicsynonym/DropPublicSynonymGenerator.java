/*
 * Builds DROP SQL for public synonyms on Oracle by reporting the DROP action to the shared PL/SQL
 * generator base.
 */
package liquibase.ext.ora.droporaclepublicsynonym;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropPublicSynonymGenerator extends AbstractCommonPlSqlGenerator<DropPublicSynonymStatement> {

    @Override
    public ACTIONS createOrDrop() {
        return ACTIONS.DROP;
    }

    @Override
    public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
        // Claims only a DropPublicSynonymStatement on an OracleDatabase, so other drop statements
        // go to their own generators.
        return database instanceof OracleDatabase && statement instanceof DropPublicSynonymStatement;
    }

}
