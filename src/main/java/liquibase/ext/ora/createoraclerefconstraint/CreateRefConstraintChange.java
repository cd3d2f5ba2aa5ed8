/*
 * Defines a Liquibase change that packs its name, owner, replace flag and source into one
 * ref-constraint statement for Oracle. It offers no automatic rollback: supportsRollback answers
 * false for every database and no inverse is built.
 */
package liquibase.ext.ora.createoraclerefconstraint;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleRefConstraint", description = "Create oracle Ref Constraint", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateRefConstraintChange extends AbstractCommonPlSqlChange{
	
	public String getType() {
		return "REFCONSTRAINT";
	}

	public String getConfirmationMessage() {
        return MessageFormat.format("Ref Constraint {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateRefConstraintStatement stmt = new CreateRefConstraintStatement();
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
