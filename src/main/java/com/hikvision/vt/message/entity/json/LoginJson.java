/*
 * Carries a login request's username and password, both empty by default and exposed only through
 * getters.
 */
package com.hikvision.vt.message.entity.json;

public class LoginJson {
    private String username = "";
    private String password = "";

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
