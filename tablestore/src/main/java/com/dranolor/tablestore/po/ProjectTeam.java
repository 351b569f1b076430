/*
 * JPA entity for table TS_PROJECT_TEAM that records one member of one project, keyed by the
 * composite ProjectTeamId. The flat projectId and projectMember accessors read and write the parts
 * of that key. The two-argument constructor builds the key and stamps createTIme with the current
 * date.
 */
package com.dranolor.tablestore.po;

import com.dranolor.support.algorithm.DatetimeOpt;
import com.dranolor.support.database.orm.GeneratorType;
import com.dranolor.support.database.orm.ValueGenerator;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Data
@ApiModel
@Entity
@Table(name="TS_PROJECT_TEAM")
public class ProjectTeam implements Serializable{
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    ProjectTeamId ptId;

    @Column(name = "MEMBER_NAME")
    @ApiModelProperty(value="成员姓名")
    private String memberName;

    @Column(name = "CREATE_TIME")
    @ApiModelProperty(value="创建时间")
    @ValueGenerator(strategy = GeneratorType.FUNCTION, value = "today()")
    private Date createTIme;

    public ProjectTeam() {
        super();
    }

    public ProjectTeam(String projectId, String userCode) {
        super();
        this.ptId=new ProjectTeamId(projectId, userCode);
        // The time is set directly here, so it is present even before any generator runs.
        this.createTIme= DatetimeOpt.currentUtilDate();
    }

    public String getProjectId() {
        // If no key exists yet, this returns null rather than throwing.
        return (ptId ==null? null : ptId.getProjectId());
    }

    public void setProjectId(String projectId) {
        // The key is created on first use, so projectId and projectMember can be set in either
        // order, and each setter fills only its own half.
        if(ptId ==null)
            ptId = new ProjectTeamId();
        ptId.setProjectId(projectId);
    }

    public String getProjectMember() {
        return (ptId ==null?null: ptId.getProjectMember());
    }

    public void setProjectMember(String projectMember) {
        if(ptId ==null)
            ptId =new ProjectTeamId();
        ptId.setProjectMember(projectMember);
    }
}
