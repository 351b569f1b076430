/*
 * Composite key embedded in ProjectFollower that pairs a project id column with a follower column.
 * Both fields are marked as identifiers, so together they name one follow relation.
 */
package com.dranolor.tablestore.po;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Id;

import lombok.Data;

@Data
@Embeddable
public class ProjectFollowerId implements Serializable {
    private static final long serialVersionUID = 1L;

    public ProjectFollowerId(){}

    /**
     * The userCode argument is stored as projectFollower.
     */
    public ProjectFollowerId(String projectId, String userCode) {
        super();
        this.projectId = projectId;
        this.projectFollower = userCode;
    }

    @Id
    @Column(name = "PROJECT_ID")
    @ApiModelProperty(value = "项目ID")
    private String  projectId;

    @Id
    @Column(name = "PROJECT_FOLLOWER")
    @ApiModelProperty(value = "关注人员")
    private String  projectFollower;
}
