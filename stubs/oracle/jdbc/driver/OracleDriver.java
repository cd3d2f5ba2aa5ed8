/*
 * Stand-in for Oracle Database and its JDBC driver (neither can be had here): a java.sql.Driver
 * for jdbc:oracle:thin:[user/password]@<name> URLs that hands the work to an in-memory HSQLDB
 * database, one for each <name>, in HSQLDB's Oracle syntax mode. The user is a schema of it.
 * It answers "Oracle" as its product name, so Liquibase picks the project's Oracle database
 * class, and it makes the first time a database is opened, over HSQLDB's INFORMATION_SCHEMA,
 * plain views of the Oracle data dictionary with the columns that Liquibase and cmQueries.xml
 * read, and SYS_CONTEXT. PL/SQL, DBMS_METADATA, ORDS and APEX are not rebuilt: they fail with
 * HSQLDB's SQL error.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:"; //$NON-NLS-1$

    private static final String DICTIONARY = """
        CREATE SCHEMA SYS;
        CREATE FUNCTION SYS.SYS_CONTEXT(NAMESPACE VARCHAR(30), ATTRIBUTE VARCHAR(30)) RETURNS VARCHAR(128)
          RETURN CASE WHEN UPPER(ATTRIBUTE) IN ('CURRENT_SCHEMA', 'SESSION_USER', 'CURRENT_USER') THEN CURRENT_SCHEMA END;
        CREATE VIEW SYS.USER_USERS AS SELECT CURRENT_SCHEMA AS USERNAME, CAST('USERS' AS VARCHAR(30)) AS DEFAULT_TABLESPACE FROM DUAL;
        CREATE VIEW SYS.USER_OBJECTS AS
          SELECT TABLE_NAME AS OBJECT_NAME, CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS OBJECT_TYPE
            FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA
          UNION ALL SELECT SEQUENCE_NAME, 'SEQUENCE' FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = CURRENT_SCHEMA
          UNION ALL SELECT SYNONYM_NAME, 'SYNONYM' FROM INFORMATION_SCHEMA.SYSTEM_SYNONYMS
            WHERE SYNONYM_SCHEMA = CURRENT_SCHEMA AND OBJECT_SCHEMA <> 'SYS'
          UNION ALL SELECT ROUTINE_NAME, ROUTINE_TYPE FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = CURRENT_SCHEMA
          UNION ALL SELECT TRIGGER_NAME, 'TRIGGER' FROM INFORMATION_SCHEMA.TRIGGERS WHERE TRIGGER_SCHEMA = CURRENT_SCHEMA
          UNION SELECT INDEX_NAME, 'INDEX' FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO WHERE TABLE_SCHEM = CURRENT_SCHEMA;
        CREATE VIEW SYS.ALL_TABLES AS
          SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME, CAST('USERS' AS VARCHAR(30)) AS TABLESPACE_NAME,
                 CASE TABLE_TYPE WHEN 'GLOBAL TEMPORARY' THEN 'Y' ELSE 'N' END AS TEMPORARY, CAST(NULL AS VARCHAR(15)) AS DURATION
            FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE <> 'VIEW';
        CREATE VIEW SYS.ALL_TAB_COMMENTS AS
          SELECT TABLE_SCHEM AS OWNER, TABLE_NAME, TABLE_TYPE, REMARKS AS COMMENTS FROM INFORMATION_SCHEMA.SYSTEM_TABLES;
        CREATE VIEW SYS.ALL_TAB_COLS AS
          SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME, COLUMN_NAME,
                 CASE WHEN DATA_TYPE = 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN DATA_TYPE = 'CHARACTER' THEN 'CHAR'
                      WHEN DATA_TYPE IN ('DECIMAL', 'NUMERIC', 'INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT') THEN 'NUMBER'
                      WHEN DATA_TYPE = 'TIMESTAMP' AND DATETIME_PRECISION = 0 THEN 'DATE'
                      WHEN DATA_TYPE = 'TIMESTAMP' THEN 'TIMESTAMP(' || DATETIME_PRECISION || ')'
                      WHEN DATA_TYPE = 'DOUBLE' THEN 'FLOAT' WHEN DATA_TYPE = 'CHARACTER LARGE OBJECT' THEN 'CLOB'
                      WHEN DATA_TYPE = 'BINARY LARGE OBJECT' THEN 'BLOB' ELSE DATA_TYPE END AS DATA_TYPE,
                 CAST(NULL AS VARCHAR(3)) AS DATA_TYPE_MOD, CAST(NULL AS VARCHAR(128)) AS DATA_TYPE_OWNER,
                 CHARACTER_MAXIMUM_LENGTH AS DATA_LENGTH, CHARACTER_MAXIMUM_LENGTH AS CHAR_LENGTH,
                 CHARACTER_MAXIMUM_LENGTH AS CHAR_COL_DECL_LENGTH, CAST('B' AS VARCHAR(1)) AS CHAR_USED,
                 NULLIF(NUMERIC_PRECISION, 128) AS DATA_PRECISION,
                 CASE WHEN NUMERIC_PRECISION < 128 THEN NUMERIC_SCALE END AS DATA_SCALE,
                 CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END AS NULLABLE, ORDINAL_POSITION AS COLUMN_ID,
                 CAST(NULL AS INTEGER) AS DEFAULT_LENGTH, COLUMN_DEFAULT AS DATA_DEFAULT, 0 AS NUM_BUCKETS,
                 CAST(NULL AS VARCHAR(44)) AS CHARACTER_SET_NAME, 'NO' AS VIRTUAL_COLUMN, 'NO' AS HIDDEN_COLUMN
            FROM INFORMATION_SCHEMA.COLUMNS;
        CREATE VIEW SYS.ALL_COL_COMMENTS AS
          SELECT TABLE_SCHEM AS OWNER, TABLE_NAME, COLUMN_NAME, REMARKS AS COMMENTS FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS;
        CREATE VIEW SYS.ALL_VIEWS AS
          SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME AS VIEW_NAME, VIEW_DEFINITION AS TEXT, 'N' AS EDITIONING_VIEW
            FROM INFORMATION_SCHEMA.VIEWS;
        CREATE VIEW SYS.ALL_REGISTERED_MVIEWS AS SELECT OWNER, VIEW_NAME AS NAME FROM SYS.ALL_VIEWS WHERE 1 = 0;
        CREATE VIEW SYS.ALL_SEQUENCES AS
          SELECT SEQUENCE_SCHEMA AS SEQUENCE_OWNER, SEQUENCE_NAME, CAST(MINIMUM_VALUE AS DECIMAL(28)) AS MIN_VALUE,
                 CAST(MAXIMUM_VALUE AS DECIMAL(28)) AS MAX_VALUE, CAST(INCREMENT AS DECIMAL(28)) AS INCREMENT_BY,
                 CASE CYCLE_OPTION WHEN 'YES' THEN 'Y' ELSE 'N' END AS CYCLE_FLAG, 'N' AS ORDER_FLAG,
                 CAST(NEXT_VALUE AS DECIMAL(28)) AS LAST_NUMBER, 20 AS CACHE_SIZE
            FROM INFORMATION_SCHEMA.SEQUENCES;
        CREATE VIEW SYS.ALL_CONSTRAINTS AS
          SELECT c.CONSTRAINT_SCHEMA AS OWNER, c.CONSTRAINT_NAME, c.TABLE_NAME,
                 CASE c.CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U' WHEN 'FOREIGN KEY' THEN 'R' ELSE 'C' END
                   AS CONSTRAINT_TYPE,
                 r.UNIQUE_CONSTRAINT_SCHEMA AS R_OWNER, r.UNIQUE_CONSTRAINT_NAME AS R_CONSTRAINT_NAME,
                 CASE r.DELETE_RULE WHEN 'CASCADE' THEN 'CASCADE' WHEN 'SET NULL' THEN 'SET NULL' ELSE 'NO ACTION' END AS DELETE_RULE,
                 CASE c.IS_DEFERRABLE WHEN 'YES' THEN 'DEFERRABLE' ELSE 'NOT DEFERRABLE' END AS DEFERRABLE,
                 CASE c.INITIALLY_DEFERRED WHEN 'YES' THEN 'DEFERRED' ELSE 'IMMEDIATE' END AS DEFERRED,
                 'VALIDATED' AS VALIDATED, 'ENABLED' AS STATUS,
                 CASE WHEN c.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE') THEN c.CONSTRAINT_NAME END AS INDEX_NAME
            FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r
              ON r.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND r.CONSTRAINT_NAME = c.CONSTRAINT_NAME;
        CREATE VIEW SYS.ALL_CONS_COLUMNS AS
          SELECT CONSTRAINT_SCHEMA AS OWNER, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION AS POSITION
            FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE;
        CREATE VIEW SYS.ALL_INDEXES AS
          SELECT DISTINCT TABLE_SCHEM AS OWNER, INDEX_NAME, TABLE_SCHEM AS TABLE_OWNER, TABLE_NAME,
                 CASE WHEN NON_UNIQUE THEN 'NONUNIQUE' ELSE 'UNIQUE' END AS UNIQUENESS,
                 CAST('USERS' AS VARCHAR(30)) AS TABLESPACE_NAME, 'NORMAL' AS INDEX_TYPE
            FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO;
        CREATE VIEW SYS.ALL_IND_COLUMNS AS
          SELECT TABLE_SCHEM AS INDEX_OWNER, INDEX_NAME, TABLE_SCHEM AS TABLE_OWNER, TABLE_NAME, COLUMN_NAME,
                 ORDINAL_POSITION AS COLUMN_POSITION, CASE ASC_OR_DESC WHEN 'D' THEN 'DESC' ELSE 'ASC' END AS DESCEND
            FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO;
        CREATE VIEW SYS.ALL_IND_EXPRESSIONS AS
          SELECT INDEX_OWNER, INDEX_NAME, COLUMN_POSITION, CAST(NULL AS VARCHAR(1000)) AS COLUMN_EXPRESSION
            FROM SYS.ALL_IND_COLUMNS WHERE 1 = 0;
        CREATE VIEW SYS.USER_RECYCLEBIN AS SELECT CAST(NULL AS VARCHAR(128)) AS OBJECT_NAME FROM DUAL WHERE 1 = 0;
        CREATE VIEW SYS.DBA_RECYCLEBIN AS SELECT OBJECT_NAME FROM SYS.USER_RECYCLEBIN
        """; //$NON-NLS-1$

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        // Only thin URLs are taken here, unlike the real driver, which also accepts other
        // jdbc:oracle: forms such as oci.
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public synchronized Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String user = info.getProperty("user", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String target = url.substring(PREFIX.length());
        if (target.contains("@")) { //$NON-NLS-1$
            // user/password@name
            user = user.isEmpty() ? target.substring(0, target.indexOf('@')).replaceFirst("/.*", "") : user; //$NON-NLS-1$ //$NON-NLS-2$
            // Everything after "@" names one in-memory database as a whole. For example,
            // jdbc:oracle:thin:@host:1521/svc opens a database called host:1521/svc, whereas the
            // real driver would reach a server at that host and port.
            target = target.substring(target.indexOf('@') + 1);
        }
        // Where the real thin driver refuses a missing user, this stub falls back to schema
        // PUBLIC. A user "scott" becomes schema SCOTT.
        String schema = user.isEmpty() ? "PUBLIC" : user.toUpperCase(); //$NON-NLS-1$
        // No password is ever checked: the HSQLDB connection always opens as SA, while the real
        // driver authenticates the user. Any ";" in the name becomes "_", so it cannot add HSQLDB
        // URL properties.
        Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:" + target.replace(';', '_') //$NON-NLS-1$
                + ";sql.syntax_ora=true", "SA", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        try (Statement stmt = conn.createStatement()) {
            if (!exists(stmt, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'SYS'")) { //$NON-NLS-1$
                for (String sql : DICTIONARY.split(";\n")) { //$NON-NLS-1$
                    stmt.execute(sql);
                }
            }
            if (!exists(stmt, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SYNONYMS WHERE SYNONYM_SCHEMA = '" + schema + "'")) { //$NON-NLS-1$ //$NON-NLS-2$
                createSchema(stmt, schema);
            }
            stmt.execute("SET SCHEMA \"" + schema + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return wrap(conn, url, schema);
    }

    private static boolean exists(Statement stmt, String query) throws SQLException {
        try (ResultSet rs = stmt.executeQuery(query)) {
            rs.next();
            return rs.getInt(1) > 0;
        }
    }

    // a user's schema sees the dictionary through synonyms, as Oracle's public synonyms
    private static void createSchema(Statement stmt, String schema) throws SQLException {
        if (!schema.equals("PUBLIC")) { //$NON-NLS-1$
            stmt.execute("CREATE SCHEMA \"" + schema + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        List<String> names = new ArrayList<>();
        try (ResultSet rs = stmt.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'SYS'" //$NON-NLS-1$
                + " UNION SELECT ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = 'SYS'")) { //$NON-NLS-1$
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        for (String name : names) {
            stmt.execute("CREATE SYNONYM \"" + schema + "\"." + name + " FOR SYS." + name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    // the connection and its metadata answer as Oracle's, with the URL and user they were opened with
    private static Connection wrap(Connection conn, String url, String user) {
        Connection[] self = new Connection[1];
        DatabaseMetaData[] meta = new DatabaseMetaData[1];
        self[0] = (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
            (proxy, method, args) -> {
                if (method.getName().equals("getMetaData")) { //$NON-NLS-1$
                    if (meta[0] == null) {
                        DatabaseMetaData real = conn.getMetaData();
                        meta[0] = (DatabaseMetaData) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                            new Class<?>[] { DatabaseMetaData.class }, (p, m, a) -> {
                                switch (m.getName()) {
                                case "getDatabaseProductName": return "Oracle"; //$NON-NLS-1$ //$NON-NLS-2$
                                case "getConnection": return self[0]; //$NON-NLS-1$
                                case "getURL": return url; //$NON-NLS-1$
                                case "getUserName": return user; //$NON-NLS-1$
                                default: return invoke(m, real, a);
                                }
                            });
                    }
                    return meta[0];
                }
                return invoke(method, conn, args);
            });
        return self[0];
    }

    private static Object invoke(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // A fixed 19, where the real driver reports the major version of its own release.
        return 19;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        // Always false here, unlike the real driver, which reports itself JDBC compliant.
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
