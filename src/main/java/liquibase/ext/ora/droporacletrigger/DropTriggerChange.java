/*
 * Describes a dropOracleTrigger change set entry. It reports TRIGGER as its type, builds one
 * DropTriggerStatement from the change's name, owner and source, and declares no rollback.
 */
package liquibase.ext.ora.droporacletrigger;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(
        name = "dropOracleTrigger",
        description = "Drop oracle trigger",
        priority = ChangeMetaData.PRIORITY_DEFAULT
)
public class DropTriggerChange extends AbstractCommonPlSqlChange {

    @Override
    public String getType() {
        // Must equal DropTriggerStatement's type so that the change and the statement agree.
        return "TRIGGER";
    }

    @Override
    public String getConfirmationMessage() {
        return MessageFormat.format("Trigger {0} dropped", getObjectName());
    }


    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Each call makes a new statement holding the values the change has when generation runs.
        DropTriggerStatement statement = new DropTriggerStatement();

        statement.setObjectName(this.getObjectName());
        statement.setObjectOwner(this.getOwnerName());
        statement.setSource(this.getSource());

        return new SqlStatement[]{statement};
    }

    /**
     * False here matches createInverses returning null, so no undo is generated for the trigger
     * drop.
     */
    public boolean supportsRollback(Database database) {
        return false;
    }

    @Override
    protected Change[] createInverses() {
        return null;
    }

}
