/*
 * Defines the createOracleConstraint change type. generateStatements copies name, owner, replace
 * flag and source into one CreateConstraintStatement, which CreateConstraintGenerator turns into
 * SQL. The change reports no rollback support and builds no inverse.
 */
package liquibase.ext.ora.createoracleconstraint;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleConstraint", description = "Create oracle Constraint", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateConstraintChange extends AbstractCommonPlSqlChange {

	/**
	 * generateStatements does not hand this type to the statement.
	 */
	public String getType() {
		return "CONSTRAINT";
	}

	/**
	 * MessageFormat renders a null name as the text null.
	 */
	public String getConfirmationMessage() {
        return MessageFormat.format("Constraint {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateConstraintStatement stmt = new CreateConstraintStatement();
		stmt.setObjectName(getObjectName());
		stmt.setObjectOwner(getOwnerName());
		stmt.setReplaceIfExists(getReplaceIfExists());
		stmt.setSource(getSource());
		
		return new SqlStatement[] {stmt};
	}

	@Override
	public boolean supportsRollback(Database database) {
		return false;
	}
	
	@Override
	protected Change[] createInverses() {
		return null;
	}

}
