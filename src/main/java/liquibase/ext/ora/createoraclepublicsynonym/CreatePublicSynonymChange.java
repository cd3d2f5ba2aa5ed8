/*
 * Defines a Liquibase change that packs its object name, owner, replace flag and source into one
 * public-synonym statement for Oracle. Its rollback is a drop-public-synonym change built from the
 * same name, owner and source. Generation and inversion both read the same inherited fields, so
 * each uses whatever values were set before it runs.
 */
package liquibase.ext.ora.createoraclepublicsynonym;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.droporaclepublicsynonym.DropPublicSynonymChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOraclePublicSynonym", description = "Create oracle Publicsynonym", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreatePublicSynonymChange extends AbstractCommonPlSqlChange {

	public String getType() {
		return "SYNONYM";
	}

	public String getConfirmationMessage() {
        return MessageFormat.format("Public Synonym {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreatePublicSynonymStatement stmt = new CreatePublicSynonymStatement();
		stmt.setObjectName(getObjectName());
		// The change's owner name goes into the statement's object owner field.
		stmt.setObjectOwner(getOwnerName());
		stmt.setReplaceIfExists(getReplaceIfExists());
		stmt.setSource(getSource());
		
		return new SqlStatement[] {stmt};
	}

	@Override
	protected Change[] createInverses() {
		// The replace flag is not copied to the inverse, because a drop needs only the name, owner
		// and source.
		DropPublicSynonymChange inverse = new DropPublicSynonymChange();
		inverse.setObjectName(getObjectName());
		inverse.setOwnerName(getOwnerName());
		inverse.setSource(getSource());
		
		 return new Change[] { inverse };
	}

}
