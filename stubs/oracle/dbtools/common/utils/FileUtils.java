/*
 * Stand-in for SQLcl's oracle.dbtools.common.utils.FileUtils (SQLcl is not available here).
 */
package oracle.dbtools.common.utils;

import java.io.File;
import java.net.URI;

public class FileUtils {

    /**
     * @return the path of a file: URL, any other name as it is
     */
    public static String decodeIfFile(String name) {
        if (name.startsWith("file:")) { //$NON-NLS-1$
            return new File(URI.create(name)).getPath();
        }
        return name;
    }
}
