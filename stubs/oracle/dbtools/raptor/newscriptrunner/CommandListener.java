/*
 * Stand-in for SQLcl's oracle.dbtools.raptor.newscriptrunner.CommandListener (SQLcl is not
 * available here): the base of a command that SQLcl hands each typed line to.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

public abstract class CommandListener {

    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /**
     * @return true when the word the user typed is the command's word
     */
    protected boolean matches(String command, String userWord) {
        return command.equalsIgnoreCase(userWord);
    }
}
