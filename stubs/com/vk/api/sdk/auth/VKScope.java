/* Stand-in for the VK sign-in SDK (com.vk.api.sdk): the access rights a login asks for. */
package com.vk.api.sdk.auth;

public enum VKScope {
    FRIENDS, WALL, PHOTOS, MESSAGES, OFFLINE
}
