/*
 * Exposes REST endpoints under "module" that list, read, create, update, delete and fork project
 * modules, and that download a module's DDL script, Excel sheet or JSON structure. Each handler
 * passes the work to the injected ProjectModuleService. The controller itself only binds path and
 * query values, checks the session where a user is needed, and shapes the response. The three
 * download endpoints follow one pattern: load the module first, so a missing id fails before any
 * export work is done; build the file name from the module name; then stream bytes through
 * UploadDownloadUtils.downloadFile instead of returning a wrapped body.
 */
package com.dranolor.tablestore.controller;

import com.alibaba.fastjson2.JSONObject;
import com.dranolor.fileserver.utils.UploadDownloadUtils;
import com.dranolor.framework.common.WebOptUtils;
import com.dranolor.framework.core.controller.BaseController;
import com.dranolor.framework.core.controller.WrapUpContentType;
import com.dranolor.framework.core.controller.WrapUpResponseBody;
import com.dranolor.framework.model.security.DranolorUserDetails;
import com.dranolor.support.common.ObjectException;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.tablestore.po.ProjectModule;
import com.dranolor.tablestore.po.TableStruct;
import com.dranolor.tablestore.service.ProjectModuleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "模块维护接口", tags = "模块维护接口")
@RestController
@RequestMapping("module")
public class ModuleController extends BaseController {

    /**
     * Field-injected service that holds the module logic; the handlers here add no persistence of
     * their own.
     */
    @Autowired
    protected ProjectModuleService projectModuleService;

    @ApiOperation(value = "获取项目所有模块", notes = "获取项目所有模块不分页")
    @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID")
    @GetMapping(value = "/list/{projectId}")
    @WrapUpResponseBody(contentType = WrapUpContentType.MAP_DICT)
    public List<ProjectModule> list(@PathVariable String projectId){
        // Returns every module of the project in one list, with no paging, unlike the table
        // listing endpoint.
        return projectModuleService.listProjectModules(projectId);
    }

    @ApiOperation("查询单个模块")
    @ApiImplicitParam(name = "moduleId", type = "path", value = "模块ID")
    @GetMapping(value = "/{moduleId}")
    @WrapUpResponseBody(contentType = WrapUpContentType.MAP_DICT)
    public ProjectModule getProjectModule(@PathVariable String moduleId) {
        return projectModuleService.getProjectModule(moduleId);
    }

    @ApiOperation("查询模块关联的表和视图")
    @ApiImplicitParam(name = "moduleId", type = "path", value = "模块ID")
    @GetMapping(value = "/tables/{moduleId}")
    @WrapUpResponseBody(contentType = WrapUpContentType.MAP_DICT)
    public List<TableStruct> listModuleTables(@PathVariable String moduleId){
        // Tables and views linked to the module come back as TableStruct items.
        return projectModuleService.listModuleTables(moduleId);
    }

    @ApiOperation(value = "删除单个模块", notes = "删除单个模块，不会删除表")
    @ApiImplicitParam(name = "moduleId", type = "path", value = "模块ID")
    @DeleteMapping("/{moduleId}")
    @WrapUpResponseBody
    public void deleteProjectModule(@PathVariable String moduleId){
        // The handler returns nothing, so the client gets only the wrapped success or error
        // status.
        projectModuleService.deleteProjectModule(moduleId);
    }

    @ApiOperation("新建模块数据")
    @PostMapping
    @WrapUpResponseBody
    public ProjectModule saveProjectModule(@RequestBody ProjectModule projectModule) {
        // The request body object itself is returned after saving, not a reloaded copy, so any
        // field the service sets on it during save reaches the client.
        projectModuleService.saveProjectModule(projectModule);
        return projectModule;
    }

    @ApiOperation("修改模块数据")
    @PutMapping
    @WrapUpResponseBody
    public void updateProjectModule(@RequestBody ProjectModule projectModule) {
        projectModuleService.updateProjectModule(projectModule);
    }

    @ApiOperation("fork模块数据")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "moduleId", type = "path", value = "模块ID"),
        @ApiImplicitParam(name = "projectId", type = "path", value = "目标项目ID，必须是当前用户可以操作的项目")
    })
    @PostMapping(value = "/fork/{moduleId}/{projectId}")
    @WrapUpResponseBody(contentType = WrapUpContentType.MAP_DICT)
    public ProjectModule forkModuleInfo(@PathVariable String moduleId,
                                                   @PathVariable String projectId,
                                                   HttpServletRequest request) {
        // Forking needs an acting user, so the session's user details are read here and passed to
        // the service along with both ids.
        DranolorUserDetails ud = WebOptUtils.getCurrentUserDetails(request);
        // A missing user means there is no valid session, so the call fails with code 403 before
        // the service is reached.
        if(ud==null)
            throw new ObjectException(403, "Session过期或者用户没有登录。");

        return projectModuleService.forkModule(ud, moduleId, projectId);
    }

    @ApiOperation(value="生成脚本", notes="生成脚本")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "moduleId", type = "path", value = "模块ID"),
            @ApiImplicitParam(name = "dbtype", type = "query", value = "数据类别")
    })
    @GetMapping(value = "/sql/{moduleId}")
    @WrapUpResponseBody
    public String createSql(@PathVariable String moduleId, String dbtype){
        // dbtype is an optional query string; DBType.mapDBType converts it, with DBType.MySql as
        // the second argument, and the SQL text is returned as the wrapped body.
        return projectModuleService.makeCreateSql(moduleId, DBType.mapDBType(dbtype, DBType.MySql));
    }

    @ApiOperation(value="DDL脚本以文件方式返回", notes="DDL脚本以文件方式返回")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "moduleId", type = "path", value = "模块ID"),
            @ApiImplicitParam(name = "dbtype", type = "query", value = "数据类别")
    })
    @GetMapping(value = "/ddl/{moduleId}")
    public void downloadDDL(@PathVariable String moduleId, String dbtype, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Loading the module first serves two purposes: an unknown id fails with code 604 before
        // any SQL is generated, and the module name is needed for the file name.
        ProjectModule module = projectModuleService.getProjectModule(moduleId);
        if(module == null){
            throw new ObjectException(604, "模块："+moduleId+" 不存在！");
        }
        String ddl = projectModuleService.makeCreateSql(moduleId, DBType.mapDBType(dbtype, DBType.MySql));
        // For example, a module named orders downloads as orders.sql.
        String fileName = module.getModuleName()+".sql";
        // The generated text is encoded as UTF-8 and wrapped in an in-memory stream, because
        // downloadFile takes a stream rather than a string.
        ByteArrayInputStream bis = new ByteArrayInputStream(ddl.getBytes(StandardCharsets.UTF_8));
        UploadDownloadUtils.downloadFile(bis, fileName, request, response);
    }

    @ApiOperation(value="导出模块的表结构信息为Excel文件", notes="导出模块的表结构信息为Excel文件")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "moduleId", type = "path", value = "模块ID"),
            @ApiImplicitParam(name = "dbtype", type = "query", value = "数据类别")
    })
    @GetMapping(value = "/excel/{moduleId}")
    public void exportModuleAsExcel(@PathVariable String moduleId,
                                    String dbtype, HttpServletRequest request, HttpServletResponse response) throws IOException {
        ProjectModule module = projectModuleService.getProjectModule(moduleId);
        if(module == null){
            throw new ObjectException(604, "模块："+moduleId+" 不存在！");
        }
        // Uses the same naming rule as the DDL download but with .xlsx, so a module named orders
        // gives orders.xlsx.
        String fileName = module.getModuleName()+".xlsx";
        InputStream bis = projectModuleService.exportModuleAsExcel(
                moduleId,
                DBType.mapDBType(dbtype, DBType.MySql));
        // The service reports a failed export by returning null. That case becomes code 602 with
        // the module id in the message, instead of an empty download.
        if(bis == null) {
            throw new ObjectException(602,
                    "项目：" + moduleId + " 导出失败！");
        }
        UploadDownloadUtils.downloadFile(bis, fileName, request, response);
    }

    @ApiOperation(value="导出项目的表结构信息", notes="导出项目的表结构信息")
    @ApiImplicitParam(name = "moduleId", type = "path", value = "模块ID")
    @GetMapping(value = "/export/{moduleId}")
    public void exportModule(@PathVariable String moduleId,
                                 HttpServletRequest request, HttpServletResponse response) throws IOException {
        ProjectModule module = projectModuleService.getProjectModule(moduleId);
        if(module == null){
            throw new ObjectException(604, "模块："+moduleId+" 不存在！");
        }
        // Unlike the SQL and Excel endpoints, this one takes no dbtype and always passes
        // DBType.MySql.
        JSONObject json = projectModuleService.exportModule(
                moduleId,
                DBType.MySql);
        String fileName = module.getModuleName()+".json";
        // The JSON object is serialized to text, encoded as UTF-8 bytes and streamed out as the
        // module name plus .json.
        ByteArrayInputStream bis = new ByteArrayInputStream(json.toJSONString().getBytes(StandardCharsets.UTF_8));
        UploadDownloadUtils.downloadFile(bis, fileName, request, response);
    }

}
