/*
 * Holds the current tenant id, tenant name, tenant login name and Person for the running thread
 * only, each in its own ThreadLocal that is set and read through static accessors. Server threads
 * are pooled and keep these values from one request to the next. Code that sets them must
 * therefore call clear() when the request ends.
 */
package net.garvolor.y9;

import net.garvolor.y9sso.model.Person;

public class Y9ThreadLocalHolder {

    private static final ThreadLocal<String> tenantIdHolder = new ThreadLocal<String>();
    private static final ThreadLocal<String> tenantNameHolder = new ThreadLocal<String>();
    private static final ThreadLocal<String> tenantLoginNameHolder = new ThreadLocal<String>();
    private static final ThreadLocal<Person> personHolder = new ThreadLocal<Person>();

    public static String getTenantId() {
        return tenantIdHolder.get();
    }

    public static void setTenantId(String tenantId) {
        tenantIdHolder.set(tenantId);
    }

    public static String getTenantName() {
        return tenantNameHolder.get();
    }

    public static void setTenantName(String tenantName) {
        tenantNameHolder.set(tenantName);
    }

    public static String getTenantLoginName() {
        return tenantLoginNameHolder.get();
    }

    public static void setTenantLoginName(String tenantLoginName) {
        tenantLoginNameHolder.set(tenantLoginName);
    }

    public static Person getPerson() {
        return personHolder.get();
    }

    public static void setPerson(Person person) {
        personHolder.set(person);
    }

    /**
     * Removes the values rather than setting them to null, so the thread keeps no entry for any of
     * the four holders.
     */
    public static void clear() {
        tenantIdHolder.remove();
        tenantNameHolder.remove();
        tenantLoginNameHolder.remove();
        personHolder.remove();
    }
}
