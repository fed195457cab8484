/*
 * Holds one email header as a mutable name and value pair, with a no-argument constructor and
 * getters and setters so JAXB can bind it as an XML root element.
 */
package oracle.cloud.notification.javamail;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class that represents a Notification Service Email Header
 */

@XmlRootElement
public class InboundEmailHeader {

    String m_name;
    String m_value;

    public InboundEmailHeader() {
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public void setValue(String value) {
        m_value = value;
    }

    public String getValue() {
        return m_value;
    }
}
