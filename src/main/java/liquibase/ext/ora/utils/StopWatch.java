package liquibase.ext.ora.utils;

/**
 * Reports the time taken since the last split and since the start
 */
public class StopWatch {

	private final long start = System.currentTimeMillis();
	private long last = start;

	public void split(String label) {
		long now = System.currentTimeMillis();
		System.out.println(label + ": " + (now - last) + " ms");
		last = now;
	}

	public void end(String label) {
		System.out.println(label + ": " + (System.currentTimeMillis() - start) + " ms");
	}
}
