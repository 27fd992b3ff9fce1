/*
 * Covers account login, token checks, role guards, disabling a user and WeCom authorization-code
 * login. A Python stub stands in for the WeCom API. It is started in the dynamic property source
 * so that its base URL is known before the context starts, and it is closed after all tests. Each
 * test creates users whose names include nanoTime, so the names stay distinct across tests and
 * across repeated runs.
 */
package com.dradatro.training.module.auth;

import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.support.ApiTestSupport;
import com.dradatro.training.support.StubProcess;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("登录与权限")
class AuthControllerTest extends ApiTestSupport {

    /**
     * Static so that the static property source and the AfterAll hook share one stub.
     */
    private static StubProcess wecom;

    @DynamicPropertySource
    static void wecomSettings(DynamicPropertyRegistry registry) throws Exception {
        wecom = new StubProcess("stubs/wecom/wecom_stub.py");
        registry.add("training.wecom.base-url", wecom::baseUrl);
    }

    @AfterAll
    static void stopStub() {
        wecom.close();
    }

    /**
     * Creates a STUDENT in department 1 with password pass123 and returns the id read from data;
     * wxUserid ties the account to a WeCom user for code login.
     */
    private Long createStudent(String token, String username, String wxUserid) throws Exception {
        return call(json(post("/api/system/user"), Map.of("username", username, "password", "pass123",
                "realName", "学员", "role", "STUDENT", "departmentId", 1, "wxUserid", wxUserid)), token)
                .path("data").asLong();
    }

    @Test
    @DisplayName("账号登录、当前用户信息、退出；错误密码与无 Token 被拒绝")
    void loginInfoLogout() throws Exception {
        String token = adminToken();
        JsonNode info = call(get("/api/auth/info"), token);
        assertThat(info.path("data").path("username").asText()).isEqualTo("admin");
        assertThat(info.path("data").path("role").asText()).isEqualTo("ADMIN");
        // Only the success code of logout is checked; the token is not used afterwards.
        assertThat(call(post("/api/auth/logout"), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());

        // A failed login yields an empty token instead of throwing.
        assertThat(login("admin", "wrong")).isEmpty();
        assertThat(call(get("/api/auth/info"), null).path("code").asInt()).isEqualTo(ResultCode.UNAUTHORIZED.getCode());
        // A missing token and a malformed one both map to UNAUTHORIZED, not FORBIDDEN.
        assertThat(call(get("/api/auth/info"), "not-a-token").path("code").asInt()).isEqualTo(ResultCode.UNAUTHORIZED.getCode());
    }

    @Test
    @DisplayName("学员访问 @RequireRole 接口得 403；禁用后不能登录")
    void roleAndDisabledUser() throws Exception {
        String admin = adminToken();
        String username = "stu" + System.nanoTime();
        // The username doubles as the wxUserid because this test never uses WeCom login.
        Long id = createStudent(admin, username, username);
        String student = login(username, "pass123");
        // A valid student token on an admin-only endpoint gets FORBIDDEN, which differs from the
        // UNAUTHORIZED given for bad tokens.
        assertThat(call(get("/api/system/user/page"), student).path("code").asInt()).isEqualTo(ResultCode.FORBIDDEN.getCode());

        call(put("/api/system/user/" + id + "/disable"), admin);
        JsonNode refused = call(json(post("/api/auth/login"), Map.of("username", username, "password", "pass123")), null);
        assertThat(refused.path("code").asInt()).isEqualTo(ResultCode.USER_DISABLED.getCode());
        // The token issued before disabling is rejected as well, so disabling ends existing
        // sessions and not only new logins.
        assertThat(call(get("/api/auth/info"), student).path("code").asInt()).isEqualTo(ResultCode.UNAUTHORIZED.getCode());
    }

    @Test
    @DisplayName("企业微信授权码登录；无效授权码被拒绝")
    void wechatLogin() throws Exception {
        String wxUserid = "wx" + System.nanoTime();
        // The username and the wxUserid come from separate nanoTime calls, so both start with wx
        // but differ.
        Long id = createStudent(adminToken(), "wx" + System.nanoTime(), wxUserid);
        HttpRequest authorize = HttpRequest.newBuilder(
                URI.create(wecom.baseUrl() + "/connect/oauth2/authorize?userid=" + wxUserid)).build();
        // The stub's authorize endpoint returns JSON holding a code for the given userid, in place
        // of a browser redirect.
        String body = HttpClient.newHttpClient().send(authorize, HttpResponse.BodyHandlers.ofString()).body();
        String code = objectMapper.readTree(body).path("code").asText();

        JsonNode ok = call(json(post("/api/auth/wechat-login"), Map.of("code", code)), null);
        // The code resolves to the account created above with that wxUserid.
        assertThat(ok.path("data").path("userId").asLong()).isEqualTo(id);
        // A code works only once; replaying it fails with WECHAT_AUTH_FAILED.
        JsonNode reused = call(json(post("/api/auth/wechat-login"), Map.of("code", code)), null);
        assertThat(reused.path("code").asInt()).isEqualTo(ResultCode.WECHAT_AUTH_FAILED.getCode());
    }
}
