// Stand-in for the DataHub Java SDK, which cannot be had here: the result of deleting a project.
package shaded.datahub.com.aliyun.datahub.client.model;

/** Result of deleting a project; it carries nothing the callers read. */
public class DeleteProjectResult {
}
