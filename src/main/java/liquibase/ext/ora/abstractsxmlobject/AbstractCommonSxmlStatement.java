/*
 * Carries an object's name, owner, type and source for generators built on
 * AbstractCommonSxmlGenerator, whose type bound is this class. Here the owner is called
 * objectOwner, not ownerName, and the type is a settable field rather than fixed by each subclass.
 */
package liquibase.ext.ora.abstractsxmlobject;

import liquibase.ext.ora.oraclestatement.AbstractOracleStatement;

public abstract class AbstractCommonSxmlStatement extends AbstractOracleStatement {

	private String objectName;
	private String objectOwner;
	private String objectType;
	private String source;

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectOwner() {
		return objectOwner;
	}

	public void setObjectOwner(String objectOwner) {
		this.objectOwner = objectOwner;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
