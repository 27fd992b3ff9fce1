/*
 * Exercises upload, serving and deletion with local storage through MockMvc, then the rejection
 * paths. The uploaded file is read back through the returned /uploads URL on the same mock server.
 * This lets one test cover storing, static serving and removal, in that order.
 */
package com.dradatro.training.common.controller;

import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

@DisplayName("文件上传与删除（本地存储）")
class FileControllerTest extends ApiTestSupport {

    @Test
    @DisplayName("上传后 /uploads 可访问，删除后不可访问；不允许的类型、缺少文件被拒绝")
    void uploadServeDelete() throws Exception {
        String token = adminToken();
        MockMultipartFile file = new MockMultipartFile("file", "note.txt", "text/plain", "hello".getBytes());
        JsonNode uploaded = call(multipart("/api/file/upload/document").file(file), token);
        String url = uploaded.path("data").path("url").asText();
        // The document endpoint files the upload under knowledge/document and keeps the original
        // .txt extension.
        assertThat(url).startsWith("/uploads/knowledge/document/").endsWith(".txt");
        assertThat(mockMvc.perform(get(url)).andReturn().getResponse().getContentAsString()).isEqualTo("hello");

        // Deletion takes the same /uploads URL that upload returned.
        assertThat(call(delete("/api/file/delete").param("fileUrl", url), token).path("data").asBoolean()).isTrue();
        // Once delete reports true, the URL must stop resolving.
        assertThat(mockMvc.perform(get(url)).andReturn().getResponse().getStatus()).isEqualTo(404);

        MockMultipartFile exe = new MockMultipartFile("file", "run.exe", "application/octet-stream", new byte[]{1});
        // An .exe sent to the generic upload endpoint is refused by its type.
        assertThat(call(multipart("/api/file/upload").file(exe), token).path("code").asInt()).isEqualTo(ResultCode.FILE_TYPE_NOT_ALLOWED.getCode());
        // A multipart request with no file part is a bad request.
        assertThat(code(call(multipart("/api/file/upload"), token))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // A plain non-multipart POST to a typed endpoint is rejected the same way.
        assertThat(code(call(post("/api/file/upload/video"), token))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
    }
}
