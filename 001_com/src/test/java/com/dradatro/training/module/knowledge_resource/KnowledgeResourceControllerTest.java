/*
 * Covers the knowledge-resource library API for folders, uploaded materials and tag groups, plus a
 * set of refusals. Folders are created first, and materials are uploaded into them as multipart
 * files whose bytes are the text "data". Later checks read those bytes back through the access URL
 * and the file type from the file name. Each test builds its own nanoTime-named folders or groups,
 * then looks up its own records in tree or list responses by id. In the refusal test, a lecturer
 * in a newly created department shows the cross-department rules and how a material's department
 * is assigned.
 */
package com.dradatro.training.module.knowledge_resource;

import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("知识资源库：文件夹、素材、标签组")
class KnowledgeResourceControllerTest extends ApiTestSupport {

    private static final String FOLDER = "/api/knowledge-resource/folder";
    private static final String MATERIAL = "/api/knowledge-resource/material";
    private static final String TAG_GROUP = "/api/knowledge-resource/tag-group";

    /**
     * Posts a folder body and returns the new folder's id from the data field.
     */
    private long createFolder(String token, Map<String, Object> body) throws Exception {
        return call(json(post(FOLDER), body), token).path("data").asLong();
    }

    /**
     * Uploads a small file into the given folder and returns data.id. The file name decides the
     * detected type, and the content "data" is what the access-URL check expects to get back.
     */
    private long upload(String token, long folderId, String name) throws Exception {
        MockMultipartFile file = new MockMultipartFile("file", name, "application/octet-stream", "data".getBytes());
        return call(multipart(MATERIAL + "/upload").file(file).param("folderId", String.valueOf(folderId)), token)
                .path("data").path("id").asLong();
    }

    @Test
    @DisplayName("文件夹：新建、树、重命名、可见范围、删除")
    void folders() throws Exception {
        String token = adminToken();
        String name = "目录" + System.nanoTime();
        // visibility 1 needs no user list; the child uses visibility 2 together with
        // visibleUserIds.
        long root = createFolder(token, Map.of("name", name, "visibility", 1));
        long child = createFolder(token, Map.of("name", name + "子", "parentId", root, "visibility", 2, "visibleUserIds", List.of(1)));
        assertThat(call(json(put(FOLDER + "/" + child + "/name"), Map.of("name", name + "改")), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(call(json(put(FOLDER + "/" + child + "/visibility"), Map.of("visibility", 1)), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());

        // Scans the tree's top level for the root by id; if it is missing, node stays null and the
        // next assertion fails.
        JsonNode node = null;
        for (JsonNode n : call(get(FOLDER + "/tree"), token).path("data")) {
            if (n.path("id").asLong() == root) {
                node = n;
            }
        }
        // get(0) relies on the root having only the one child created above, now renamed and
        // switched to visibility 1.
        assertThat(node.path("children").get(0).path("name").asText()).isEqualTo(name + "改");
        assertThat(node.path("children").get(0).path("visibility").asInt()).isEqualTo(1);

        // A folder that still has a child cannot be deleted, and the refusal is checked by its
        // message text; once the child is gone, deleting the root succeeds.
        assertThat(call(delete(FOLDER + "/" + root), token).path("message").asText()).isEqualTo("请先删除子文件夹");
        assertThat(call(delete(FOLDER + "/" + child), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(call(delete(FOLDER + "/" + root), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
    }

    @Test
    @DisplayName("素材：上传、按文件夹和类型查询、重命名、下架/上架、预览与访问地址、批量转移、删除")
    void materials() throws Exception {
        String token = adminToken();
        long from = createFolder(token, Map.of("name", "素材" + System.nanoTime(), "visibility", 1));
        long to = createFolder(token, Map.of("name", "转移" + System.nanoTime(), "visibility", 1));
        // The .pdf and .png extensions set the file types, so filtering the folder by IMAGE should
        // return only the png.
        long doc = upload(token, from, "手册.pdf");
        long img = upload(token, from, "封面.png");

        JsonNode images = call(get(MATERIAL).param("folderId", String.valueOf(from)).param("fileType", "IMAGE"), token).path("data");
        assertThat(images.path("total").asInt()).isEqualTo(1);
        assertThat(images.path("records").get(0).path("id").asLong()).isEqualTo(img);

        assertThat(call(json(put(MATERIAL + "/" + doc + "/name"), Map.of("name", "员工手册")), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        // Status 0 takes the document offline, yet its access URL is still served, and the content
        // it returns is the uploaded "data".
        assertThat(call(json(put(MATERIAL + "/" + doc + "/status"), Map.of("status", 0)), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        String url = call(get(MATERIAL + "/" + doc + "/access-url"), token).path("data").path("url").asText();
        // The URL is fetched directly through mockMvc instead of through call, and the raw
        // response body is compared.
        assertThat(mockMvc.perform(get(url)).andReturn().getResponse().getContentAsString()).isEqualTo("data");
        assertThat(call(json(put(MATERIAL + "/" + doc + "/status"), Map.of("status", 1)), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        // After bringing it back online, the preview still reports fileExt pdf, even though the
        // display name was changed to one with no extension.
        assertThat(call(get(MATERIAL + "/" + doc + "/preview-url"), token).path("data").path("fileExt").asText()).isEqualTo("pdf");

        assertThat(call(json(put(MATERIAL + "/batch-move"), Map.of("materialIds", List.of(doc, img), "targetFolderId", to)), token)
                .path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        JsonNode moved = call(get(MATERIAL).param("folderId", String.valueOf(to)), token).path("data");
        assertThat(moved.path("total").asInt()).isEqualTo(2);
        // The png uploaded as a name with an extension is listed under its base name, with no
        // extension.
        assertThat(moved.findValuesAsText("name")).contains("员工手册", "封面");

        assertThat(call(delete(MATERIAL + "/" + img), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        // Only the document is left in the target folder after the image is deleted.
        assertThat(call(get(MATERIAL).param("folderId", String.valueOf(to)), token).path("data").path("total").asInt()).isEqualTo(1);
    }

    @Test
    @DisplayName("标签组：新建、列表、编辑、停用/启用、删除")
    void tagGroups() throws Exception {
        String token = adminToken();
        String name = "标签组" + System.nanoTime();
        // Tag groups are scoped by department, and the list below is queried with the same
        // departmentId 1.
        long id = call(json(post(TAG_GROUP), Map.of("name", name, "departmentId", 1)), token).path("data").asLong();
        assertThat(call(json(put(TAG_GROUP + "/" + id), Map.of("name", name + "改")), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(call(json(put(TAG_GROUP + "/" + id + "/status"), Map.of("status", 0)), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());

        JsonNode list = call(get(TAG_GROUP).param("departmentId", "1"), token).path("data");
        JsonNode group = null;
        // Finds this group by id in the department's list; if it is absent, group stays null and
        // the assertions fail.
        for (JsonNode g : list) {
            if (g.path("id").asLong() == id) {
                group = g;
            }
        }
        assertThat(group.path("name").asText()).isEqualTo(name + "改");
        assertThat(group.path("status").asInt()).isEqualTo(0);

        assertThat(call(json(put(TAG_GROUP + "/" + id + "/status"), Map.of("status", 1)), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(call(delete(TAG_GROUP + "/" + id), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        // A second delete of the same id finds nothing and returns DATA_NOT_FOUND.
        assertThat(call(delete(TAG_GROUP + "/" + id), token).path("code").asInt()).isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());
    }

    @Test
    @DisplayName("拒绝：其他部门的讲师、不存在的上级文件夹、缺少状态、不允许的文件类型、预览已下架素材；代传素材归文件夹所在部门")
    void refusals() throws Exception {
        String token = adminToken();
        long folder = createFolder(token, Map.of("name", "拒绝" + System.nanoTime(), "visibility", 1));
        long doc = upload(token, folder, "规范.pdf");
        // The document is taken offline here so that the preview refusal further down has a
        // target.
        call(json(put(MATERIAL + "/" + doc + "/status"), Map.of("status", 0)), token);

        String user = "kr" + System.nanoTime();
        // A new center and department place the lecturer outside the department that owns the
        // admin's folder.
        long center = data(call(json(post("/api/system/center"), Map.of("name", "中心" + user)), token)).asLong();
        long dept = data(call(json(post("/api/system/department"), Map.of("name", "部门" + user, "centerId", center)), token)).asLong();
        call(json(post("/api/system/user"), Map.of("username", user, "password", "pass1234", "role", "LECTURER", "departmentId", dept)), token);
        String lecturer = login(user, "pass1234");

        // The lecturer may neither rename nor add a subfolder to a folder from another department.
        assertThat(call(json(put(FOLDER + "/" + folder + "/name"), Map.of("name", "x")), lecturer).path("code").asInt()).isEqualTo(ResultCode.FORBIDDEN.getCode());
        assertThat(code(call(json(post(FOLDER), Map.of("name", "x", "parentId", folder, "visibility", 1)), lecturer))).isEqualTo(ResultCode.FORBIDDEN.getCode());
        // A parent id that does not exist returns DATA_NOT_FOUND, even for the admin.
        assertThat(code(call(json(post(FOLDER), Map.of("name", "x", "parentId", 999999999, "visibility", 1)), token))).isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());
        long own = createFolder(lecturer, Map.of("name", "讲师" + user, "visibility", 1));
        // The admin uploads into the lecturer's folder, and the lecturer then sees exactly one
        // material there. So the material goes to the folder's department, not the uploader's.
        upload(token, own, "代传.pdf");
        assertThat(call(get(MATERIAL).param("folderId", String.valueOf(own)), lecturer).path("data").path("total").asInt()).isEqualTo(1);
        // An empty body with no status field is rejected with BAD_REQUEST.
        assertThat(code(call(json(put(MATERIAL + "/" + doc + "/status"), Map.of()), token))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        assertThat(call(get(MATERIAL + "/" + doc + "/preview-url"), token).path("message").asText()).isEqualTo("素材已下架");
        // The .exe file name is refused with FILE_TYPE_NOT_ALLOWED, whatever the bytes are.
        MockMultipartFile exe = new MockMultipartFile("file", "run.exe", "application/octet-stream", new byte[]{1});
        assertThat(call(multipart(MATERIAL + "/upload").file(exe).param("folderId", String.valueOf(folder)), token)
                .path("code").asInt()).isEqualTo(ResultCode.FILE_TYPE_NOT_ALLOWED.getCode());
    }
}
