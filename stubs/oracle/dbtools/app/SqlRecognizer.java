/*
 * Stand-in for SQLcl's oracle.dbtools.app.SqlRecognizer (SQLcl is not available here): a plain
 * reader of DDL text, as DBMS_METADATA writes it, that tells the objects the DDL creates and the
 * user types (quoted names) it refers to.
 */
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlRecognizer {

    private static final String NAME = "(?:\"[^\"]+\"|[\\w$#]+)(?:\\.(?:\"[^\"]+\"|[\\w$#]+))?"; //$NON-NLS-1$
    private static final String QUOTED = "\"[^\"]+\"(?:\\.\"[^\"]+\")?"; //$NON-NLS-1$
    private static final Pattern CREATE = Pattern.compile("(?im)^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?" //$NON-NLS-1$
            + "(?:(?:NON)?EDITIONABLE\\s+|(?:NO\\s+)?FORCE\\s+|PUBLIC\\s+|GLOBAL\\s+TEMPORARY\\s+|UNIQUE\\s+|BITMAP\\s+)*" //$NON-NLS-1$
            + "(?:MATERIALIZED\\s+VIEW\\s+LOG\\s+ON|MATERIALIZED\\s+VIEW|PACKAGE\\s+BODY|TYPE\\s+BODY|DATABASE\\s+LINK|\\w+)\\s+(" //$NON-NLS-1$
            + NAME + ")"); //$NON-NLS-1$
    private static final Pattern TYPE_REF = Pattern.compile("(?i)(?:\\b(?:UNDER|OF|REF)\\s+|[(,]\\s*" + NAME + "\\s+)(" //$NON-NLS-1$ //$NON-NLS-2$
            + QUOTED + ")"); //$NON-NLS-1$

    private final List<String> objectNames = new ArrayList<>();
    private final List<String> referencedTypes = new ArrayList<>();

    public SqlRecognizer(String sql) {
        Matcher create = CREATE.matcher(sql);
        while (create.find()) {
            objectNames.add(lastPart(create.group(1)));
        }
        Matcher ref = TYPE_REF.matcher(sql);
        while (ref.find()) {
            String type = lastPart(ref.group(1));
            if (!referencedTypes.contains(type) && !objectNames.contains(type)) {
                referencedTypes.add(type);
            }
        }
    }

    private static String lastPart(String name) {
        int start = name.endsWith("\"") ? name.lastIndexOf('"', name.length() - 2) : name.lastIndexOf('.') + 1; //$NON-NLS-1$
        return name.substring(start);
    }

    public List<String> getObjectNames() {
        return objectNames;
    }

    public List<String> getReferencedTypes() {
        return referencedTypes;
    }
}
