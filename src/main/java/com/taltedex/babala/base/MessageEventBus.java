package com.taltedex.babala.base;

/**
 * Event posted on EventBus; its type tells subscribers what changed (7: a purchase, 5: a batch purchase).
 */
public class MessageEventBus {

    private final int type;

    public MessageEventBus(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
