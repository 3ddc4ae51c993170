/*
 * Gson fills the private fields from bookCard's reply, since there are no setters.
 */
package com.taltedex.babala.bean.vo;

/**
 * An anchor's listening card.
 */
public class CardVO {

    private String id;
    private String cardPrice;
    private String nickname;

    public String getId() {
        return id;
    }

    public String getCardPrice() {
        return cardPrice;
    }

    public String getNickname() {
        return nickname;
    }
}
