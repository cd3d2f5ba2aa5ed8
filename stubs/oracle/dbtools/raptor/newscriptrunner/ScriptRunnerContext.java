/*
 * Stand-in for SQLcl's oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext (SQLcl is not
 * available here): the session state a command writes its output to. It writes to the
 * standard output of the time it was made; it has no SQLcl "cd" directory, so names stay
 * relative to the working directory.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class ScriptRunnerContext {

    private final Map<String, Object> properties = new HashMap<>();
    private final PrintStream out = System.out;

    public static String getOutputEncoding() {
        return "UTF-8"; //$NON-NLS-1$
    }

    public void write(String text) {
        try {
            out.write(text.getBytes(getOutputEncoding()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.flush();
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * @return the file name against SQLcl's current directory, which the stand-in does not change
     */
    public String prependCD(String fileName) {
        return fileName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** The stand-in's runner never substitutes variables: nothing to switch off. */
    public void setSubstitutionOn(boolean on) {
    }

    /** The stand-in's runner never scans for ampersands: nothing to switch off. */
    public void setScanOn(boolean on) {
    }
}
