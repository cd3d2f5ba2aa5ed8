/*
 * Checked exception whose getMessage returns its own settable Message field rather than the
 * superclass message.
 */
package liquibase.ext.ora.generator;

public class CustomSqlException extends Exception 
{
	String Message = null;
	public String getMessage()
	{
		return Message;
	}
	public void setMessage(String Message)
	{
		this.Message = Message;
	}
	public CustomSqlException(String Message)
	{
		this.Message = Message;
	} 
}
