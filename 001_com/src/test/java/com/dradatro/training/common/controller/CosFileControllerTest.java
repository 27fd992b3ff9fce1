/*
 * Runs the file API against COS storage served by an external stub process, then reads the stored
 * objects over real HTTP rather than through MockMvc. The stub is started inside the dynamic
 * property source so that its port and base URL exist before the Spring context reads the storage
 * settings. It is closed once after all tests. The upload test shows that deletion acts only on
 * full URLs under the storage base URL. The preview test shows that FileService carries the
 * document URL as URL-encoded Base64.
 */
package com.dradatro.training.common.controller;

import com.dradatro.training.common.service.FileService;
import com.dradatro.training.support.ApiTestSupport;
import com.dradatro.training.support.StubProcess;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

@DisplayName("文件上传与删除（COS 存储，stubs/cos 替身）")
class CosFileControllerTest extends ApiTestSupport {

    /**
     * Static because the property source and the AfterAll hook are both static and must share the
     * one running stub.
     */
    private static StubProcess cos;

    @Autowired
    private FileService fileService;

    @DynamicPropertySource
    static void cosSettings(DynamicPropertyRegistry registry) throws Exception {
        // Started here, before the context exists, because the properties below need its port; the
        // second argument is where the stub keeps its objects.
        cos = new StubProcess("stubs/cos/cos_stub.py", "target/cos-data");
        registry.add("training.storage.type", () -> "cos");
        // The endpoint is plain host and port, while base-url comes from the stub and is the
        // prefix every returned object URL must carry.
        registry.add("training.cos.endpoint", () -> "127.0.0.1:" + cos.port);
        registry.add("training.cos.base-url", cos::baseUrl);
        registry.add("training.cos.secret-id", () -> "id");
        registry.add("training.cos.secret-key", () -> "key");
        // Turned on for the preview test below.
        registry.add("training.preview.enabled", () -> "true");
    }

    @AfterAll
    static void stopStub() {
        cos.close();
    }

    @Test
    @DisplayName("上传的对象存入 COS，删除后不再存在；不以存储地址开头的 URL 不删除任何对象")
    void uploadAndDelete() throws Exception {
        String token = adminToken();
        MockMultipartFile file = new MockMultipartFile("file", "clip.mp4", "video/mp4", "frames".getBytes());
        String url = call(multipart("/api/file/upload/video").file(file), token).path("data").path("url").asText();
        assertThat(url).startsWith(cos.baseUrl() + "/knowledge/video/");
        HttpClient http = HttpClient.newHttpClient();
        HttpRequest get = HttpRequest.newBuilder(URI.create(url)).build();
        // The object is fetched straight from the stub, which proves the bytes reached storage and
        // not merely that a URL came back.
        assertThat(http.send(get, HttpResponse.BodyHandlers.ofString()).body()).isEqualTo("frames");

        String key = url.substring(cos.baseUrl().length() + 1);
        // A bare key does not start with the base URL, so delete answers false and the object is
        // still served afterwards.
        assertThat(call(delete("/api/file/delete").param("fileUrl", key), token).path("data").asBoolean()).isFalse();
        assertThat(http.send(get, HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(200);

        assertThat(call(delete("/api/file/delete").param("fileUrl", url), token).path("data").asBoolean()).isTrue();
        // Deleting by the full URL removes the object, so the same GET now gets 404.
        assertThat(http.send(get, HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(404);
    }

    @Test
    @DisplayName("Office 文件的预览地址：url 参数解码后即原文件地址")
    void officePreviewUrl() {
        String docUrl = "https://files.example.com/课件/年度培训.docx";
        String preview = fileService.getPreviewUrl(docUrl);
        // Takes everything after the first "url=", which is four characters long, so this holds
        // only while url is the last query parameter; the value is URL-decoded and then
        // Base64-decoded back to UTF-8 text.
        String param = URLDecoder.decode(preview.substring(preview.indexOf("url=") + 4), StandardCharsets.UTF_8);
        assertThat(new String(Base64.getDecoder().decode(param), StandardCharsets.UTF_8)).isEqualTo(docUrl);
    }
}
