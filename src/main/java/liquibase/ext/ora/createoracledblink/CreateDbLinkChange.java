/*
 * Defines the createOracleDbLink change type. generateStatements copies name, owner, replace flag
 * and source into one CreateDbLinkStatement, which CreateDbLinkGenerator turns into SQL. The
 * change reports no rollback support and builds no inverse.
 */
package liquibase.ext.ora.createoracledblink;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleDbLink", description = "Create oracle Database Link", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateDbLinkChange extends AbstractCommonPlSqlChange {

	/**
	 * generateStatements does not pass this type to the statement.
	 */
	public String getType() {
		return "DB_LINK";
	}

	public String getConfirmationMessage() {
        // MessageFormat renders a null name as the text null.
        return MessageFormat.format("Database Link {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateDbLinkStatement stmt = new CreateDbLinkStatement();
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
