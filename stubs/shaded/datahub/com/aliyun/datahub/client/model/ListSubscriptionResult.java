// Stand-in for the DataHub Java SDK, which cannot be had here: the result of listing subscriptions.
package shaded.datahub.com.aliyun.datahub.client.model;

import java.util.List;

/** One page of a topic's subscriptions, in creation order. */
public class ListSubscriptionResult {

    private final List<SubscriptionEntry> subscriptions;

    public ListSubscriptionResult(List<SubscriptionEntry> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public List<SubscriptionEntry> getSubscriptions() {
        return subscriptions;
    }
}
