/*
 * Entity for a person following a project, keyed by a composite of project id and follower code
 * held in the embedded ProjectFollowerId. The project and follower accessors read and write
 * through that key, so callers can treat its two parts as plain properties. The key is created on
 * the first write if it does not exist yet.
 */
package com.dranolor.tablestore.po;

import com.dranolor.support.algorithm.DatetimeOpt;
import com.dranolor.support.database.orm.GeneratorType;
import com.dranolor.support.database.orm.ValueGenerator;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;

/**
 * 项目关注人员
 */
@Data
@ApiModel
@Entity
@Table(name = "TS_PROJECT_FOLLOWER")
public class ProjectFollower implements Serializable {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    ProjectFollowerId pfId;
    @Column(name = "FOLLOWER_NAME")
    @ApiModelProperty(value = "关注人员姓名")
    private String  followerName;

    @Column(name = "FOLLOWER_CATALOG")
    @ApiModelProperty(value = "关注类别，这个暂时可以空着")
    private String  followerCatalog;

    @Column(name = "CREATE_TIME")
    @ApiModelProperty(value = "创建时间")
    @ValueGenerator(strategy = GeneratorType.FUNCTION, value = "today()")
    private Date createTIme; //创建时间

    public ProjectFollower() {
    }

    /**
     * The userCode argument becomes the follower part of the key.
     */
    public ProjectFollower(String projectId, String userCode) {
        super();
        this.pfId = new ProjectFollowerId(projectId, userCode);
        this.createTIme = DatetimeOpt.currentUtilDate();
    }

    public String getProjectId() {
        // Returns null instead of throwing when no key exists yet.
        if(pfId == null) return null;
        return pfId.getProjectId();
    }

    public void setProjectId(String projectId) {
        // Creates an empty key on the first write, so setting the project id and the follower in
        // either order fills the same key.
        if(pfId == null) pfId = new ProjectFollowerId();
        this.pfId.setProjectId(projectId);
    }

    public String getProjectFollower() {
        if(pfId == null) return null;
        return pfId.getProjectFollower();
    }

    public void setProjectFollower(String projectFollower) {
        if(pfId == null) pfId = new ProjectFollowerId();
        this.pfId.setProjectFollower(projectFollower);
    }
}
