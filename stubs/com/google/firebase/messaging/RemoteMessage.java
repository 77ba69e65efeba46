/*
 * Stand-in for Firebase's RemoteMessage (not served here): a push message's sender, id and data.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final String messageId;
    private final Map<String, String> data;

    private RemoteMessage(String from, String messageId, Map<String, String> data) {
        this.from = from;
        this.messageId = messageId;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private final String from;
        private String messageId;
        private final Map<String, String> data = new HashMap<>();

        /**
         * The argument becomes getFrom() here; in Firebase the builder's argument is the
         * destination, getTo(), and the sender stays unset.
         */
        public Builder(String from) {
            this.from = from;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, messageId, new HashMap<>(data));
        }
    }
}
