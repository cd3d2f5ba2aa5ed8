package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the Liquibase command, from Messages.properties beside this class
 *
 */
public class Messages {

    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * @param key
     * @return the text of the key, or the key itself when the bundle lacks it
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
