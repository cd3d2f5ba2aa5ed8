/*
 * Stand-in for SQLcl's oracle.dbtools.raptor.query.Query (SQLcl is not available here):
 * one query of a query file.
 */
package oracle.dbtools.raptor.query;

public class Query {

    private final String sql;

    Query(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
