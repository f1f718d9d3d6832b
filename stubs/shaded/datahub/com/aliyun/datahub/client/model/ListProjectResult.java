// Stand-in for the DataHub Java SDK, which cannot be had here: the result of listing projects.
package shaded.datahub.com.aliyun.datahub.client.model;

import java.util.List;

/** Names of the service's projects, in name order. */
public class ListProjectResult {

    private final List<String> projectNames;

    public ListProjectResult(List<String> projectNames) {
        this.projectNames = projectNames;
    }

    public List<String> getProjectNames() {
        return projectNames;
    }
}
