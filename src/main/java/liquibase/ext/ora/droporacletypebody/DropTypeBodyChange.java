/*
 * Describes a dropOracleTypeBody change set entry. It reports TYPE_BODY as its type, builds one
 * DropTypeBodyStatement from its name, owner and source, and declares no rollback.
 */
package liquibase.ext.ora.droporacletypebody;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(
        name="dropOracleTypeBody",
        description = "Drop oracle type body",
        priority = ChangeMetaData.PRIORITY_DEFAULT
)
public class DropTypeBodyChange extends AbstractCommonPlSqlChange {

    @Override
    public String getType() {
        // Must match DropTypeBodyStatement's type string.
        return "TYPE_BODY";
    }

    @Override
    public String getConfirmationMessage() {
        return MessageFormat.format("Type Body {0} dropped", getObjectName());
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Each call makes a fresh statement filled from the change's current values.
        DropTypeBodyStatement statement = new DropTypeBodyStatement();

        statement.setObjectName(this.getObjectName());
        statement.setObjectOwner(this.getOwnerName());
        statement.setSource(this.getSource());

        return new SqlStatement[]{statement};
    }

    /**
     * False here agrees with createInverses returning null, so nothing undoes the drop of a type
     * body.
     */
    public boolean supportsRollback(Database database) {
        return false;
    }

    @Override
    protected Change[] createInverses() {
        return null;
    }


}
