/*
 * Stand-in for the Facebook SDK class GraphResponse.
 * Here it is only handed to the GraphRequest callback beside the answered JSON object.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.facebook;

public final class GraphResponse {
}
