package liquibase.ext.ora.abstractsxmlobject;

import java.util.HashMap;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Generates the DDL of an object described by its SXML. T is the statement class a generator
 * is looked up for; the generator's supports() picks the statements it takes.
 */
public abstract class AbstractCommonSxmlGenerator<T extends AbstractCommonSxmlStatement> extends AbstractSqlGenerator<AbstractCommonSxmlStatement> {

	// the DBMS_METADATA types whose DROP keyword differs from the type
	protected static final HashMap<String, String> typeChanges = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("MATERIALIZED_VIEW", "MATERIALIZED VIEW");
			put("ROLLBACK_SEGMENT", "ROLLBACK SEGMENT");
			put("DB_LINK", "DATABASE LINK");
		}
	};

	@Override
	public ValidationErrors validate(AbstractCommonSxmlStatement statement, Database database, SqlGeneratorChain chain) {
		return new ValidationErrors();
	}

}
