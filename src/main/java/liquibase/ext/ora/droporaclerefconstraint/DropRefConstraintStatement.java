/*
 * Holds a ref constraint drop request whose type string matches DropRefConstraintChange's.
 */
package liquibase.ext.ora.droporaclerefconstraint;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropRefConstraintStatement extends AbstractCommonPlSqlStatement {

    @Override
    public String getType() {
        return "REFCONSTRAINT";
    }

}
