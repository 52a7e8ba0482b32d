/*
 * Holds the signed-in user's profile fields and session token. Five of the fields can only be
 * written from outside; the token is the one field that can also be read back. No setter checks
 * its input.
 */
package br.com.zenmelio.emlurb.tratador.model;

public class User {

    private String name;

    private String email;

    private String profile;

    private String accessType;

    private String companyName;

    private String token;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
