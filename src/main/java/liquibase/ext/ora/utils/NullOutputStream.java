package liquibase.ext.ora.utils;

import java.io.OutputStream;

/**
 * Discards everything written to it
 */
public class NullOutputStream extends OutputStream {

	@Override
	public void write(int b) {
	}

	@Override
	public void write(byte[] b, int off, int len) {
	}
}
