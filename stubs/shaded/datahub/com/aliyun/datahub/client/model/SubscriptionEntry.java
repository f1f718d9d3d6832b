// Stand-in for the DataHub Java SDK, which cannot be had here: a subscription of a topic.
package shaded.datahub.com.aliyun.datahub.client.model;

/** A subscription of a topic, known by its id. */
public class SubscriptionEntry {

    private final String subId;

    public SubscriptionEntry(String subId) {
        this.subId = subId;
    }

    public String getSubId() {
        return subId;
    }
}
