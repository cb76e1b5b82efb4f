/*
 * Holds a login pair and turns it into an application/x-www-form-urlencoded body, with each value
 * encoded as UTF-8 by URLEncoder.
 */
package kr.co.zalvevik.eversafe.wrapping.vo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Eversafe Admin login account. getParamsData gives the form body that sendLogIn posts.
 */
public class AccountVO {
    private String username;
    private String password;

    public AccountVO(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Example: "admin" and "p&w" give username=admin&password=p%26w.
     */
    public String getParamsData() throws UnsupportedEncodingException {
        // URLEncoder writes a space as + and leaves letters, digits and . - * _ unchanged, so "a
        // b" becomes a+b. A null username or password throws NullPointerException here.
        return "username=" + URLEncoder.encode(username, "UTF-8")
            + "&password=" + URLEncoder.encode(password, "UTF-8");
    }
}
