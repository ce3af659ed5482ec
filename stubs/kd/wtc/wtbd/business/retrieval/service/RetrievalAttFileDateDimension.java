// Stand-in of the platform class: one attendance file on one day, for which items are retrieved;
// retrieved values (unique code -> value) are kept on it.
package kd.wtc.wtbd.business.retrieval.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RetrievalAttFileDateDimension {
    private final Long attFileBoId;
    private final Date ownDate;
    private final Map<String, Object> retrievalData = new HashMap<>();

    public RetrievalAttFileDateDimension(Long attFileBoId, Date ownDate) {
        this.attFileBoId = attFileBoId;
        this.ownDate = ownDate;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public Date getOwnDate() {
        return ownDate;
    }

    public Map<String, Object> getRetrievalData() {
        return retrievalData;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RetrievalAttFileDateDimension)) {
            return false;
        }
        RetrievalAttFileDateDimension other = (RetrievalAttFileDateDimension) o;
        return Objects.equals(attFileBoId, other.attFileBoId) && Objects.equals(ownDate, other.ownDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(attFileBoId, ownDate);
    }
}
