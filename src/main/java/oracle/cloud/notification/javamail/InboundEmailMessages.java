/*
 * JAXB-bound list of InboundEmailMessage items, together with the identity domain and service
 * instance names, a next link and a has-more flag. The unmarshaller fills it through the
 * no-argument constructor and the setters.
 */
package oracle.cloud.notification.javamail;

import java.net.URI;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * JAXB class for a list of inbound email messages.
 * </p>
 */
@XmlRootElement
public class InboundEmailMessages {

    private URI m_nextLink;

    /**
     * Boxed, so it stays null when the payload carries no value; check for null before unboxing.
     */
    private Boolean m_hasMore;

    private String m_idDomainName;

    private String m_serviceInstanceName;

    private List<InboundEmailMessage> m_items;

    /**
     * Default constructor for JAXB.
     */
    public InboundEmailMessages() {
    }

    /**
     * Stores the given list itself without copying, so later changes to that list show through
     * getItems.
     */
    public void setItems(List<InboundEmailMessage> items) {
        m_items = items;
    }

    public List<InboundEmailMessage> getItems() {
        return m_items;
    }

    public void setIdDomainName(String idDomainName) {
        m_idDomainName = idDomainName;
    }

    public String getIdDomainName() {
        return m_idDomainName;
    }

    public void setServiceInstanceName(String serviceInstanceName) {
        m_serviceInstanceName = serviceInstanceName;
    }

    public String getServiceInstanceName() {
        return m_serviceInstanceName;
    }

    public void setNextLink(URI nextLink) {
        m_nextLink = nextLink;
    }

    public URI getNextLink() {
        return m_nextLink;
    }

    public void setHasMore(Boolean hasMore) {
        m_hasMore = hasMore;
    }

    public Boolean getHasMore() {
        return m_hasMore;
    }
}
