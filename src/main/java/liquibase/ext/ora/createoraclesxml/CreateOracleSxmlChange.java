/*
 * Defines a Liquibase change that carries an object name, owner, object type and SXML source into
 * one SXML statement. Its rollback is a drop-SXML change built from the same four values. It has
 * no replace flag, and the object type, not a fixed type string, tells objects apart.
 */
package liquibase.ext.ora.createoraclesxml;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlChange;
import liquibase.ext.ora.droporaclesxml.DropOracleSxmlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createSxmlObject", description = "Create Oracle Sxml Object", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class CreateOracleSxmlChange extends AbstractCommonSxmlChange {

	public String getConfirmationMessage() {
        // The type comes before the name: type TABLE and name EMP give "TABLE EMP created
        // successfully".
        return MessageFormat.format("{0} {1} created successfully",getObjectType(),getObjectName());
    }

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateOracleSxmlStatement stmt = new CreateOracleSxmlStatement();
		stmt.setObjectName(getObjectName());
		stmt.setObjectOwner(getOwnerName());
	    stmt.setObjectType(getObjectType());
	    stmt.setSource(getSource());
		
		return new SqlStatement[] {stmt};
	}
	
	@Override
	protected Change[] createInverses() {
		
		// The inverse copies all four fields, so it addresses the same owner, name and type as the
		// forward statement.
		DropOracleSxmlChange inverse = new DropOracleSxmlChange();
		inverse.setObjectName(getObjectName());
	    inverse.setOwnerName(getOwnerName());
	    inverse.setObjectType(getObjectType());
	    inverse.setSource(getSource());
		
		return new Change[] {inverse};
	}
	


}
