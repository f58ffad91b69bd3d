package com.lanlebex.vanr.model;

/**
 * A CMS page: the reply's flag and the page's HTML.
 */
public class TermsModel {
    /**
     * Both values are stored as given, with no default for null.
     */
    private final String flag;
    private final String content;

    public TermsModel(String flag, String content) {
        this.flag = flag;
        this.content = content;
    }

    public String getFlag() {
        return flag;
    }

    public String getContent() {
        return content;
    }
}
