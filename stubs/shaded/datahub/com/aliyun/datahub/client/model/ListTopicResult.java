// Stand-in for the DataHub Java SDK, which cannot be had here: the result of listing topics.
package shaded.datahub.com.aliyun.datahub.client.model;

import java.util.List;

/** Names of a project's topics, in name order. */
public class ListTopicResult {

    private final List<String> topicNames;

    public ListTopicResult(List<String> topicNames) {
        this.topicNames = topicNames;
    }

    public List<String> getTopicNames() {
        return topicNames;
    }
}
