/*
 * Turns a DropOracleSxmlStatement into one SQL string for an OracleDatabaseV2. If the database has
 * a change id and an earlier SXML is logged, it emits alter DDL that compares the new SXML with
 * the old. Otherwise it builds a DROP, either by cutting down generated CREATE DDL for
 * materialized view logs or by naming the type and the quoted object. Owner prefixes are stripped
 * when the database excludes the schema.
 */
package liquibase.ext.ora.droporaclesxml;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlGenerator;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;

public class DropOracleSxmlGenerator extends AbstractCommonSxmlGenerator<AbstractCommonSxmlStatement> {

	@Override
	public boolean supports(AbstractCommonSxmlStatement statement, Database database) {
		return database instanceof OracleDatabaseV2 && statement instanceof DropOracleSxmlStatement;
	}

	/*
	 * Returns the index of the nth occurrence of a char in a String,
	 * or -1 if there is none or occurrence <= 0.
	 * */
	public int nthOccurrence(String text, char searchChar, int occurrence){
	    if (occurrence <= 0){
	    	return -1;
	    }
	    int pos = text.indexOf(searchChar,0);
	    // Each further pass searches from just past the previous hit. For a"b"c with '"' and
	    // occurrence 2, pos goes 1 then 3.
	    while(occurrence-- > 1 && pos != -1) {
	        pos = text.indexOf(searchChar, pos + 1);
	    }
    	return pos;
	}

	/*
		get the sql from the statement
	*/
	@Override
	public Sql[] generateSql(AbstractCommonSxmlStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {

		String oldSxml = null;
		String outSql = null;
		StringBuilder sql = new StringBuilder();

		if ((database instanceof OracleDatabaseV2)) {

			OracleDatabaseV2 db = (OracleDatabaseV2) database;

			String oName = statement.getObjectName();
			String schema = statement.getObjectOwner();
			String oType = statement.getObjectType();
			String sxml = statement.getSource();


			if(db.getChangeId() != null) {
				oldSxml = db.getXmlFromActionsLog();
			}

			// a logged earlier SXML yields alter DDL instead of a drop
			if(oldSxml != null) {
				sql.append(db.getAlterDdlFromSXML(sxml,oldSxml,oType));
			} else {
				if (oType.equals("MATERIALIZED_VIEW_LOG")){
					String create = db.getDdlFromSXML(sxml, oName, oType, schema);
					String drop = create.replace("CREATE", "DROP");
					// The CREATE DDL is turned into a DROP and cut right after the fourth double
					// quote, which closes the quoted owner and table pair. For example, CREATE
					// MATERIALIZED VIEW LOG ON "S"."T" WITH ... becomes DROP MATERIALIZED VIEW LOG
					// ON "S"."T".
					int loc = nthOccurrence(drop,'"',4);
					drop = drop.substring(0,(loc+1));
					sql.append(drop);
				}else {

					sql.append("DROP ");
					if (typeChanges.containsKey(statement.getObjectType())) {
						//Adjust the Object Types that dbms_metadata uses differs from how you can drop them
						sql.append(typeChanges.get(statement.getObjectType()) + " ");
					} else {
						sql.append(statement.getObjectType() + " ");
					}
					sql.append("\"" + statement.getObjectName() + "\"");
					// Tables get CASCADE CONSTRAINTS so that foreign keys in other tables pointing
					// at them do not block the drop.
					if (statement.getObjectType().equals("TABLE")) {
						sql.append(" CASCADE CONSTRAINTS");
					}

				}
			}
			
			// With the schema excluded, each "OWNER". prefix is removed, so "S"."T" becomes "T".
			if(!(db.includeSchema())) {
				outSql = sql.toString().replaceAll("\""+statement.getObjectOwner() + "\".","");
			} else {
				outSql = sql.toString();
			}

			return new Sql[]{new UnparsedSql(outSql)};

		}

		else {
			return null;
		}

	}

}
