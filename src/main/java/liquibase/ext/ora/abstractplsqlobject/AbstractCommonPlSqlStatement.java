/*
 * Holds the input from which AbstractCommonPlSqlGenerator builds a PL/SQL object's CREATE or DROP,
 * with getType fixed by each subclass. That generator takes a null source as empty, and a null
 * owner leaves the DROP's object name unqualified.
 */
package liquibase.ext.ora.abstractplsqlobject;

import liquibase.ext.ora.oraclestatement.AbstractOracleStatement;

public abstract class AbstractCommonPlSqlStatement extends AbstractOracleStatement {

	private String objectName;
	private String objectOwner;
	/**
	 * Null counts as false: only Boolean.TRUE makes the generator write CREATE OR REPLACE.
	 */
	private Boolean replaceIfExists;
	private String sourceType;
	private String source;

	/**
	 * @return the DBMS_METADATA type of the object
	 */
	public abstract String getType();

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

	public Boolean getReplaceIfExists() {
		return replaceIfExists;
	}

	public void setReplaceIfExists(Boolean replaceIfExists) {
		this.replaceIfExists = replaceIfExists;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
