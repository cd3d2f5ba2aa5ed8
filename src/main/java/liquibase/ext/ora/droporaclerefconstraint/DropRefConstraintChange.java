/*
 * Describes a dropOracleRefConstraint change set entry. Its type is REFCONSTRAINT, and
 * generateStatements copies the name, owner and source into one DropRefConstraintStatement that
 * the Oracle generator turns into SQL. Rollback is declared unsupported.
 */
package liquibase.ext.ora.droporaclerefconstraint;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(
        name = "dropOracleRefConstraint",
        description = "Drop oracle Ref Constraint",
        priority = ChangeMetaData.PRIORITY_DEFAULT
)
public class DropRefConstraintChange extends AbstractCommonPlSqlChange {

    @Override
    public String getType() {
        // Must match the type of DropRefConstraintStatement, so the change and the statement name
        // the same object kind.
        return "REFCONSTRAINT";
    }

    @Override
    public String getConfirmationMessage() {
        return MessageFormat.format("Ref Constraint {0} dropped", getObjectName());
    }

    /**
     * False here agrees with createInverses returning null, since no undo change exists.
     */
    public boolean supportsRollback(Database database) {
        return false;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        DropRefConstraintStatement statement = new DropRefConstraintStatement();

        statement.setObjectName(this.getObjectName());
        statement.setObjectOwner(this.getOwnerName());
        statement.setSource(this.getSource());

        return new SqlStatement[]{statement};
    }

    @Override
    protected Change[] createInverses() {
        return null;
    }

}
