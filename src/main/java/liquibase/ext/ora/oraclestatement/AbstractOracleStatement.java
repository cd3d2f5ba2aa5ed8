/*
 * Base for Oracle SQL statements that carries one flag, scriptRunner, which useScriptRunner
 * reports; it stays true unless setUseScriptRunner changes it.
 */
package liquibase.ext.ora.oraclestatement;

import liquibase.statement.AbstractSqlStatement;

public abstract class AbstractOracleStatement extends AbstractSqlStatement {
	
	private boolean scriptRunner = true;
	
	public boolean useScriptRunner() {
		return scriptRunner;
	}

	/**
	 * Default constructor of AbstractOracleStatement, sets useScriptRunner to
	 * true
	 */
	public AbstractOracleStatement() {
		
	}

	public void setUseScriptRunner(boolean scriptRunner) {
		this.scriptRunner = scriptRunner;
	}
	
	
}
