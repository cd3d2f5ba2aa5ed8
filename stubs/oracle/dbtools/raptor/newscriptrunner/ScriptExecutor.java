/*
 * Stand-in for SQLcl's oracle.dbtools.raptor.newscriptrunner.ScriptExecutor (SQLcl is not
 * available here): runs a script on a JDBC connection. Plain statements end with ";",
 * PL/SQL blocks and CREATE PACKAGE/PROCEDURE/FUNCTION/TRIGGER/TYPE end with a line holding "/".
 * Query rows and errors go to the output; "sqldev.error" and
 * "sqldev.last.err.message.forsqlcode" of the context tell the last run's errors.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ScriptExecutor {

    private static final Pattern PLSQL = Pattern.compile(
            "(?is)(DECLARE|BEGIN|CREATE\\s+(OR\\s+REPLACE\\s+)?((NON)?EDITIONABLE\\s+)?(PACKAGE|PROCEDURE|FUNCTION|TRIGGER|TYPE))\\b.*"); //$NON-NLS-1$

    private final Connection conn;
    private Reader reader;
    private String stmt;
    private OutputStream out;
    private ScriptRunnerContext ctx = new ScriptRunnerContext();

    public ScriptExecutor(Connection conn) {
        this(null, conn);
    }

    public ScriptExecutor(Reader reader, Connection conn) {
        this.reader = reader;
        this.conn = conn;
    }

    public void setStmt(String stmt) {
        this.stmt = stmt;
    }

    public void setOut(OutputStream out) {
        this.out = out;
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        return ctx;
    }

    public void setScriptRunnerContext(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    public void run() {
        String script = stmt;
        if (script == null) {
            script = new BufferedReader(reader).lines().collect(Collectors.joining("\n")); //$NON-NLS-1$
        }
        ctx.putProperty("sqldev.error", Boolean.FALSE); //$NON-NLS-1$
        StringBuilder output = new StringBuilder();
        for (String sql : split(script)) {
            // Each piece goes to JDBC as it stands in this stub, unlike SQLcl's ScriptExecutor,
            // which also carries out SQL*Plus commands such as SET and PROMPT itself.
            execute(sql, output);
        }
        try {
            OutputStream target = out != null ? out : ctx.getOutputStream();
            target.write(output.toString().getBytes(ScriptRunnerContext.getOutputEncoding()));
            target.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Splits a script into its statements, dropping the ";" of plain statements and the "/" lines.
     */
    static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (String line : script.split("\r?\n", -1)) { //$NON-NLS-1$
            if (line.trim().equals("/")) { //$NON-NLS-1$
                add(statements, current);
                quote = 0;
                continue;
            }
            if (PLSQL.matcher(current.toString().trim()).matches()) {
                current.append(line).append('\n');
                continue;
            }
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quote == 0 && c == '-' && line.startsWith("--", i)) { //$NON-NLS-1$
                    break;
                }
                if (quote == 0 && c == ';' && !PLSQL.matcher(current.toString().trim()).matches()) {
                    add(statements, current);
                    continue;
                }
                if (c == '\'' || c == '"') {
                    quote = quote == 0 ? c : (quote == c ? 0 : quote);
                }
                current.append(c);
            }
            current.append('\n');
        }
        add(statements, current);
        return statements;
    }

    private static void add(List<String> statements, StringBuilder current) {
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        current.setLength(0);
    }

    private void execute(String sql, StringBuilder output) {
        try (Statement statement = conn.createStatement()) {
            if (statement.execute(sql)) {
                try (ResultSet rs = statement.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        output.append(md.getColumnLabel(i)).append(i < md.getColumnCount() ? "\t" : "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    while (rs.next()) {
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            output.append(rs.getString(i)).append(i < md.getColumnCount() ? "\t" : "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
            }
        } catch (SQLException e) {
            ctx.putProperty("sqldev.error", Boolean.TRUE); //$NON-NLS-1$
            ctx.putProperty("sqldev.last.err.message.forsqlcode", e.getMessage()); //$NON-NLS-1$
            output.append("Error starting at command:\n").append(sql).append("\nError report -\n") //$NON-NLS-1$ //$NON-NLS-2$
                  .append(e.getMessage()).append('\n');
        }
    }
}
