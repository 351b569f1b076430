/*
 * JPA entity for table TS_PROJECT_INFO that holds a project's descriptive fields and four
 * popularity counters, and turns those counters into a single ranking value in sortScore. The
 * constructor calls clearSortScore, so every new instance starts with zero counters, a zero score
 * and visibility "P". Callers update the counters and then call calcSortScore; the score is never
 * refreshed on its own. Lombok's @Data supplies the accessors, equals, hashCode and toString.
 */
package com.dranolor.tablestore.po;

import com.dranolor.support.database.orm.GeneratorCondition;
import com.dranolor.support.database.orm.GeneratorType;
import com.dranolor.support.database.orm.ValueGenerator;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Data
@ApiModel
@Entity
@Table(name="TS_PROJECT_INFO")
public class ProjectInfo implements  Serializable{
    private static final long serialVersionUID = 1L;
    @Id
    @Column(name = "PROJECT_ID")
    @ApiModelProperty(value="项目ID")
    @ValueGenerator(strategy = GeneratorType.UUID22)
    private String projectId;

    @Column(name = "PROJECT_NAME")
    @ApiModelProperty(value="项目名称")
    private String projectName;

    @Column(name = "FORK_PROJECT_ID")
    @ApiModelProperty(value="FORK项目ID, 自创的为空")
    private String forkProject;

    @Column(name = "INDUSTRY_CATEGORY")
    @ApiModelProperty(value="行业类别")
    private String industryCategory;

    @Column(name = "PROJECT_DESC")
    @ApiModelProperty(value="项目描述")
    private String projectDesc;

    @Column(name = "CREATOR_CODE")
    @ApiModelProperty(value="项目创建人")
    private String creatorCode;

    @Column(name = "CREATOR_NAME")
    @ApiModelProperty(value="创建人姓名")
    private String creatorName;

    @Column(name = "LAST_UPDATE_TIME")
    @ApiModelProperty(value="最后更新时间")
    @ValueGenerator(strategy = GeneratorType.FUNCTION, condition=GeneratorCondition.ALWAYS , value = "today()")
    private Date lastUpdateTIme;

    /**
     * The counters and the score are primitive longs, so they can never be null and default to
     * zero.
     */
    @Column(name = "FOLLOWED_SUM")
    @ApiModelProperty(value="项目被关注的数量")
    private long followedSum;

    @Column(name = "TABLE_FORKED_TIMES")
    @ApiModelProperty(value="表被fork次数")
    private long tableForkedTimes;

    @Column(name = "PROJECT_FORKED_TIMES")
    @ApiModelProperty(value="项目被fork次数")
    private long projectForkedTimes;

    @Column(name = "TABLE_VIEWED_TIMES")
    @ApiModelProperty(value="表被查看次数")
    private long tableViewedTimes;

    @Column(name = "SORT_SCORE")
    @ApiModelProperty(value="排序权重得分")
    private long sortScore;

    @Column(name = "VISIBILITY")
    @ApiModelProperty(value="排序权重得分")
    private String visibility;

    public ProjectInfo(){
        super();
        // Without this call, visibility would start as null instead of "P".
        clearSortScore();
    }

    /**
     * Resetting a loaded entity also zeroes its stored counters, not just the score.
     */
    public void clearSortScore(){
        tableForkedTimes = 0;
        projectForkedTimes = 0;
        tableViewedTimes =0;
        followedSum = 0;
        sortScore =0;
        visibility = "P";
    }

    // weighted score: follows x5, project forks x10, table forks x2, table views x1
    public void calcSortScore(){
        // For example, 3 follows, 2 project forks, 4 table forks and 10 views give 15 + 20 + 8 +
        // 10 = 53. The result uses plain long arithmetic with no overflow check.
        this.sortScore = 5* this.followedSum + 10 * this.projectForkedTimes
                  + 2*this.tableForkedTimes + this.tableViewedTimes;
    }
}
