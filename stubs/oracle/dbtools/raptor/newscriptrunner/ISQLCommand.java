/*
 * Stand-in for SQLcl's oracle.dbtools.raptor.newscriptrunner.ISQLCommand (SQLcl is not
 * available here): the line the user typed.
 */
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {

    String getSql();

    String getLoweredTrimmedNoWhitespaceSQL();
}
