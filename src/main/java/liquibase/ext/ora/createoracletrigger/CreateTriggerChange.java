/*
 * Defines the createOracleTrigger change type. generateStatements copies name, owner, replace flag
 * and source into one CreateTriggerStatement. Unlike the changes that report no rollback, this one
 * builds a DropTriggerChange as its inverse.
 */
package liquibase.ext.ora.createoracletrigger;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.droporacletrigger.DropTriggerChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleTrigger", description = "Create oracle Trigger", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateTriggerChange extends AbstractCommonPlSqlChange {

	/**
	 * generateStatements does not pass this type to the statement.
	 */
	public String getType() {
		return "TRIGGER";
	}

	public String getConfirmationMessage() {
        // MessageFormat renders a null name as the text null.
        return MessageFormat.format("Trigger {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateTriggerStatement stmt = new CreateTriggerStatement();
		stmt.setObjectName(getObjectName());
		stmt.setObjectOwner(getOwnerName());
		stmt.setReplaceIfExists(getReplaceIfExists());
		stmt.setSource(getSource());
		
		return new SqlStatement[] {stmt};
	}

	/**
	 * Liquibase runs the returned change on rollback; it carries name, owner and source but not
	 * the replace flag.
	 */
	@Override
	protected Change[] createInverses() {
		DropTriggerChange inverse = new DropTriggerChange();
		inverse.setObjectName(getObjectName());
		inverse.setOwnerName(getOwnerName());
		inverse.setSource(getSource());
		
		 return new Change[] { inverse };
	}

}
