/*
 * Holds three strings that are fixed in the constructor and read back through getters, with no
 * other behaviour.
 */
package com.lanlebex.vanr.model;

/**
 * A saved card: its id, masked number and brand.
 */
public class CardListModel {
    private final String cardid;
    private final String cardnumber;
    private final String cardtype;

    public CardListModel(String cardid, String cardnumber, String cardtype) {
        this.cardid = cardid;
        this.cardnumber = cardnumber;
        this.cardtype = cardtype;
    }

    public String getCardid() {
        return cardid;
    }

    public String getCardnumber() {
        return cardnumber;
    }

    public String getCardtype() {
        return cardtype;
    }
}
