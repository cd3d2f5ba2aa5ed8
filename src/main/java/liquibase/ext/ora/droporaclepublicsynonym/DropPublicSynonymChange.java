/*
 * Describes a dropOraclePublicSynonym change set entry. It reports PUBLIC_SYNONYM as its type,
 * copies its object name, owner and source into one DropPublicSynonymStatement for the SQL
 * generators, and declares no rollback.
 */
package liquibase.ext.ora.droporaclepublicsynonym;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(
        name = "dropOraclePublicSynonym",
        description = "Drop oracle public synonym",
        priority = ChangeMetaData.PRIORITY_DEFAULT
)
public class DropPublicSynonymChange extends AbstractCommonPlSqlChange {

    @Override
    public String getType() {
        // Same type string that DropPublicSynonymStatement returns, so the change and the
        // statement agree on the object kind.
        return "PUBLIC_SYNONYM";
    }

    @Override
    public String getConfirmationMessage() {
        return MessageFormat.format("Public Synonym {0} dropped", getObjectName());
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        DropPublicSynonymStatement statement = new DropPublicSynonymStatement();

        // The owner comes from getOwnerName but is stored as the statement's object owner.
        statement.setObjectName(this.getObjectName());
        statement.setObjectOwner(this.getOwnerName());
        statement.setSource(this.getSource());

        return new SqlStatement[]{statement};
    }

    /**
     * False here agrees with createInverses returning null, so no undo is generated for a dropped
     * synonym.
     */
    public boolean supportsRollback(Database database) {
        return false;
    }

    @Override
    protected Change[] createInverses() {
        return null;
    }

}
