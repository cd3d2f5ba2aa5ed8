/*
 * Stand-in for SQLcl's oracle.dbtools.raptor.newscriptrunner.SQLCommand (SQLcl is not
 * available here): a typed line as SQLcl hands it to a command.
 */
package oracle.dbtools.raptor.newscriptrunner;

public class SQLCommand implements ISQLCommand {

    private final String sql;

    public SQLCommand(String sql) {
        this.sql = sql;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public String getLoweredTrimmedNoWhitespaceSQL() {
        return sql.trim().toLowerCase().replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
