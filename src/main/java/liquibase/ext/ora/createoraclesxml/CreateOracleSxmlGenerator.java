/*
 * Turns an SXML statement into Oracle DDL by first asking the database whether the named object
 * exists. If it does, the stored SXML is compared with the given SXML to get alter DDL; if not,
 * the SXML is converted straight to create DDL. The result is returned as one unparsed SQL. When
 * the database says schemas are left out, schema and catalog qualifiers are removed from it.
 */
package liquibase.ext.ora.createoraclesxml;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlGenerator;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;

public class CreateOracleSxmlGenerator extends AbstractCommonSxmlGenerator<AbstractCommonSxmlStatement> {

	@Override
	public boolean supports(AbstractCommonSxmlStatement statement, Database database) {
		return (database instanceof OracleDatabaseV2) && (statement instanceof CreateOracleSxmlStatement);
	}

	@Override
	public Sql[] generateSql(AbstractCommonSxmlStatement stmt, Database database, SqlGeneratorChain chain) {

		String sql = null;
		if (database instanceof OracleDatabaseV2) {
			
			OracleDatabaseV2 db = (OracleDatabaseV2) database;
			String oName = stmt.getObjectName();
			String oType = stmt.getObjectType();
			String sxml = stmt.getSource();
			String schema = stmt.getObjectOwner();
			boolean includeSchema = db.includeSchema();
				
			  // This branch picks alter or create, so the same changeset works whether or not the
			  // object already exists.
			  if( db.doesObjectExist(oName,oType))
			  { 
				  String dbTableSxml = db.getSxmlFromDb(oName, oType);
				  // The database's current SXML is the first argument and the changeset's SXML the
				  // second.
				  sql = db.getAlterDdlFromSXML(dbTableSxml, sxml, oType); 
			  } else{
				  sql= db.getDdlFromSXML(sxml, oName, oType,schema);
			  }
			  			
			// A null DDL result becomes an empty string, so the replaceAll calls below have a
			// string to work on.
			if (sql == null)
				sql = "";
			
			if (!includeSchema) {
				// The schema is put into a regular expression whose trailing dot matches any one
				// character. With schema HR, "HR"."EMP" becomes "EMP".
				sql = sql.replaceAll("\"" + schema + "\".", "");
				sql = sql.replaceAll("\"" + db.getDefaultCatalogName() + "\".", "");
			}
			
			return new Sql[] { new UnparsedSql(sql) };
		}
		
		// Reached only for databases other than OracleDatabaseV2, which supports already turns
		// away.
		return null;
	}

}
