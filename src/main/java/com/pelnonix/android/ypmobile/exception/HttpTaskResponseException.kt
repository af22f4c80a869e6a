package com.pelnonix.android.ypmobile.exception

import org.apache.http.client.HttpResponseException

/**
 * Creates a new instance of HttpResponseException with the given detail message.
 * @param statusCode the HTTP status code for this response
 *                    like a 200 would be a successfull transaction
 * @param reason the reason for the status code response
 * @param url the url leading to the exception
 * @param error the description error to know what went wrong
 */
class HttpTaskResponseException(statusCode: Int, reason: String?,
                                private val url: String, val error: String)
    : HttpResponseException(statusCode, reason)
