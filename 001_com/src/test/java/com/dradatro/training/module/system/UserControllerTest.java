/*
 * Covers user management through the API. This includes creation, login with the new credentials,
 * paging and filtered lists, updates, status changes, password reset, moving departments and
 * deletion, plus each refusal. Every test first calls newDepartment, which sets the admin token
 * and the center, department and group IDs that create and user read from the fields. Call order
 * matters, because user() copies dept and group at the moment it is called.
 */
package com.dradatro.training.module.system;

import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("用户管理")
class UserControllerTest extends ApiTestSupport {

    /**
     * Set by newDepartment. create and user read these fields, so they hold meaningful values only
     * after it has run.
     */
    private String token;
    private long center;
    private long dept;
    private long group;

    private long create(String path, Object body) throws Exception {
        return call(json(post(path), body), token).path("data").asLong();
    }

    /** 新建中心、部门、小组，供本测试的用户使用 */
    private void newDepartment() throws Exception {
        // The admin token is obtained here, so this method must run before any create call in a
        // test.
        token = adminToken();
        center = create("/api/system/center", Map.of("name", "用户中心" + System.nanoTime()));
        dept = create("/api/system/department", Map.of("name", "部门", "centerId", center));
        group = create("/api/system/group", Map.of("name", "小组", "departmentId", dept));
    }

    /**
     * Builds a mutable body for one user in the test department and group. The HashMap copy lets
     * callers add, replace or remove fields such as password, phone or groupId.
     */
    private Map<String, Object> user(String username, String role) {
        Map<String, Object> body = new HashMap<>(Map.of("username", username, "password", "pass123",
                "realName", "姓名" + username, "role", role, "departmentId", dept));
        body.put("groupId", group);
        return body;
    }

    @Test
    @DisplayName("新增后可登录；分页、列表、详情、修改、禁用启用、重置密码、按部门/小组/角色列表、删除")
    void userFlow() throws Exception {
        newDepartment();
        String n = String.valueOf(System.nanoTime());
        long lecturer = create("/api/system/user", user("lec" + n, "LECTURER"));
        long student = create("/api/system/user", user("stu" + n, "STUDENT"));
        // Logging in with the password just set shows the account works. The lecturer token is
        // used below for a non-admin list.
        String lecturerToken = login("lec" + n, "pass123");
        assertThat(lecturerToken).isNotEmpty();

        assertThat(data(call(get("/api/system/user/page?keyword=" + n), token)).path("total").asInt()).isEqualTo(2);
        // A lecturer's list shows both users of the shared department, while refusals shows the
        // same lecturer cannot reach another department.
        assertThat(data(call(get("/api/system/user/list"), lecturerToken)).findValuesAsText("username"))
                .containsExactlyInAnyOrder("lec" + n, "stu" + n);
        Map<String, Object> update = user("stu" + n, "STUDENT");
        // The last 11 digits of the nanoTime string make a phone number unique to this run. For
        // example, n = "123456789012345" gives "56789012345".
        update.putAll(Map.of("id", student, "realName", "新名字", "phone", n.substring(n.length() - 11)));
        call(json(put("/api/system/user"), update), token);
        JsonNode detail = data(call(get("/api/system/user/" + student), token));
        assertThat(detail.path("realName").asText()).isEqualTo("新名字");
        assertThat(detail.path("groupName").asText()).isEqualTo("小组");

        call(put("/api/system/user/" + student + "/disable"), token);
        // The disabled student drops out of the department list, leaving only the lecturer.
        assertThat(data(call(get("/api/system/user/list/department/" + dept), token)).findValuesAsText("username"))
                .containsExactly("lec" + n);
        call(put("/api/system/user/" + student + "/enable"), token);
        assertThat(data(call(get("/api/system/user/list/group/" + group), token))).hasSize(2);
        // IDs are compared as text, so the long returned at creation is converted with
        // String.valueOf.
        assertThat(data(call(get("/api/system/user/list/role/LECTURER?departmentId=" + dept), token))
                .findValuesAsText("id")).containsExactly(String.valueOf(lecturer));
        call(json(put("/api/system/user/password/reset"), Map.of("userId", student, "newPassword", "newpass")), token);
        assertThat(login("stu" + n, "newpass")).isNotEmpty();

        // The move body omits groupId and phone, and the assertion below expects both to be null
        // afterwards. The update therefore clears fields it doesn't receive instead of keeping
        // their old values.
        Map<String, Object> move = user("stu" + n, "STUDENT");
        move.remove("groupId");
        move.putAll(Map.of("id", student, "departmentId", create("/api/system/department",
                Map.of("name", "部门二", "centerId", center))));
        call(json(put("/api/system/user"), move), token);
        detail = data(call(get("/api/system/user/" + student), token));
        assertThat(detail.hasNonNull("groupId") || detail.hasNonNull("phone")).isFalse();
        // With the student moved out, the original group holds only the lecturer.
        assertThat(data(call(get("/api/system/user/list/group/" + group), token))).hasSize(1);

        call(delete("/api/system/user/" + student), token);
        assertThat(call(get("/api/system/user/" + student), token).path("code").asInt()).isEqualTo(ResultCode.USER_NOT_FOUND.getCode());
    }

    @Test
    @DisplayName("重名用户名或手机号、部门不存在、小组不属于部门、缺少密码、讲师跨部门访问被拒绝")
    void refusals() throws Exception {
        newDepartment();
        String n = String.valueOf(System.nanoTime());
        Map<String, Object> first = user("u" + n, "LECTURER");
        first.put("phone", n.substring(n.length() - 11));
        create("/api/system/user", first);
        // Copies first with only the username changed, so the phone is the only collision.
        Map<String, Object> samePhone = new HashMap<>(first);
        samePhone.put("username", "v" + n);
        Map<String, Object> noDept = user("w" + n, "STUDENT");
        noDept.put("departmentId", 0);
        Map<String, Object> otherGroup = user("w" + n, "STUDENT");
        // The test group belongs to dept, so pairing it with department 1 is rejected as a
        // mismatch with BAD_REQUEST.
        otherGroup.put("departmentId", 1);
        Map<String, Object> noPassword = user("w" + n, "STUDENT");
        noPassword.remove("password");

        assertThat(call(json(post("/api/system/user"), first), token).path("code").asInt()).isEqualTo(ResultCode.USER_EXISTS.getCode());
        assertThat(call(json(post("/api/system/user"), samePhone), token).path("code").asInt()).isEqualTo(ResultCode.PHONE_EXISTS.getCode());
        assertThat(call(json(post("/api/system/user"), noDept), token).path("code").asInt()).isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());
        assertThat(call(json(post("/api/system/user"), otherGroup), token).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        assertThat(call(json(post("/api/system/user"), noPassword), token).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // A PUT body with no id is refused with BAD_REQUEST.
        assertThat(call(json(put("/api/system/user"), Map.of("username", "x", "role", "STUDENT")), token)
                .path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        String lecturerToken = login("u" + n, "pass123");
        // The lecturer belongs to the new department, and the test expects lookups of user 1 and
        // department 1 to count as cross-department access and return FORBIDDEN.
        assertThat(call(get("/api/system/user/1"), lecturerToken).path("code").asInt()).isEqualTo(ResultCode.FORBIDDEN.getCode());
        assertThat(call(get("/api/system/user/list/department/1"), lecturerToken).path("code").asInt()).isEqualTo(ResultCode.FORBIDDEN.getCode());
    }
}
