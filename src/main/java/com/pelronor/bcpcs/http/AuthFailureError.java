package com.pelronor.bcpcs.http;

/**
 * Error indicating that the request's headers or params could not be made.
 */
@SuppressWarnings("serial")
public class AuthFailureError extends VolleyError {
}
