// Stands in for the Facebook SDK 3.x Response.
package com.facebook;

/**
 * Empty here, where the SDK's Response carries the returned graph object and any error.
 */
public class Response {
}
