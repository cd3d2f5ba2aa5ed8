package liquibase.ext.ora.abstractplsqlobject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Generates the CREATE or DROP of a PL/SQL object. T is the statement class a generator is
 * looked up for; the generator's supports() picks the statements it takes.
 */
public abstract class AbstractCommonPlSqlGenerator<T extends AbstractCommonPlSqlStatement> extends AbstractSqlGenerator<AbstractCommonPlSqlStatement> {

	public enum ACTIONS {
		CREATE, DROP
	}

	// a source that already is a whole statement runs as it is
	private static final Pattern WHOLE_STATEMENT = Pattern.compile("(?i)\\s*(CREATE|ALTER|GRANT)\\s");
	private static final Pattern ALTER_TABLE = Pattern.compile("(?i)ALTER\\s+TABLE\\s+(\\S+)");

	public abstract ACTIONS createOrDrop();

	@Override
	public ValidationErrors validate(AbstractCommonPlSqlStatement statement, Database database, SqlGeneratorChain chain) {
		return new ValidationErrors();
	}

	@Override
	public Sql[] generateSql(AbstractCommonPlSqlStatement statement, Database database, SqlGeneratorChain chain) {
		String source = statement.getSource() == null ? "" : statement.getSource().trim();
		String type = statement.getType();
		String sql;
		if (createOrDrop() == ACTIONS.CREATE) {
			if (WHOLE_STATEMENT.matcher(source).lookingAt()) {
				sql = source;
			} else {
				sql = (Boolean.TRUE.equals(statement.getReplaceIfExists()) ? "CREATE OR REPLACE " : "CREATE ") + source;
			}
		} else if (type.equals("REFCONSTRAINT")) {
			Matcher table = ALTER_TABLE.matcher(source);
			sql = "ALTER TABLE " + (table.find() ? table.group(1) : source) + " DROP CONSTRAINT \"" + statement.getObjectName() + "\"";
		} else {
			String owner = statement.getObjectOwner() == null || type.equals("PUBLIC_SYNONYM") ? "" : "\"" + statement.getObjectOwner() + "\".";
			sql = "DROP " + (type.equals("TYPE_SPEC") ? "TYPE" : type.replace('_', ' ')) + " " + owner + "\"" + statement.getObjectName() + "\"";
		}
		if (database instanceof OracleDatabaseV2 && !((OracleDatabaseV2) database).includeSchema()) {
			// strip the quoted owner prefix literally
			sql = sql.replaceAll(Pattern.quote("\"" + statement.getObjectOwner() + "\"."), "");
		}
		return new Sql[] { new UnparsedSql(sql) };
	}

}
