/*
 * Carries one notification service account as a JAXB root element with an id, a type, a canonical
 * link and a map of JavaMail session properties; JAXB reaches the package-private fields only
 * through the public getter and setter pairs.
 */
package oracle.cloud.notification.javamail;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class that represents a Notification Service Email Account: posted by
 * NotificationServiceRestClient.connect() and read back from the service's answer.
 */

@XmlRootElement
public class EmailAccount {

    String m_id;
    String m_type;
    String m_canonicalLink;
    Map<String, Object> m_javaMailSessionProperties;

    /**
     * No-argument constructor for JAXB.
     */
    public EmailAccount() {
    }

    public void setId(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    public void setType(String type) {
        m_type = type;
    }

    public String getType() {
        return m_type;
    }

    public void setCanonicalLink(String canonicalLink) {
        m_canonicalLink = canonicalLink;
    }

    public String getCanonicalLink() {
        return m_canonicalLink;
    }

    public void setJavaMailSessionProperties(Map<String, Object> javaMailSessionProperties) {
        // Keeps the caller's map itself, not a copy, so later changes to it show through the
        // getter.
        m_javaMailSessionProperties = javaMailSessionProperties;
    }

    public Map<String, Object> getJavaMailSessionProperties() {
        return m_javaMailSessionProperties;
    }
}
