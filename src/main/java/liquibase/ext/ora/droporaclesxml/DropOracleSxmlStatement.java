/*
 * Adds nothing to its base; its class alone lets DropOracleSxmlGenerator claim it.
 */
package liquibase.ext.ora.droporaclesxml;

import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;

public class DropOracleSxmlStatement extends AbstractCommonSxmlStatement {
}
