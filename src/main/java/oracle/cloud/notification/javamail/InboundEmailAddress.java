/*
 * JAXB-bound pair of display name and email address, which toAddress turns into a JavaMail
 * InternetAddress for the message getters that build Address arrays.
 */
package oracle.cloud.notification.javamail;

import java.io.UnsupportedEncodingException;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class that represents a Notification Service Email Address
 */

@XmlRootElement
public class InboundEmailAddress {

    String m_displayName;
    String m_emailAddress;

    /**
     * No-argument constructor so JAXB can create the object and fill it through the setters.
     */
    public InboundEmailAddress() {
    }

    public InboundEmailAddress(String displayName, String emailAddress) {
        m_displayName = displayName;
        m_emailAddress = emailAddress;
    }

    public void setDisplayName(String displayName) {
        m_displayName = displayName;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public void setEmailAddress(String emailAddress) {
        m_emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return m_emailAddress;
    }

    @XmlTransient
    Address toAddress() {
        try {
            return new InternetAddress(m_emailAddress, m_displayName);
        } catch (UnsupportedEncodingException ioe) {
            // A charset failure while encoding the display name becomes an unchecked exception, so
            // the address-array getters need no throws clause.
            final String m = "Unable to convert data from NS.";
            throw new RuntimeException(m, ioe);
        }
    }
}
