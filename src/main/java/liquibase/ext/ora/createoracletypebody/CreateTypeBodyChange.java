/*
 * Defines the createOracleTypeBody change type. generateStatements copies name, owner, replace
 * flag and source into one CreateTypeBodyStatement, which CreateTypeBodyGenerator renders.
 * createInverses supplies a DropTypeBodyChange that Liquibase uses for rollback.
 */
package liquibase.ext.ora.createoracletypebody;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.droporacletypebody.DropTypeBodyChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleTypeBody", description = "Create oracle Type Body", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateTypeBodyChange extends AbstractCommonPlSqlChange {

	/**
	 * generateStatements does not pass this type to the statement.
	 */
	public String getType() {
		return "TYPE_BODY";
	}

	public String getConfirmationMessage() {
        // MessageFormat renders a null name as the text null.
        return MessageFormat.format("Type Body {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateTypeBodyStatement stmt = new CreateTypeBodyStatement();
		stmt.setObjectName(getObjectName());
		stmt.setObjectOwner(getOwnerName());
		stmt.setReplaceIfExists(getReplaceIfExists());
		stmt.setSource(getSource());
		
		return new SqlStatement[] {stmt};
	}

	/**
	 * The inverse carries name, owner and source; the replace flag is not copied since a drop has
	 * no use for it.
	 */
	@Override
	protected Change[] createInverses() {
		DropTypeBodyChange inverse = new DropTypeBodyChange();
		inverse.setObjectName(getObjectName());
		inverse.setOwnerName(getOwnerName());
		inverse.setSource(getSource());
		
		 return new Change[] { inverse };
	}

}
