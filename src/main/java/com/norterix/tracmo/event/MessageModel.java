/*
 * Carries one public message string, assigned by its only constructor.
 */
package com.norterix.tracmo.event;

public class MessageModel {
    public String message;

    public MessageModel(String message) {
        super();
        this.message = message;
    }
}
