/*
 * Marker subclass that the SXML create generator recognises by its class.
 */
package liquibase.ext.ora.createoraclesxml;

import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;

public class CreateOracleSxmlStatement extends AbstractCommonSxmlStatement {

}
