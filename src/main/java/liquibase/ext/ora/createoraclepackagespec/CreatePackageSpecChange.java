/*
 * Defines the createOraclePackageSpec change type. generateStatements copies name, owner, replace
 * flag and source into one CreatePackageSpecStatement, which CreatePackageSpecGenerator renders.
 * The change reports no rollback support and returns no inverse.
 */
package liquibase.ext.ora.createoraclepackagespec;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOraclePackageSpec", description = "Create oracle Package", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreatePackageSpecChange extends AbstractCommonPlSqlChange {

	/**
	 * generateStatements does not pass this type to the statement.
	 */
	public String getType() {
		return "PACKAGE_SPEC";
	}

	public String getConfirmationMessage() {
        // MessageFormat renders a null name as the text null.
        return MessageFormat.format("Package {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreatePackageSpecStatement stmt = new CreatePackageSpecStatement();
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
