/* Stand-in for the Facebook SDK (com.facebook), a sign-in service that is not rebuilt here. A login
 * or game request starts the Facebook screen (absent here) for a result; CallbackManager turns the
 * result Intent into the callback: RESULT_OK with extra "access_token" a success, an "error" extra an
 * error, RESULT_CANCELED a cancel. Only the members the game calls. */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    private final String message;
    private final List<String> recipients;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.recipients = builder.recipients;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static final class Builder {
        private String message;
        private List<String> recipients = new ArrayList<>();

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
