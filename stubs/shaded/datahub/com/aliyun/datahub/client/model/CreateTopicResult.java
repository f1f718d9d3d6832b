// Stand-in for the DataHub Java SDK, which cannot be had here: the result of creating a topic.
package shaded.datahub.com.aliyun.datahub.client.model;

/** Result of creating a topic; it carries nothing the callers read. */
public class CreateTopicResult {
}
