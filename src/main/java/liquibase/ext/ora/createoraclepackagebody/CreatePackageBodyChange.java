/*
 * Defines the createOraclePackageBody change type. generateStatements copies name, owner, replace
 * flag and source into one CreatePackageBodyStatement. The change reports no rollback support and
 * returns no inverse, so undoing it needs an explicit rollback.
 */
package liquibase.ext.ora.createoraclepackagebody;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOraclePackageBody", description = "Create oracle Package Body", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreatePackageBodyChange extends AbstractCommonPlSqlChange {

	/**
	 * generateStatements does not pass this type to the statement.
	 */
	public String getType() {
		return "PACKAGE_BODY";
	}

	public String getConfirmationMessage() {
        // MessageFormat renders a null name as the text null.
        return MessageFormat.format("Package Body {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreatePackageBodyStatement stmt = new CreatePackageBodyStatement();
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
