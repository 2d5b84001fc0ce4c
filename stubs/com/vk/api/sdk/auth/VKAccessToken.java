/* Stand-in for the VK sign-in SDK (com.vk.api.sdk): the token of a login and its user id. */
package com.vk.api.sdk.auth;

public final class VKAccessToken {

    /** A VK user id. */
    public static final class UserId {
        private final long value;

        public UserId(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    private final String accessToken;
    private final UserId userId;

    public VKAccessToken(String accessToken, long userId) {
        this.accessToken = accessToken;
        this.userId = new UserId(userId);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public UserId getUserId() {
        return userId;
    }
}
