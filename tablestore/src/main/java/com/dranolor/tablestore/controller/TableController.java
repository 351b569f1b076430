/*
 * Exposes REST endpoints under "table" for table structures: paged listing by project, single
 * read, create, update, delete, fork, and generation of SQL and entity code, plus keyword search
 * and search statistics. Each handler hands the work to the injected TableStructService. The
 * controller adds request binding, paging wrap-up, and the current user's identity where a call
 * needs it. Create and fork reject a request that has no logged-in user. Search and stat only pass
 * the current user code along, without checking it.
 */
package com.dranolor.tablestore.controller;

import com.alibaba.fastjson2.JSONArray;
import com.dranolor.framework.common.WebOptUtils;
import com.dranolor.framework.core.controller.BaseController;
import com.dranolor.framework.core.controller.WrapUpContentType;
import com.dranolor.framework.core.controller.WrapUpResponseBody;
import com.dranolor.framework.core.dao.DictionaryMapUtils;
import com.dranolor.framework.core.dao.PageQueryResult;
import com.dranolor.framework.model.security.DranolorUserDetails;
import com.dranolor.support.common.ObjectException;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.PageDesc;
import com.dranolor.tablestore.po.ProjectInfo;
import com.dranolor.tablestore.po.TableStruct;
import com.dranolor.tablestore.service.TableStructService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "表结构维护接口", tags = "表结构维护接口")
@RestController
@RequestMapping("table")
public class TableController extends BaseController {

    @Autowired
    protected TableStructService tableStructService;

    @ApiOperation(value = "获取项目所有表", notes = "获取项目所有表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pageDesc", value = "json格式，分页对象信息", paramType = "body", dataTypeClass = PageDesc.class),
            @ApiImplicitParam(name = "projectId", type = "path", value = "表结构ID")
    })
    @GetMapping(value = "/list/{projectId}")
    @WrapUpResponseBody
    public PageQueryResult<TableStruct> list(@PathVariable String projectId,
                                                          PageDesc pageDesc,
                                                          HttpServletRequest request){
        // Request parameters are gathered into a filter map by the inherited
        // collectRequestParameters and passed to the service unchanged.
        Map<String, Object> filterMap = collectRequestParameters(request);
        List<TableStruct> objs = tableStructService.listProjectTables(projectId, filterMap, pageDesc);
        // The same PageDesc instance goes to the service and then into the result, so the page
        // info returned is whatever that object holds after the query.
        return PageQueryResult.createResult(objs, pageDesc);
    }

    @ApiOperation("查询单个表")
    @ApiImplicitParam(name = "tableId", type = "path", value = "表结构ID")
    @GetMapping(value = "/{tableId}")
    @WrapUpResponseBody(contentType = WrapUpContentType.MAP_DICT)
    public TableStruct getTableStruct(@PathVariable String tableId) {
        return tableStructService.getTableStruct(tableId);
    }

    @ApiOperation(value = "删除单个表结构", notes = "删除单个表结构，不会删除表")
    @ApiImplicitParam(name = "tableId", type = "path", value = "表结构ID")
    @DeleteMapping("/{tableId}")
    @WrapUpResponseBody
    public void deleteTableStruct(@PathVariable String tableId){
        tableStructService.deleteTableStruct(tableId);
    }

    @ApiOperation("新建表结构数据")
    @PostMapping
    @WrapUpResponseBody
    public TableStruct saveTableStruct(@RequestBody TableStruct tableStruct, HttpServletRequest request) {
        // Creating a table needs a session; without user details the call fails with code 403
        // before anything is saved.
        DranolorUserDetails ud = WebOptUtils.getCurrentUserDetails(request);
        if(ud==null)
            throw new ObjectException(403, "Session过期或者用户没有登录。");
        // Creator code and name are overwritten from the session before saving, so any values sent
        // in the body for these two fields are discarded.
        tableStruct.setCreatorCode(ud.getUserCode());
        tableStruct.setCreatorName(ud.getUserInfo().getUserName());
        tableStructService.saveTableStruct(tableStruct);
        // Returns the same object that was saved, now carrying the creator fields set above.
        return tableStruct;
    }

    @ApiOperation("新建表结构数据")
    @PostMapping ("/updateViewSql")
    @WrapUpResponseBody(contentType = WrapUpContentType.MAP_DICT)
    public TableStruct updateViewSql(@RequestBody TableStruct tableStruct) {
        // Unlike the plain save, this sends back the TableStruct returned by the service, not the
        // request body.
        return tableStructService.updateViewSql(tableStruct);
    }

    @ApiOperation("修改表结构数据")
    @PutMapping
    @WrapUpResponseBody
    public void updateTableStruct(@RequestBody TableStruct tableStruct) {
        tableStructService.updateTableStruct(tableStruct);
    }

    @ApiOperation("根据创建表的sql语句导入字段")
    @PostMapping("/updateFromSql")
    @WrapUpResponseBody
    public TableStruct addColumnFromSql(@RequestBody TableStruct tableStruct) {
        // The structure returned by the service's updateFromSql is sent to the client, not the
        // request body itself.
        return  tableStructService.updateFromSql(tableStruct);
    }

    @ApiOperation("fork表结构数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "tableId", type = "path", value = "表结构ID"),
            @ApiImplicitParam(name = "projectId", type = "path", value = "目标项目ID，必须是当前用户可以操作的项目")
    })
    @PostMapping(value = "/fork/{tableId}/{projectId}")
    @WrapUpResponseBody(contentType = WrapUpContentType.MAP_DICT)
    public TableStruct forkTableInfo(@PathVariable String tableId,
                                                        @PathVariable String projectId,
                                                        HttpServletRequest request) {
        // Forking needs a session user, who is passed to the service with both ids; a missing user
        // fails with code 403 before the service is called.
        DranolorUserDetails ud = WebOptUtils.getCurrentUserDetails(request);
        if(ud==null)
            throw new ObjectException(403, "Session过期或者用户没有登录。");

        return tableStructService.forkTable(ud, tableId, projectId);
    }

    @ApiOperation(value="生成创建表结构的脚本", notes="生成创建表结构的脚本")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "tableId", type = "path", value = "表结构ID"),
            @ApiImplicitParam(name = "dbtype", type = "query", value = "数据类别")
    })
    @GetMapping(value = "/sql/{tableId}")
    @WrapUpResponseBody
    public String createSql(@PathVariable String tableId, String dbtype){
        // dbtype is handled the same way as in the module SQL endpoint: it is converted by
        // DBType.mapDBType, with DBType.MySql as the second argument.
        return tableStructService.makeCreateSql(tableId, DBType.mapDBType(dbtype, DBType.MySql));
    }

    @ApiOperation(value="生成JPA实体对象", notes="生成JPA实体对象")
    @ApiImplicitParam(name = "tableId", type = "path", value = "表结构ID")
    @GetMapping(value = "/entity/{tableId}")
    @WrapUpResponseBody
    public String createEntity(@PathVariable String tableId){
        // Returns the generated entity code for the table id as a string in the wrapped body.
        return tableStructService.createEntity(tableId);
    }

    @ApiOperation(value="全文检索表", notes="全文检索表、用于首页的检索")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pageDesc", value = "json格式，分页对象信息", paramType = "body", dataTypeClass = PageDesc.class),
            @ApiImplicitParam(name = "keywords", type = "query", value = "查询关键字"),
            @ApiImplicitParam(name = "catalog", type = "query", value = "行业类别")
    })
    @GetMapping(value = "/search")
    @WrapUpResponseBody
    public PageQueryResult<Object>  search(String keywords, String catalog, PageDesc pageDesc, HttpServletRequest request){
        // There is no login check here: whatever getCurrentUserCode yields for this request is
        // handed to the search as-is.
        String userCode = WebOptUtils.getCurrentUserCode(request);
        JSONArray objs = tableStructService.searchTables(keywords, catalog, userCode, pageDesc);
        // The JSON results are wrapped into a paged result, with TableStruct.class given as the
        // row type.
        return PageQueryResult.createJSONArrayResult(objs, pageDesc, TableStruct.class);
    }

    @ApiOperation(value="检索表统计信息", notes="全文检索表只返回统计信息，用于搜索结果分类")
    @ApiImplicitParam(name = "keywords", type = "query", value = "查询关键字")
    @GetMapping(value = "/stat")
    @WrapUpResponseBody
    public JSONArray  stat(String keywords, HttpServletRequest request){
        String userCode = WebOptUtils.getCurrentUserCode(request);
        // Statistics come back as a JSONArray and pass through DictionaryMapUtils.mapJsonArray,
        // with ProjectInfo.class, before being returned.
        JSONArray objs = tableStructService.statTables(keywords, userCode);
        return DictionaryMapUtils.mapJsonArray(objs, ProjectInfo.class);
    }

}
