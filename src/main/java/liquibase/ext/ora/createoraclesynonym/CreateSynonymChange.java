/*
 * Defines a Liquibase change that packs its name, owner, replace flag and source into one synonym
 * statement for Oracle. Its rollback is a drop-synonym change built from the same name, owner and
 * source. Generation and inversion read the same inherited fields, so each uses whatever values
 * were set before it runs.
 */
package liquibase.ext.ora.createoraclesynonym;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.droporacleynonym.DropSynonymChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleSynonym", description = "Create oracle synonym", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateSynonymChange extends AbstractCommonPlSqlChange {

	public String getType() {
		return "SYNONYM";
	}

	public String getConfirmationMessage() {
        return MessageFormat.format("Synonym {0} created", getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateSynonymStatement stmt = new CreateSynonymStatement();
		stmt.setObjectName(getObjectName());
		stmt.setObjectOwner(getOwnerName());
		stmt.setReplaceIfExists(getReplaceIfExists());
		stmt.setSource(getSource());
		
		return new SqlStatement[] {stmt};
	}

	@Override
	protected Change[] createInverses() {
		// The replace flag is not carried over, because dropping needs only the name, owner and
		// source.
		DropSynonymChange inverse = new DropSynonymChange();
		inverse.setObjectName(getObjectName());
		inverse.setOwnerName(getOwnerName());
		inverse.setSource(getSource());
		
		 return new Change[] { inverse };
	}

}
