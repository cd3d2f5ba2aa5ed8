package liquibase.ext.ora.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.SQLException;

public class StringUtils {

	public static String trim(String text) {
		return text == null ? null : text.trim();
	}

	public static String ltrim(String text) {
		return text == null ? null : text.replaceFirst("^\\s+", "");
	}

	/**
	 * Replaces every occurrence of find in text, literally
	 */
	public static String replaceVal(String find, String replacement, String text) {
		return text == null ? null : text.replace(find, replacement);
	}

	public static String clobToString(Clob clob) throws SQLException, IOException {
		StringBuilder sb = new StringBuilder();
		try (Reader reader = clob.getCharacterStream()) {
			char[] buffer = new char[8192];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, read);
			}
		}
		return sb.toString();
	}

	public static String exceptionToString(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
