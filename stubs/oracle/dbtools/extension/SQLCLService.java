/*
 * Stand-in for SQLcl's oracle.dbtools.extension.SQLCLService (SQLcl is not available here):
 * the service through which SQLcl finds the command listeners of an extension.
 */
package oracle.dbtools.extension;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public interface SQLCLService {

    Class<? extends CommandListener> getCommandListener();
}
