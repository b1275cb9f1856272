// Stand-in for the VK SDK's VKError (not rebuilt: VK sign-in is a sign-in service).
package com.vk.sdk.api;

/**
 * No code or message, which the real VKError carries.
 */
public class VKError {
}
