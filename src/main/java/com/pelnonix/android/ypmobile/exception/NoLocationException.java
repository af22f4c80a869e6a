/*
 * Checked exception that carries no message or cause; its type alone signals the condition.
 */
package com.pelnonix.android.ypmobile.exception;

public class NoLocationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoLocationException()
	{
	}
}
