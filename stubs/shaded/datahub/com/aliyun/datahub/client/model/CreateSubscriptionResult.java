// Stand-in for the DataHub Java SDK, which cannot be had here: the result of creating a subscription.
package shaded.datahub.com.aliyun.datahub.client.model;

/** Id of the subscription just created. */
public class CreateSubscriptionResult {

    private final String subId;

    public CreateSubscriptionResult(String subId) {
        this.subId = subId;
    }

    public String getSubId() {
        return subId;
    }
}
