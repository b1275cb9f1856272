// Stand-in for the Facebook SDK's GraphResponse
// (not rebuilt: Facebook sign-in is a sign-in service).
package com.facebook;

/**
 * Empty, unlike the SDK's response, which carries the JSON and any error.
 */
public class GraphResponse {
}
