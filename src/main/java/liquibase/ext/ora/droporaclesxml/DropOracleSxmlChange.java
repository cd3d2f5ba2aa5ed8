/*
 * Describes a dropSxmlObject change set entry for an object given as SXML. generateStatements
 * copies the name, owner, object type and source into one DropOracleSxmlStatement, which
 * DropOracleSxmlGenerator turns into DROP or ALTER SQL. Rollback is unsupported.
 */
package liquibase.ext.ora.droporaclesxml;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(
        name = "dropSxmlObject",
        description = "Drop Oracle Sxml Object",
        priority = ChangeMetaData.PRIORITY_DEFAULT)
public class DropOracleSxmlChange extends AbstractCommonSxmlChange {

    @Override
    public String getConfirmationMessage() {
        // The object type comes first in the message, followed by the name.
        return MessageFormat.format("{0} {1} created successfully", getObjectType(),getObjectName());
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {

        DropOracleSxmlStatement stmt = new DropOracleSxmlStatement();
        stmt.setObjectName(this.getObjectName());
        stmt.setObjectOwner(this.getOwnerName());
        // Unlike the PL/SQL drops, this passes the object type on, because the generator picks its
        // DROP syntax from it.
        stmt.setObjectType(this.getObjectType());
        stmt.setSource(this.getSource());

        return new SqlStatement[]{stmt};
    }


    public boolean supportsRollback(Database database) {
        return false;
    }

    @Override
    protected Change[] createInverses() {
        return null;
    }

}
