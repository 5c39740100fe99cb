package com.teltania.android.app_core.push;

/**
 * One push token record: name says which push service it comes from ("push_token_google",
 * "push_token_vivo", "push_token_xm", "push_token_hmw"), value is the token.
 */
public class PushTokenInfo {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
