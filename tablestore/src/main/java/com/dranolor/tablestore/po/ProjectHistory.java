/*
 * Entity for one saved snapshot of a project's structure, stored with a label, a memo, a push time
 * and the user who pushed it. The id comes from a UUID generator and must not be blank. The text
 * columns carry length limits for validation, and the structure itself is held as a JSON object
 * marked for lazy loading. ProjectHistoryDao deletes these rows by history id.
 */
package com.dranolor.tablestore.po;

import com.alibaba.fastjson2.JSONObject;
import com.dranolor.support.database.orm.GeneratorType;
import com.dranolor.support.database.orm.ValueGenerator;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.hibernate.validator.constraints.Length;

@Data
@ApiModel
@Entity
@Table(name = "TS_PROJECT_HISTORY")
public class ProjectHistory implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "HISTORY_ID")
    @ApiModelProperty(value = "id", hidden = true)
    @NotBlank(message = "字段不能为空")
    @ValueGenerator(strategy = GeneratorType.UUID)
    private String historyId;

    @ApiModelProperty(value = "关联项目id")
    @Column(name = "PROJECT_ID")
    @Length(max = 32, message = "字段长度不能大于{max}")
    private String projectId;


    @ApiModelProperty(value = "结构内容")
    @Column(name = "STRUCT_CONTENT")
    @Basic(fetch = FetchType.LAZY)
    private JSONObject structContent;

    @ApiModelProperty(value = "标签")
    @Column(name = "HISTORY_LABEL")
    @Length(max = 100, message = "字段长度不能大于{max}")
    private String historyLabel;

    @ApiModelProperty(value = "备注")
    @Column(name = "HISTORY_MEMO")
    @Length(max = 500, message = "字段长度不能大于{max}")
    private String historyMemo;

    @ApiModelProperty(value = "提交时间", hidden = true)
    @ValueGenerator(strategy = GeneratorType.FUNCTION, value = "today()")
    @Column(name = "PUSH_TIME")
    private Date pushTime;

    @ApiModelProperty(value = "提交人")
    @Column(name = "PUSH_USER")
    @Length(max = 32, message = "字段长度不能大于{max}")
    private String pushUser;
}
