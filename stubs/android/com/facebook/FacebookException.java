// Stand-in for the Facebook SDK's FacebookException
// (not rebuilt: Facebook sign-in is a sign-in service).
package com.facebook;

public class FacebookException extends RuntimeException {
}
