/*
 * A Liquibase change that describes an object by its name, owner, type and source. These are plain
 * settable properties that are not checked here, and the statements the change generates are left
 * to its subclasses.
 */
package liquibase.ext.ora.abstractsxmlobject;

import liquibase.change.AbstractChange;

public abstract class AbstractCommonSxmlChange extends AbstractChange {

	private String objectName;
	private String ownerName;
	private String objectType;
	private String source;

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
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
