/*
 * Embeddable composite key that pairs a project id with a member code. Lombok's @Data builds
 * equals and hashCode from both fields, which is what makes two keys match.
 */
package com.dranolor.tablestore.po;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Id;

@Data
@Embeddable
public class ProjectTeamId implements Serializable{
    private static final long serialVersionUID = 1L;
    @Id
    @Column(name = "PROJECT_ID")
    @ApiModelProperty(value="项目ID")
    private String projectId;

    @Id
    @Column(name = "PROJECT_MEMBER")
    @ApiModelProperty(value="项目成员")
    private String projectMember;

    public ProjectTeamId(){
        super();
    }
    public ProjectTeamId(String projectId, String userCode) {
        super();
        this.projectId=projectId;
        // The userCode argument is stored as projectMember.
        this.projectMember=userCode;
    }
}
