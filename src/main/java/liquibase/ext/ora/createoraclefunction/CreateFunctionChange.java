/*
 * Defines the createOracleFunction change type. generateStatements copies name, owner, replace
 * flag and source into one CreateFunctionStatement, which CreateFunctionGenerator renders. The
 * change reports no rollback support and returns no inverse change.
 */
package liquibase.ext.ora.createoraclefunction;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleFunction", description = "Create oracle Function", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateFunctionChange extends AbstractCommonPlSqlChange {

	/**
	 * generateStatements does not pass this type to the statement.
	 */
	public String getType() {
		return "FUNCTION";
	}

	public String getConfirmationMessage() {
        // MessageFormat renders a null name as the text null.
        return MessageFormat.format("Function {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateFunctionStatement stmt = new CreateFunctionStatement();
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
