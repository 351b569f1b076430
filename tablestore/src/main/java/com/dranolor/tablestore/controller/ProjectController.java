/*
 * Exposes a REST API under "project" for table-design projects: listing, following, creating,
 * editing, forking and deleting projects, managing collaborators, importing table structures and
 * exporting DDL, JSON or Excel. Each handler reads the caller from the request through WebOptUtils
 * and hands the real work to ProjectInfoService, or to ProjectHistoryService for JSON imports.
 * Writes that change an existing project go through checkProjectMember first. PDM import is a
 * three-step protocol: GET and POST on /range upload a file in resumable chunks into a temp file
 * named from token and size, and /confirm/{projectId} later reopens that temp file by name and
 * merges the chosen tables into the project.
 */
package com.dranolor.tablestore.controller;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.dranolor.fileserver.utils.SystemTempFileUtils;
import com.dranolor.fileserver.utils.UploadDownloadUtils;
import com.dranolor.framework.common.JsonResultUtils;
import com.dranolor.framework.common.WebOptUtils;
import com.dranolor.framework.core.controller.BaseController;
import com.dranolor.framework.core.controller.WrapUpContentType;
import com.dranolor.framework.core.controller.WrapUpResponseBody;
import com.dranolor.framework.core.dao.PageQueryResult;
import com.dranolor.framework.model.security.DranolorUserDetails;
import com.dranolor.support.algorithm.BooleanBaseOpt;
import com.dranolor.support.algorithm.StringBaseOpt;
import com.dranolor.support.common.ObjectException;
import com.dranolor.support.database.utils.DBType;
import com.dranolor.support.database.utils.PageDesc;
import com.dranolor.support.file.FileIOOpt;
import com.dranolor.support.file.FileSystemOpt;
import com.dranolor.tablestore.po.ProjectFollower;
import com.dranolor.tablestore.po.ProjectInfo;
import com.dranolor.tablestore.po.ProjectTeam;
import com.dranolor.tablestore.po.TableStruct;
import com.dranolor.tablestore.service.ProjectHistoryService;
import com.dranolor.tablestore.service.ProjectInfoService;
import com.dranolor.tablestore.service.impl.PdmTableInfoUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "项目维护接口", tags = "项目维护接口")
@RestController
@RequestMapping("project")
public class ProjectController extends BaseController {

    /**
     * Main service for project queries, membership checks, SQL generation and exports; every
     * endpoint except the TableStore JSON import calls it.
     */
    @Autowired
    protected ProjectInfoService projectInfoService;

    /**
     * Used only by importFromTableStore to merge an uploaded project JSON into an existing
     * project.
     */
    @Autowired
    private ProjectHistoryService projectHistoryService;

    @ApiOperation(value = "获取用户所有项目", notes = "获取用户所有项目")
    @ApiImplicitParam(name = "userCode", value = "用户代码，缺省获取当前用户代码", paramType = "query")
    @GetMapping(value = "/stat")
    @WrapUpResponseBody
    public Map<String, Object> calcUserStatInfo(HttpServletRequest request) {

        // An explicit userCode query parameter wins; the logged-in user is only the fallback when
        // it is blank.
        String userCode = request.getParameter("userCode");
        if(StringUtils.isBlank(userCode)) {
            userCode = WebOptUtils.getCurrentUserCode(request);
        }
        return projectInfoService.getUserStatInfo(userCode);
    }

    @ApiOperation(value = "获取用户所有项目", notes = "获取用户所有项目")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pageDesc", value = "json格式，分页对象信息", paramType = "body", dataTypeClass = PageDesc.class),
            @ApiImplicitParam(name = "onlyCreated", value = "仅仅返回用户创建的项目", paramType = "query"),
            @ApiImplicitParam(name = "userCode", value = "用户代码，缺省获取当前用户代码", paramType = "query")
    })
    @GetMapping
    @WrapUpResponseBody
    public PageQueryResult<Object> list(PageDesc pageDesc, String onlyCreated, HttpServletRequest request) {
        // The caller may ask for another user's projects; in that case onlyPublic becomes true so
        // the service can restrict the listing.
        String userCode = request.getParameter("userCode");
        String currentUser = WebOptUtils.getCurrentUserCode(request);
        boolean onlyPublic;
        // Example: no userCode parameter and current user "u1" gives userCode "u1" and onlyPublic
        // false; userCode "u2" while logged in as "u1" gives onlyPublic true.
        if(StringUtils.isBlank(userCode)) {
            userCode = currentUser;
            onlyPublic = false;
        }  else {
            onlyPublic = !StringUtils.equals(userCode, currentUser);
        }
        // Runs after the fallback, so it only fails when there is neither a userCode parameter nor
        // a logged-in user.
        if(StringUtils.isBlank(userCode)) {
            throw new ObjectException(611, "请指定要查询的用户代码。");
        }
        JSONArray projectInfos;
        // onlyCreated is cast with false as the second argument; when it comes out true, only
        // projects the user created are listed and onlyPublic is not consulted.
        if (BooleanBaseOpt.castObjectToBoolean(onlyCreated, false)) {
            projectInfos = projectInfoService.listUserCreateProjects(userCode, pageDesc);
        } else {
            projectInfos = projectInfoService.listUserProjects(userCode, onlyPublic, pageDesc);
        }

        // The service returns raw JSON rows; they are wrapped with the same pageDesc it filled in,
        // typed as ProjectInfo.
        return PageQueryResult.createJSONArrayResult(projectInfos, pageDesc, ProjectInfo.class);
    }

    @ApiOperation(value = "获取用户关注的项目", notes = "获取用户关注的项目")
    @ApiImplicitParam(name = "pageDesc", value = "json格式，分页对象信息", paramType = "body", dataTypeClass = PageDesc.class)
    @GetMapping(value = "/followed")
    @WrapUpResponseBody
    public PageQueryResult<Object> followedProjects(PageDesc pageDesc, HttpServletRequest request) {
        // Following is per user, so anonymous calls are rejected with code 302 rather than listing
        // anything.
        String userCode = WebOptUtils.getCurrentUserCode(request);
        if(StringUtils.isBlank(userCode)){
            throw new ObjectException(302,
                "获取用户信息失败，只有登录的用户可以获取到他关注的项目。");
        }
        JSONArray projectInfos = projectInfoService.listFollowerProjects(userCode, pageDesc);

        return PageQueryResult.createJSONArrayResult(projectInfos, pageDesc, ProjectInfo.class);
    }

    @ApiOperation(value = "添加关注项目")
    @PostMapping(value = "/followed")
    @WrapUpResponseBody
    public void addFollowedProject(@RequestBody ProjectFollower follower, HttpServletRequest request) {
        DranolorUserDetails userDetails = WebOptUtils.getCurrentUserDetails(request);
        if(userDetails == null){
            throw new ObjectException(302,
                "获取用户信息失败，只有登录的用户可以添加关注的项目。");
        }
        if(StringUtils.isBlank(follower.getProjectId())){
            throw new ObjectException(611,
                "请输入正确的项目代码ProjectId。");
        }
        // Follower code and name are always overwritten from the session, so values sent in the
        // body for them are ignored.
        follower.setProjectFollower(userDetails.getUserCode());
        follower.setFollowerName(userDetails.getUserInfo().getUserName());
        projectInfoService.addFollowerProject(follower);
    }

    @ApiOperation(value = "删除关注项目")
    @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID")
    @DeleteMapping("/followed/{projectId}")
    @WrapUpResponseBody
    public void deleteFollowedProject(
            @PathVariable String projectId, HttpServletRequest request) {
        // The project is unfollowed for the logged-in user only; a blank user code ends with 302
        // before the service is called.
        String userCode = WebOptUtils.getCurrentUserCode(request);
        if(StringUtils.isBlank(userCode)){
            throw new ObjectException(302,
                "获取用户信息失败，只有登录的用户可以取消他的关注项目。");
        }
        projectInfoService.deleteFollowerProject(userCode, projectId);
    }

    @ApiOperation(value = "是否已经关注项目")
    @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID")
    @GetMapping("/followed/{projectId}")
    @WrapUpResponseBody
    public boolean hasFollowedProject(
            @PathVariable String projectId, HttpServletRequest request) {
        String userCode = WebOptUtils.getCurrentUserCode(request);
        if(StringUtils.isBlank(userCode)){
            throw new ObjectException(302,
                "获取用户信息失败，只有登录的用户可以检测是否关注项目。");
        }
        // Note the argument order: project id first, then user code, unlike deleteFollowerProject.
        return projectInfoService.hasFollowedProject(projectId, userCode);
    }

    @ApiOperation(value = "查询单个项目")
    @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID")
    @GetMapping("/{projectId}")
    @WrapUpResponseBody(contentType = WrapUpContentType.MAP_DICT)
    public ProjectInfo getProjectInfo(@PathVariable String projectId) {
        return projectInfoService.getProjectInfo(projectId);
    }

    @ApiOperation(value = "删除单个项目")
    @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID")
    @DeleteMapping("/{projectId}")
    @WrapUpResponseBody
    public void deleteProjectInfo(@PathVariable String projectId, HttpServletRequest request) {
        // Membership is checked before deletion; a non-member or anonymous caller gets a 403 and
        // nothing is removed.
        checkProjectMember(projectId, request);
        projectInfoService.deleteProjectInfo(projectId);
    }

    @ApiOperation(value = "新建项目数据")
    @PostMapping
    @WrapUpResponseBody
    public ProjectInfo saveProjectInfo(@RequestBody ProjectInfo projectInfo, HttpServletRequest request) {
        // The full user details are needed here, not just the code, because the creator's display
        // name is copied onto the project.
        DranolorUserDetails ud = WebOptUtils.getCurrentUserDetails(request);
        if(ud == null) {
            throw new ObjectException(403, "Session过期或者用户没有登录。");
        }
        // Creator fields are taken from the session, overriding anything the client sent.
        projectInfo.setCreatorCode(ud.getUserCode());
        projectInfo.setCreatorName(ud.getUserInfo().getUserName());
        projectInfoService.createNewProject(projectInfo);
        // Returns the same instance that was passed to createNewProject, so any fields the service
        // set on it appear in the response.
        return projectInfo;
    }

    @ApiOperation(value = "修改项目数据")
    @PutMapping
    @WrapUpResponseBody
    public void updateProjectInfo(@RequestBody ProjectInfo projectInfo, HttpServletRequest request) {
        // Authorisation uses the projectId inside the submitted body, so that id decides both the
        // check and which project is updated.
        checkProjectMember(projectInfo.getProjectId(), request);
        projectInfoService.updateProjectInfo(projectInfo);
    }

    /**
     * Shared guard for delete and update: throws 403 when no user is logged in, or when
     * checkMember says the user is not a member of the project.
     */
    private void checkProjectMember(String projectId, HttpServletRequest request) {
        String userCode = WebOptUtils.getCurrentUserCode(request);
        if(StringUtils.isBlank(userCode)) {
            throw new ObjectException(403, "Session过期或者用户没有登录。");
        }
        if(!projectInfoService.checkMember(projectId, userCode)) {
            throw new ObjectException(403, "用户 " + userCode + " 无权操作 " + projectId + " 项目。");
        }
    }

    @ApiOperation(value = "生成脚本", notes = "生成脚本")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID"),
            @ApiImplicitParam(name = "dbtype", type = "query", value = "数据类别")
    })
    @GetMapping("/sql/{projectId}")
    @WrapUpResponseBody
    public String createSql(@PathVariable String projectId, String dbtype) {
        // dbtype is resolved by mapDBType with DBType.MySql as the fallback, and the generated
        // script is returned as a string rather than a file; see downloadDDL for the file form.
        return projectInfoService.makeCreateSql(projectId, DBType.mapDBType(dbtype, DBType.MySql));
    }

    @ApiOperation(value = "fork项目数据")
    @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID")
    @PostMapping("/fork/{projectId}")
    @WrapUpResponseBody(contentType = WrapUpContentType.MAP_DICT)
    public ProjectInfo forkProjectInfo(@PathVariable String projectId, HttpServletRequest request) {
        DranolorUserDetails ud = WebOptUtils.getCurrentUserDetails(request);
        if(ud == null) {
            throw new ObjectException(403, "Session过期或者用户没有登录。");
        }
        // The whole user details object goes to the service, which builds the forked project for
        // that user.
        return projectInfoService.forkProject(ud, projectId);
    }

    @ApiOperation(value = "查询项目协作人员")
    @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID")
    @GetMapping("/member/{projectId}")
    @WrapUpResponseBody(contentType = WrapUpContentType.MAP_DICT)
    public List<ProjectTeam> listProjectMember(@PathVariable String projectId, HttpServletRequest request) {
        String userCode = WebOptUtils.getCurrentUserCode(request);
        // The current user code is passed along with the project id; what the service does with it
        // is up to ProjectInfoService.
        return projectInfoService.listProjectMember(userCode, projectId);
    }

    @ApiOperation(value = "检查自己是否可以编辑项目")
    @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID")
    @GetMapping("/canedit/{projectId}")
    @WrapUpResponseBody
    public boolean canEditProject(@PathVariable String projectId, HttpServletRequest request) {
        String userCode = WebOptUtils.getCurrentUserCode(request);
        // Exposes the same checkMember test that checkProjectMember enforces, letting a client ask
        // before trying an edit.
        return projectInfoService.checkMember(projectId, userCode);
    }

    @ApiOperation(value = "添加项目协作人员")
    @PostMapping(value = "/member")
    @WrapUpResponseBody
    public void addProjectMember(@RequestBody String projectMembers, HttpServletRequest request) {
        String userCode = WebOptUtils.getCurrentUserCode(request);
        // The body is parsed by hand so the member list may arrive under either "projectMember" or
        // "projectMembers"; the singular key wins if both are present.
        JSONObject projMembers = JSONObject.parseObject(projectMembers);
        String projectId = projMembers.getString("projectId");
        Object members = projMembers.get("projectMember");
        if(members==null){
            members = projMembers.get("projectMembers");
        }
        // Missing login, project id or member list all give the same 611 error, so the message
        // does not say which one failed.
        if(StringUtils.isBlank(userCode) || StringUtils.isBlank(projectId) || members==null ){
            throw new ObjectException(611, "表单数据格式不正确，或者用户没有登录。");
        }
        // objectToStringList turns the members value into a list of codes; each one is then added
        // with its own service call, with the caller's code passed as the acting user.
        List<String> memberCodes = StringBaseOpt.objectToStringList(members);
        for(String mc : memberCodes) {
            projectInfoService.addProjectMember(userCode, projectId, mc);
        }
    }

    @ApiOperation(value = "删除项目协作人员")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID"),
            @ApiImplicitParam(name = "memberCode", type = "path", value = "协作人员代码")
    })
    @DeleteMapping(value = "/delete/{projectId}/{memberCode}")
    @WrapUpResponseBody
    public void deleteProjectMember(@PathVariable String projectId,
                                    @PathVariable String memberCode, HttpServletRequest request) {
        // Single-member removal by path; the batch form is the POST overload below with the same
        // name.
        String userCode = WebOptUtils.getCurrentUserCode(request);
        projectInfoService.deleteProjectMember(userCode, projectId, memberCode);
    }

    @ApiOperation(value = "删除项目协作人员,post方法，可以批量删除")
    @PostMapping(value = "/deleteMembers")
    @WrapUpResponseBody
    public void deleteProjectMember(@RequestBody String projectMembers, HttpServletRequest request) {
        String userCode = WebOptUtils.getCurrentUserCode(request);
        // Same body format and key fallback as addProjectMember, so clients can reuse one payload
        // shape for adding and removing.
        JSONObject projMembers = JSONObject.parseObject(projectMembers);
        String projectId = projMembers.getString("projectId");
        Object members = projMembers.get("projectMember");
        if(members==null){
            members = projMembers.get("projectMembers");
        }
        if(StringUtils.isBlank(userCode) || StringUtils.isBlank(projectId) || members==null ){
            throw new ObjectException(611, "表单数据格式不正确，或者用户没有登录。");
        }
        // Each code is removed with a separate service call in list order, passing the caller as
        // the acting user.
        List<String> memberCodes = StringBaseOpt.objectToStringList(members);
        for(String mc : memberCodes) {
            projectInfoService.deleteProjectMember(userCode, projectId, mc);
        }
    }

    @ApiOperation(value = "检查文件完整性")
    @CrossOrigin(originPatterns = "*", allowCredentials = "true",
        maxAge = 86400, methods = {RequestMethod.GET})
    @RequestMapping(value = "/range", method = {RequestMethod.GET})
    @WrapUpResponseBody
    public JSONObject checkFileRange(String token, long size) {
        // The temp file location is derived only from token and size, so a client resuming an
        // upload must send the same pair to reach the same file.
        String tempFilePath = SystemTempFileUtils.getTempFilePath(token,size);
        long tempFileSize = SystemTempFileUtils.checkTempFileSize(tempFilePath);
        Map<String, Object> data = new HashMap<>(4);
        // The name handed back to the client is token + "_" + size, for example token "t1" and
        // size 2048 give "t1_2048"; /confirm later rebuilds the path from it.
        data.put("tempFilePath", token + "_" + size);

        // makeRangeUploadJson reports how many bytes the server already holds, so the client knows
        // where to resume.
        JSONObject jsonObject = UploadDownloadUtils.makeRangeUploadJson(tempFileSize, token, token + "_" + size);
        // Only once the temp file reaches the declared size is the PDM parsed; full table
        // structures are then nested under "tables", giving a tables.tables path in the response.
        if (tempFileSize == size) {
            data.put("tables", PdmTableInfoUtils.importTableFromPdm(tempFilePath));
            jsonObject.put("tables", data);
        }
        return jsonObject;
    }

    @ApiOperation(value = "导入pdm返回表数据")
    @CrossOrigin(originPatterns = "*", allowCredentials = "true",
        maxAge = 86400, methods = {RequestMethod.POST})
    @RequestMapping(value = "/range", method = {RequestMethod.POST})
    public void syncPdm(String token, long size, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // This handler writes the response itself through JsonResultUtils instead of using
        // WrapUpResponseBody, so each branch must write exactly one reply.
        Pair<String, InputStream> fileInfo = UploadDownloadUtils.fetchInputStreamFromMultipartResolver(request);
        // The temp directory is created before opening the file so the FileOutputStream does not
        // fail on a missing folder.
        FileSystemOpt.createDirect(SystemTempFileUtils.getTempDirectory());
        String tempFilePath = SystemTempFileUtils.getTempFilePath(token, size);
        // Append mode is on only while the existing temp file is smaller than the declared size:
        // with size 1000 and 400 bytes present, the chunk is appended; with 1000 already present,
        // the file is rewritten from the start.
        try (FileOutputStream out = new FileOutputStream(new File(tempFilePath), SystemTempFileUtils.checkTempFileSize(tempFilePath) < size)) {
            FileIOOpt.writeInputStreamToOutputStream(fileInfo.getRight(), out);
            // Size is rechecked after writing this chunk to decide whether the upload is now
            // complete.
            long uploadSize = SystemTempFileUtils.checkTempFileSize(tempFilePath);
            if(uploadSize == size) {
                JSONObject jsonObject = new JSONObject();
                Map<String, Object> data = new HashMap<>(4);
                data.put("tempFilePath", token + "_" + size);
                // Unlike the GET check, a completed POST upload returns only table names from the
                // PDM, for the user to choose from before confirming.
                data.put("tables", PdmTableInfoUtils.getTableNameFromPdm(tempFilePath));
                jsonObject.put("tables", data);
                JsonResultUtils.writeSingleDataJson(jsonObject, response);
            }else {
                // An incomplete upload replies with the range JSON for the current size so the
                // client can send the next chunk.
                JsonResultUtils.writeOriginalJson(UploadDownloadUtils.makeRangeUploadJson(uploadSize,
                    token, token + "_" + size).toJSONString(),  response);
            }
        } catch (ObjectException e) {
            logger.error(e.getMessage(), e);
            JsonResultUtils.writeHttpErrorMessage(e.getExceptionCode(), e.getMessage(), response);
        }

    }

    @ApiOperation(value = "确认导入pdm修改表元数据表")
    @RequestMapping(value = "/confirm/{projectId}", method = {RequestMethod.POST})
    @WrapUpResponseBody
    public void importPdmConfirm(@PathVariable String projectId, @RequestBody String data, HttpServletRequest request){
        DranolorUserDetails ud = WebOptUtils.getCurrentUserDetails(request);
        if(ud == null) {
            throw new ObjectException(403, "Session过期或者用户没有登录。");
        }
        // Request parameters are merged over the parsed body, so a query or form parameter with
        // the same name replaces the body value.
        Map<String, Object> params = collectRequestParameters(request);
        JSONObject object = JSON.parseObject(data);
        object.putAll(params);
        String tempFileName = object.getString("tempFilePath");
        // The name must equal its own File.getName(): "t1_2048" passes, while "../t1_2048" has the
        // name "t1_2048" and is rejected, keeping the lookup inside the temp directory.
        if(tempFileName == null || !new File(tempFileName).getName().equals(tempFileName)) {
            throw new ObjectException(611, "表单数据格式不正确，tempFilePath 应为临时文件名。");
        }
        // Rebuilds the temp path as directory + name + ".tmp" from the name that the /range
        // endpoints returned.
        String tempFilePath = SystemTempFileUtils.getTempDirectory() + tempFileName + ".tmp";
        // The "data" array holds the table names the user picked; each element is converted with
        // toString before filtering the PDM import.
        JSONArray jsonArray = object.getJSONArray("data");
        List<String> tables = new ArrayList<>();
        for (Object o: jsonArray) {
            tables.add(o.toString());
        }
        List<TableStruct> tableStructs = PdmTableInfoUtils.importTableFromPdm(tempFilePath, tables);
        // Only the selected tables are parsed and merged into the project, attributed to the
        // logged-in user.
        projectInfoService.mergeProjectTables(projectId,ud, tableStructs);
    }

    @ApiOperation(value = "导入TableStore中导入表结构")
    @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID")
    @RequestMapping(value = "/imoprt/{projectId}", method = {RequestMethod.POST})
    @WrapUpResponseBody
    public void importFromTableStore(@PathVariable String projectId, HttpServletRequest request) throws IOException {
        String userCode = WebOptUtils.getCurrentUserCode(request);
        if(StringUtils.isBlank(userCode)) {
            throw new ObjectException(403, "Session过期或者用户没有登录。");
        }
        // The uploaded file is read as a whole JSON document straight from the multipart stream.
        Pair<String, InputStream> fileInfo = UploadDownloadUtils.fetchInputStreamFromMultipartResolver(request);
        JSONObject jsonObject = JSON.parseObject(fileInfo.getRight());
        // A null parse result or a missing "projectInfo", "tables" or "modules" key is rejected
        // with 611 before any merge.
        if(jsonObject!=null && jsonObject.containsKey("projectInfo") &&
            jsonObject.containsKey("tables") && jsonObject.containsKey("modules")) {

            projectHistoryService.mergeProject(projectId, jsonObject, userCode);
        } else {
            throw new ObjectException(611, "文件中的json格式不正确！");
        }
    }

    @ApiOperation(value = "DDL脚本以文件方式返回", notes = "DDL脚本以文件方式返回")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID"),
            @ApiImplicitParam(name = "dbtype", type = "query", value = "数据类别")
    })
    @GetMapping("/ddl/{projectId}")
    public void downloadDDL(@PathVariable String projectId, String dbtype,
                            HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Existence is checked first so an unknown project fails with 604 instead of an empty
        // script, and its name is needed for the download file name.
        ProjectInfo projectInfo = projectInfoService.getProjectInfo(projectId);
        if(projectInfo == null) {
            throw new ObjectException(604, "项目：" + projectId + " 不存在！");
        }
        String ddl = projectInfoService.makeCreateSql(projectId, DBType.mapDBType(dbtype, DBType.MySql));
        // The file is named after the project, for example a project named "crm" downloads as
        // "crm.sql".
        String fileName = projectInfo.getProjectName() + ".sql";

        // The script is encoded as UTF-8 bytes and streamed from memory; nothing is written to
        // disk.
        ByteArrayInputStream bis = new ByteArrayInputStream(ddl.getBytes(StandardCharsets.UTF_8));

        UploadDownloadUtils.downloadFile(bis, fileName, request, response);
    }

    @ApiOperation(value = "导出项目的表结构信息", notes = "导出项目的表结构信息")
    @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID")
    @GetMapping("/export/{projectId}")
    public void exportProject(@PathVariable String projectId, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        ProjectInfo projectInfo = projectInfoService.getProjectInfo(projectId);
        if(projectInfo == null) {
            throw new ObjectException(604, "项目：" + projectId + " 不存在！");
        }
        // Export always uses DBType.MySql; this endpoint takes no dbtype parameter.
        JSONObject json = projectInfoService.exportProject(projectId, DBType.MySql);
        String fileName = projectInfo.getProjectName() + ".json";
        // The JSON export is serialised to a UTF-8 string in memory and sent as
        // "<projectName>.json".
        ByteArrayInputStream bis = new ByteArrayInputStream(
                json.toJSONString().getBytes(StandardCharsets.UTF_8));
        UploadDownloadUtils.downloadFile(bis, fileName, request, response);
    }

    @ApiOperation(value = "导出项目的表结构信息为Excel文件", notes = "导出项目的表结构信息为Excel文件")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "projectId", type = "path", value = "项目ID"),
            @ApiImplicitParam(name = "dbtype", type = "query", value = "数据类别")
    })
    @GetMapping("/excel/{projectId}")
    public void exportProjectAsExcel(@PathVariable String projectId, String dbtype, HttpServletRequest request,   HttpServletResponse response) throws IOException {
        ProjectInfo projectInfo = projectInfoService.getProjectInfo(projectId);
        if(projectInfo == null) {
            throw new ObjectException(604, "项目：" + projectId + " 不存在！");
        }

        String fileName = projectInfo.getProjectName() + ".xlsx";
        // dbtype is resolved as in createSql, with DBType.MySql as the fallback, before the
        // workbook is built.
        InputStream bis = projectInfoService.exportProjectAsExcel(projectId, DBType.mapDBType(dbtype, DBType.MySql));
        // A null stream from the service means the export did not produce a workbook, so 602 is
        // raised instead of sending an empty file.
        if(bis == null) {
            throw new ObjectException(602, "项目：" + projectId + " 导出失败！");
        }
        UploadDownloadUtils.downloadFile(bis, fileName, request, response);
    }
}
