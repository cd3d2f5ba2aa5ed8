/*
 * Stand-in for SQLcl's oracle.dbtools.util.Service (SQLcl is not available here).
 */
package oracle.dbtools.util;

public class Service {

    /**
     * @return a quoted name in its own case (without the quotes when asked), any other name in upper case
     */
    public static String handleMixedCase(String name, boolean removeQuotes) {
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
            return removeQuotes ? name.substring(1, name.length() - 1) : name;
        }
        return name.toUpperCase();
    }
}
