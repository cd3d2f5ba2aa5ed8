import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Does SQLcl's part for the LIQUIBASE command and no more: opens the JDBC connection of its
 * arguments (url [user [password]]), finds the command through SQLCLService as SQLcl does, and
 * hands it each line read from standard input.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Connection conn = DriverManager.getConnection(args[0], args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
        ScriptRunnerContext ctx = new ScriptRunnerContext();
        List<CommandListener> listeners = new ArrayList<>();
        for (SQLCLService service : ServiceLoader.load(SQLCLService.class)) {
            listeners.add(service.getCommandListener().getDeclaredConstructor().newInstance());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            SQLCommand cmd = new SQLCommand(line);
            for (CommandListener listener : listeners) {
                listener.beginEvent(conn, ctx, cmd);
                boolean handled = listener.handleEvent(conn, ctx, cmd);
                listener.endEvent(conn, ctx, cmd);
                if (handled) {
                    break;
                }
            }
        }
    }
}
