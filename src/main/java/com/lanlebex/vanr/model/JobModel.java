package com.lanlebex.vanr.model;

import java.util.ArrayList;

/**
 * The jobs of one van type: titles and their base fares, in the same order.
 */
public class JobModel {
    /**
     * Entry i of titlelist and entry i of ratelist describe the same job. Callers fill both
     * through the getters and must keep them equal in length.
     */
    private final ArrayList<String> titlelist = new ArrayList<>();
    private final ArrayList<String> ratelist = new ArrayList<>();

    public ArrayList<String> getTitlelist() {
        return titlelist;
    }

    public ArrayList<String> getRatelist() {
        return ratelist;
    }
}
