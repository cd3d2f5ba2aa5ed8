/*
 * Stand-in for SQLcl's oracle.dbtools.raptor.newscriptrunner.IHelp (SQLcl is not available here):
 * the help a command gives.
 */
package oracle.dbtools.raptor.newscriptrunner;

public interface IHelp {

    String getCommand();

    String getHelp();

    boolean isSqlPlus();
}
