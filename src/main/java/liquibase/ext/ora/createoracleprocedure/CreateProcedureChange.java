/*
 * Defines the createOracleProcedure change type. generateStatements copies name, owner, replace
 * flag and source into one CreateProcedureStatement, which CreateProcedureGenerator renders. The
 * change reports no rollback support and returns no inverse.
 */
package liquibase.ext.ora.createoracleprocedure;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleProcedure", description = "Create oracle Procedure", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateProcedureChange extends AbstractCommonPlSqlChange {

	/**
	 * generateStatements does not pass this type to the statement.
	 */
	public String getType() {
		return "PROCEDURE";
	}

	public String getConfirmationMessage() {
        // MessageFormat renders a null name as the text null.
        return MessageFormat.format("Procedure {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateProcedureStatement stmt = new CreateProcedureStatement();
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
