/*
 * Stand-in for SQLcl's oracle.dbtools.common.utils.MetaResource (SQLcl is not available here):
 * a resource found through a class loader.
 */
package oracle.dbtools.common.utils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class MetaResource {

    private final ClassLoader loader;
    private final String path;

    public MetaResource(ClassLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }

    public InputStream openStream() throws FileNotFoundException {
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        return in;
    }
}
