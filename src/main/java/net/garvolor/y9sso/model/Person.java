/*
 * A serializable bean for a signed-in person, kept in the web session under loginPerson and in
 * Y9ThreadLocalHolder. Every field is a plain String with a getter and a setter and no checks.
 */
package net.garvolor.y9sso.model;

import java.io.Serializable;

/**
 * Must stay Serializable, because the session, this object included, is written to MongoDB through
 * Java serialization.
 */
public class Person implements Serializable {

    /**
     * A fixed serial version lets a stored Person still deserialize after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String tenantID;
    private String CAID;
    private String email;
    private String guidPath;
    private String loginName;
    private String mobile;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getCAID() {
        return CAID;
    }

    public void setCAID(String CAID) {
        this.CAID = CAID;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGuidPath() {
        return guidPath;
    }

    public void setGuidPath(String guidPath) {
        this.guidPath = guidPath;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
