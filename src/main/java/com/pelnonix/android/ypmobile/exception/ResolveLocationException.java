/*
 * Checked exception with no added state; only its type identifies the failure.
 */
package com.pelnonix.android.ypmobile.exception;

public class ResolveLocationException extends Exception
{

}
