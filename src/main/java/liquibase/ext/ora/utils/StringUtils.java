/*
 * String helpers, of which trim, ltrim and replaceVal return null for a null text. The other two
 * turn a CLOB's contents, or an exception's stack trace, into a String.
 */
package liquibase.ext.ora.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.SQLException;

import liquibase.util.StreamUtil;

public class StringUtils {

	public static String trim(String text) {
		return text == null ? null : text.trim();
	}

	public static String ltrim(String text) {
		// Only leading whitespace goes, so "  a b " gives "a b ".
		return text == null ? null : text.replaceFirst("^\\s+", "");
	}

	/**
	 * Replaces every occurrence of find in text, literally
	 */
	public static String replaceVal(String find, String replacement, String text) {
		// A null find or replacement still throws NullPointerException from String.replace.
		return text == null ? null : text.replace(find, replacement);
	}

	public static String clobToString(Clob clob) throws SQLException, IOException {
		return StreamUtil.getReaderContents(clob.getCharacterStream());
	}

	public static String exceptionToString(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
