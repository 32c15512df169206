/*
 * Unchecked exception that Connection raises to abandon work once the connection is marked closed.
 */
package app.error;

public class AbortException extends RuntimeException
{
}
