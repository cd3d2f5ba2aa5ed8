/*
 * Defines the createOracleTypeSpec change type. generateStatements copies name, owner, replace
 * flag and source into one CreateTypeSpecStatement, which CreateTypeSpecGenerator renders.
 * createInverses supplies a DropTypeSpecChange that Liquibase uses for rollback.
 */
package liquibase.ext.ora.createoracletypespec;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.droporacletypespec.DropTypeSpecChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleTypeSpec", description = "Create oracle Type", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateTypeSpecChange extends AbstractCommonPlSqlChange {

	/**
	 * generateStatements does not pass this type to the statement.
	 */
	public String getType() {
		return "TYPE_SPEC";
	}

	public String getConfirmationMessage() {
        // MessageFormat renders a null name as the text null.
        return MessageFormat.format("Type {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateTypeSpecStatement stmt = new CreateTypeSpecStatement();
		stmt.setObjectName(getObjectName());
		stmt.setObjectOwner(getOwnerName());
		stmt.setReplaceIfExists(getReplaceIfExists());
		stmt.setSource(getSource());
		
		return new SqlStatement[] {stmt};
	}

	/**
	 * The inverse carries name, owner and source; the replace flag is left unset on the drop.
	 */
	@Override
	protected Change[] createInverses() {
		DropTypeSpecChange inverse = new DropTypeSpecChange();
		inverse.setObjectName(getObjectName());
		inverse.setOwnerName(getOwnerName());
		inverse.setSource(getSource());
		
		 return new Change[] { inverse };
	}

}
