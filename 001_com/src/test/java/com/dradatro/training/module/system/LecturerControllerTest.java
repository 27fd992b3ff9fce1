/*
 * Drives the lecturer-level and lecturer endpoints over HTTP as an administrator. Each test builds
 * its own center and department so it works on fresh data. Every request goes through the shared
 * token field, so a test must set it before its first create or newUser call. One test walks the
 * full lifecycle and the other checks each refusal code. Both read results from the data or code
 * part of the returned JSON.
 */
package com.dradatro.training.module.system;

import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("讲师档案与讲师等级")
class LecturerControllerTest extends ApiTestSupport {

    /**
     * Admin token read by every helper. Tests assign it first because the helpers take it from
     * here rather than as an argument.
     */
    private String token;

    /**
     * Posts the body as JSON and returns the data field as the new record's ID. A response with no
     * data field reads as 0 through asLong.
     */
    private long create(String path, Object body) throws Exception {
        return call(json(post(path), body), token).path("data").asLong();
    }

    /** 新建中心与部门，返回部门ID */
    private long newDepartment() throws Exception {
        // The System.nanoTime suffix makes the center name unique per run, so repeated runs don't
        // trip the duplicate-name check.
        long center = create("/api/system/center", Map.of("name", "讲师中心" + System.nanoTime()));
        return create("/api/system/department", Map.of("name", "部门", "centerId", center));
    }

    /**
     * Each call makes a distinct LECTURER user in the given department. This is needed because a
     * user with a lecturer record cannot get a second one (see the LECTURER_EXISTS check below).
     */
    private long newUser(long dept) throws Exception {
        return create("/api/system/user", Map.of("username", "lec" + System.nanoTime(), "password", "pass123",
                "realName", "讲师", "role", "LECTURER", "departmentId", dept));
    }

    @Test
    @DisplayName("等级与讲师的新增、列表/分页、详情、编辑、停用启用、删除")
    void levelAndLecturerFlow() throws Exception {
        token = adminToken();
        long dept = newDepartment();
        long junior = create("/api/system/lecturer-level", Map.of("name", "初级", "departmentId", dept, "sortOrder", 1));
        long senior = create("/api/system/lecturer-level", Map.of("name", "高级", "departmentId", dept, "sortOrder", 2));
        call(json(put("/api/system/lecturer-level/" + senior), Map.of("name", "资深", "description", "十年以上")), token);
        // Levels come back ordered by sortOrder, 1 then 2, and the renamed senior level keeps its
        // place. containsExactly therefore checks both the ordering and the rename.
        assertThat(call(get("/api/system/lecturer-level/list?departmentId=" + dept), token).path("data")
                .findValuesAsText("name")).containsExactly("初级", "资深");
        assertThat(call(get("/api/system/lecturer-level/" + senior), token).path("data").path("description").asText())
                .isEqualTo("十年以上");

        long first = create("/api/system/lecturer", Map.of("userId", newUser(dept), "levelId", junior));
        long second = create("/api/system/lecturer", Map.of("userId", newUser(dept), "levelId", junior));
        call(json(put("/api/system/lecturer/" + second), Map.of("levelId", senior, "description", "简介")), token);
        // Disabling the first lecturer leaves the page with one ENABLED and one DISABLED record,
        // which the status assertion below relies on.
        call(put("/api/system/lecturer/" + first + "/disable"), token);
        JsonNode page = call(get("/api/system/lecturer/page?departmentId=" + dept), token).path("data");
        assertThat(page.path("records").findValuesAsText("levelName")).containsExactlyInAnyOrder("初级", "资深");
        assertThat(page.path("records").findValuesAsText("status")).containsExactlyInAnyOrder("ENABLED", "DISABLED");
        // Only the second lecturer was moved to the senior level, so filtering by that level gives
        // a total of 1.
        assertThat(call(get("/api/system/lecturer/page?levelId=" + senior), token).path("data").path("total").asInt())
                .isEqualTo(1);
        call(put("/api/system/lecturer/" + first + "/enable"), token);
        JsonNode detail = call(get("/api/system/lecturer/" + first), token).path("data");
        assertThat(detail.path("statusName").asText()).isEqualTo("启用");
        assertThat(detail.path("realName").asText()).isEqualTo("讲师");

        // After deletion, a detail lookup reports LECTURER_NOT_FOUND instead of returning an empty
        // record.
        call(delete("/api/system/lecturer/" + first), token);
        assertThat(code(call(get("/api/system/lecturer/" + first), token))).isEqualTo(ResultCode.LECTURER_NOT_FOUND.getCode());
        call(delete("/api/system/lecturer/" + second), token);
        // The senior level can be deleted only now, once the second lecturer bound to it is gone.
        // Compare the LECTURER_LEVEL_REFERENCED refusal in the other test.
        assertThat(code(call(delete("/api/system/lecturer-level/" + senior), token))).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(code(call(get("/api/system/lecturer-level/" + senior), token))).isEqualTo(ResultCode.LECTURER_LEVEL_NOT_FOUND.getCode());
    }

    @Test
    @DisplayName("等级重名、部门不存在、已绑定讲师不能删；用户不存在、重复建档、等级不属于该部门被拒绝")
    void refusals() throws Exception {
        token = adminToken();
        long dept = newDepartment();
        long level = create("/api/system/lecturer-level", Map.of("name", "初级", "departmentId", dept));
        long user = newUser(dept);
        create("/api/system/lecturer", Map.of("userId", user, "levelId", level));
        // The same level name in another department is accepted, so level names clash only within
        // one department. This level is used below to test the cross-department rejection.
        long otherLevel = create("/api/system/lecturer-level", Map.of("name", "初级", "departmentId", newDepartment()));

        assertThat(code(call(json(post("/api/system/lecturer-level"), Map.of("name", "初级", "departmentId", dept)), token)))
                .isEqualTo(ResultCode.LECTURER_LEVEL_EXISTS.getCode());
        // departmentId 0 matches no department and gives DATA_NOT_FOUND.
        assertThat(code(call(json(post("/api/system/lecturer-level"), Map.of("name", "x", "departmentId", 0)), token)))
                .isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());
        assertThat(code(call(delete("/api/system/lecturer-level/" + level), token))).isEqualTo(ResultCode.LECTURER_LEVEL_REFERENCED.getCode());
        assertThat(code(call(json(post("/api/system/lecturer"), Map.of("userId", 0)), token))).isEqualTo(ResultCode.USER_NOT_FOUND.getCode());
        // This user already has a lecturer record from above, so a second one is refused even
        // without a levelId.
        assertThat(code(call(json(post("/api/system/lecturer"), Map.of("userId", user)), token))).isEqualTo(ResultCode.LECTURER_EXISTS.getCode());
        // A level from another department gives BAD_REQUEST. This differs from level 0, which
        // gives LECTURER_LEVEL_NOT_FOUND below.
        assertThat(code(call(json(post("/api/system/lecturer"), Map.of("userId", newUser(dept), "levelId", otherLevel)),
                token))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        assertThat(code(call(json(post("/api/system/lecturer"), Map.of("userId", newUser(dept), "levelId", 0)), token)))
                .isEqualTo(ResultCode.LECTURER_LEVEL_NOT_FOUND.getCode());
    }
}
