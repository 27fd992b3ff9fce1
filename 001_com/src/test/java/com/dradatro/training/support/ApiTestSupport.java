/*
 * Shared base for API tests that boot the whole Spring application with the `test` profile and
 * drive it through `MockMvc`. `login` posts credentials and pulls the token out of the JSON
 * result. `call` attaches that token as a Bearer header and parses any response into a `JsonNode`.
 * `json`, `code` and `data` build request bodies and read the standard result fields.
 */
package com.dradatro.training.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 接口测试基类：启动完整程序（数据库 training_test），通过登录接口取得 Token
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class ApiTestSupport {

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected ObjectMapper objectMapper;

    /** 以用户名密码登录，返回 Token */
    protected String login(String username, String password) throws Exception {
        // The token is null here because login is one of the paths excluded from the auth
        // interceptor. The token is read from `data.token` in the result.
        return call(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}"), null)
                .path("data").path("token").asText();
    }

    /** 种子管理员（admin / admin123）的 Token */
    protected String adminToken() throws Exception {
        return login("admin", "admin123");
    }

    /** 带 Token 调用接口，返回响应体（Result） */
    protected JsonNode call(MockHttpServletRequestBuilder request, String token) throws Exception {
        // A null token sends the request anonymously, with no `Authorization` header.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        // The HTTP status is not checked, so tests assert on the body's `code` field instead.
        return objectMapper.readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /** 响应体的 data */
    protected JsonNode data(JsonNode result) {
        return result.path("data");
    }

    /** 响应体的 code */
    protected int code(JsonNode result) {
        // A body without `code` reads as 0 through Jackson's missing-node `asInt`.
        return result.path("code").asInt();
    }

    /** 以 JSON 作为请求体 */
    protected MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) throws Exception {
        // The body is serialized with the application's own `ObjectMapper`, so it matches the
        // format the controllers deserialize.
        return request.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
    }
}
