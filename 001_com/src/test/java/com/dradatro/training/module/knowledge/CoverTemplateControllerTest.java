/*
 * Runs the cover-template admin endpoints as one ordered scenario: create, rename, list, change
 * status, delete, then check a non-admin role. Every step uses the id returned by the create call
 * and relies on the state the earlier steps left behind. Deletion is refused while the template is
 * enabled and succeeds only after its status is set to 0. The autowired mapper checks a custom
 * count query against the framework's own count. A new lecturer account confirms that listing and
 * creating are both refused.
 */
package com.dradatro.training.module.knowledge;

import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge.mapper.CoverTemplateMapper;
import com.dradatro.training.support.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("封面底板")
class CoverTemplateControllerTest extends ApiTestSupport {

    @Autowired
    private CoverTemplateMapper coverTemplateMapper;

    @Test
    @DisplayName("新增 -> 编辑 -> 禁用 -> 全量/启用列表 -> 删除；启用中删除、非法状态、非 ADMIN 被拒绝")
    void coverTemplateFlow() throws Exception {
        String token = adminToken();
        // The nanoTime suffix makes the name unique, so the contains and doesNotContain checks on
        // the name lists can match only this template.
        String name = "底板" + System.nanoTime();
        long id = call(json(post("/api/knowledge/cover-template"), Map.of("name", name, "imageUrl", "/u/a.png")), token).path("data").asLong();
        call(json(put("/api/knowledge/cover-template/" + id), Map.of("name", name + "改", "imageUrl", "/u/b.png")), token);
        assertThat(call(get("/api/knowledge/cover-template/active"), token).path("data").findValuesAsText("name")).contains(name + "改");
        // countAll must return the same number as selectCount(null), which counts every row with
        // no condition.
        assertThat(coverTemplateMapper.countAll()).isEqualTo(coverTemplateMapper.selectCount(null));
        // A template is enabled right after creation, so deleting it now is refused with
        // DATA_REFERENCED.
        assertThat(call(delete("/api/knowledge/cover-template/" + id), token).path("code").asInt()).isEqualTo(ResultCode.DATA_REFERENCED.getCode());
        // Status 2 is not an accepted value and returns BAD_REQUEST; the stored status stays
        // unchanged.
        assertThat(call(json(put("/api/knowledge/cover-template/" + id + "/status"), Map.of("status", 2)), token).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());

        // Status 0 removes the template from /active, but /list still returns it, so the full list
        // ignores status.
        call(json(put("/api/knowledge/cover-template/" + id + "/status"), Map.of("status", 0)), token);
        assertThat(call(get("/api/knowledge/cover-template/active"), token).path("data").findValuesAsText("name")).doesNotContain(name + "改");
        assertThat(call(get("/api/knowledge/cover-template/list"), token).path("data").findValuesAsText("name")).contains(name + "改");
        assertThat(call(delete("/api/knowledge/cover-template/" + id), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(call(get("/api/knowledge/cover-template/list"), token).path("data").findValuesAsText("name")).doesNotContain(name + "改");

        // The lecturer account is created with the admin token and then logged in to get its own
        // token for the FORBIDDEN checks.
        String lecturer = "lec" + System.nanoTime();
        call(json(post("/api/system/user"), Map.of("username", lecturer, "password", "pass123", "role", "LECTURER", "departmentId", 1)), token);
        String lecToken = login(lecturer, "pass123");
        assertThat(call(get("/api/knowledge/cover-template/list"), lecToken).path("code").asInt()).isEqualTo(ResultCode.FORBIDDEN.getCode());
        assertThat(call(json(post("/api/knowledge/cover-template"), Map.of("name", "x", "imageUrl", "y")), lecToken).path("code").asInt()).isEqualTo(ResultCode.FORBIDDEN.getCode());
    }
}
