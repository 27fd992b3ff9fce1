/*
 * Exercises the center, department and group endpoints and the organization tree as an
 * administrator. The first test creates a center, department and group chain and edits each with
 * the ID in the body. It then checks the list, detail and tree views and deletes from the bottom
 * up. The second test sets up data that triggers every refusal. Names carry System.nanoTime so
 * runs don't collide with data from earlier runs.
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

@DisplayName("组织架构：中心、部门、小组")
class OrganizationControllerTest extends ApiTestSupport {

    /**
     * The token is passed in here, so no field state is shared between tests.
     */
    private long create(String path, Object body, String token) throws Exception {
        return call(json(post(path), body), token).path("data").asLong();
    }

    @Test
    @DisplayName("中心、部门、小组的新增、修改、列表、详情、删除，以及组织架构树")
    void crudAndTree() throws Exception {
        String token = adminToken();
        String n = "中心" + System.nanoTime();
        long center = create("/api/system/center", Map.of("name", n, "sortOrder", 1), token);
        long dept = create("/api/system/department", Map.of("name", "部门", "centerId", center), token);
        long group = create("/api/system/group", Map.of("name", "小组", "departmentId", dept), token);
        // Updates send the ID inside the JSON body, with PUT on the collection path. A body
        // without an id is refused with BAD_REQUEST in refusals.
        call(json(put("/api/system/center"), Map.of("id", center, "name", n + "改")), token);
        call(json(put("/api/system/department"), Map.of("id", dept, "name", "研发部")), token);
        call(json(put("/api/system/group"), Map.of("id", group, "name", "一组", "sortOrder", 2)), token);

        assertThat(call(get("/api/system/center/list"), token).path("data").findValuesAsText("name")).contains(n + "改");
        // Department list rows carry their center's current name, which shows the rename above is
        // reflected in the joined names.
        assertThat(call(get("/api/system/department/list?centerId=" + center), token).path("data")
                .findValuesAsText("centerName")).containsExactly(n + "改");
        assertThat(call(get("/api/system/group/list?departmentId=" + dept), token).path("data")
                .findValuesAsText("departmentName")).containsExactly("研发部");
        // Center detail nests its departments and department detail nests its groups, and each
        // shows the renamed child.
        assertThat(call(get("/api/system/center/" + center), token).path("data").path("departments")
                .findValuesAsText("name")).containsExactly("研发部");
        assertThat(call(get("/api/system/department/" + dept), token).path("data").path("groups")
                .findValuesAsText("name")).containsExactly("一组");
        assertThat(call(get("/api/system/group/" + group), token).path("data").path("sortOrder").asInt()).isEqualTo(2);
        JsonNode tree = call(get("/api/system/org/tree/" + center), token).path("data");
        // findValuesAsText collects values in document order, so this single-branch tree yields
        // exactly CENTER, DEPARTMENT, GROUP.
        assertThat(tree.findValuesAsText("type")).containsExactly("CENTER", "DEPARTMENT", "GROUP");
        assertThat(call(get("/api/system/org/tree"), token).path("data").findValuesAsText("name")).contains(n + "改", "一组");

        // Deletes run group, then department, then center. The reverse order would fail, because a
        // parent that still has children is refused as DATA_REFERENCED.
        assertThat(code(call(delete("/api/system/group/" + group), token))).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(code(call(delete("/api/system/department/" + dept), token))).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(code(call(delete("/api/system/center/" + center), token))).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(code(call(get("/api/system/center/" + center), token))).isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());
    }

    @Test
    @DisplayName("重名、超出数量、缺少 ID、上级不存在、仍有下级或人员时删除被拒绝")
    void refusals() throws Exception {
        String token = adminToken();
        String n = "中心" + System.nanoTime();
        long center = create("/api/system/center", Map.of("name", n), token);
        // Departments 0 to 3 each hold one kind of blocker: groups, a user in a group, a user
        // without a group, and a lecturer level. This lets each delete refusal below be told apart
        // by its message.
        long[] depts = new long[8];
        // Eight departments fill the center, so the ninth one, 部门8, is expected to be refused with
        // BAD_REQUEST.
        for (int i = 0; i < 8; i++) {
            depts[i] = create("/api/system/department", Map.of("name", "部门" + i, "centerId", center), token);
        }
        // Ten groups fill depts[0], so the eleventh, 小组10, is expected to be refused. These groups
        // also block deleting that department.
        for (int i = 0; i < 10; i++) {
            create("/api/system/group", Map.of("name", "小组" + i, "departmentId", depts[0]), token);
        }
        long group = create("/api/system/group", Map.of("name", "人员组", "departmentId", depts[1]), token);
        create("/api/system/user", Map.of("username", "org" + System.nanoTime(), "password", "pass123",
                "role", "STUDENT", "departmentId", depts[1], "groupId", group), token);
        create("/api/system/user", Map.of("username", "org" + System.nanoTime(), "password", "pass123",
                "role", "STUDENT", "departmentId", depts[2]), token);
        create("/api/system/lecturer-level", Map.of("name", "初级", "departmentId", depts[3]), token);

        // Reusing the exact center name, nanoTime suffix included, gives DATA_EXISTS.
        assertThat(code(call(json(post("/api/system/center"), Map.of("name", n)), token))).isEqualTo(ResultCode.DATA_EXISTS.getCode());
        assertThat(code(call(json(put("/api/system/center"), Map.of("name", n)), token))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        assertThat(code(call(delete("/api/system/center/" + center), token))).isEqualTo(ResultCode.DATA_REFERENCED.getCode());
        // ID 0 matches no center, so the tree lookup reports DATA_NOT_FOUND.
        assertThat(code(call(get("/api/system/org/tree/0"), token))).isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());
        assertThat(code(call(json(post("/api/system/department"), Map.of("name", "x", "centerId", 0)), token))).isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());
        // The center is already full, yet the expected code is DATA_EXISTS. The duplicate-name
        // check therefore runs before the count limit, and the same holds for groups below.
        assertThat(code(call(json(post("/api/system/department"), Map.of("name", "部门0", "centerId", center)), token))).isEqualTo(ResultCode.DATA_EXISTS.getCode());
        assertThat(code(call(json(post("/api/system/department"), Map.of("name", "部门8", "centerId", center)), token))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        assertThat(code(call(json(post("/api/system/group"), Map.of("name", "小组0", "departmentId", depts[0])), token))).isEqualTo(ResultCode.DATA_EXISTS.getCode());
        assertThat(code(call(json(post("/api/system/group"), Map.of("name", "小组10", "departmentId", depts[0])), token))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // The group still holds the user created above, so deleting it is refused as
        // DATA_REFERENCED.
        assertThat(call(delete("/api/system/group/" + group), token).path("code").asInt()).isEqualTo(ResultCode.DATA_REFERENCED.getCode());
        // These three refusals are told apart only by their message text: groups, employees and
        // lecturer levels.
        assertThat(call(delete("/api/system/department/" + depts[0]), token).path("message").asText()).contains("小组");
        assertThat(call(delete("/api/system/department/" + depts[2]), token).path("message").asText()).contains("员工");
        assertThat(call(delete("/api/system/department/" + depts[3]), token).path("message").asText()).contains("讲师等级");
    }
}
