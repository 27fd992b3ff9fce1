/*
 * Walks knowledge categories through creation, the tree, flat, selectable and detail views,
 * renaming, a lecturer's department-scoped view, the rejection cases and deletion in dependency
 * order. Names carry nanoTime, so the duplicate-name check meets only the category made here.
 */
package com.dradatro.training.module.knowledge;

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

@DisplayName("知识分类")
class CategoryControllerTest extends ApiTestSupport {

    @Test
    @DisplayName("新建父子分类 -> 树/平铺/可选/详情 -> 修改 -> 删除；同名、自为父、以下级为父、有子分类被拒绝")
    void categoryFlow() throws Exception {
        String token = adminToken();
        String name = "分类" + System.nanoTime();
        long parent = call(json(post("/api/knowledge/category"), Map.of("name", name, "departmentId", 1)), token).path("data").asLong();
        // The child sits under the parent in department 1.
        long child = call(json(post("/api/knowledge/category"), Map.of("name", name + "子", "parentId", parent, "departmentId", 1)), token).path("data").asLong();

        JsonNode tree = call(get("/api/knowledge/category/tree").param("departmentId", "1"), token).path("data");
        // The tree is nested, and findValues gathers ids at every depth, so the child is found
        // inside its parent.
        assertThat(tree.findValues("id").stream().map(JsonNode::asLong)).contains(parent, child);
        assertThat(call(get("/api/knowledge/category/list"), token).path("data").findValuesAsText("name")).contains(name, name + "子");
        // The detail view resolves the parent id to its name.
        assertThat(call(get("/api/knowledge/category/" + child), token).path("data").path("parentName").asText()).isEqualTo(name);
        assertThat(call(json(put("/api/knowledge/category"), Map.of("id", child, "name", name + "改", "parentId", parent)), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(call(get("/api/knowledge/category/" + child), token).path("data").path("name").asText()).isEqualTo(name + "改");

        String lecturer = "lec" + System.nanoTime();
        call(json(post("/api/system/user"), Map.of("username", lecturer, "password", "pass123", "role", "LECTURER", "departmentId", 1)), token);
        // A lecturer in department 1 sees only department 1 categories as selectable; containsOnly
        // also fails if the list is empty.
        assertThat(call(get("/api/knowledge/category/selectable"), login(lecturer, "pass123")).path("data").findValuesAsText("departmentId")).containsOnly("1");

        // Same name again in department 1.
        assertThat(call(json(post("/api/knowledge/category"), Map.of("name", name, "departmentId", 1)), token).path("code").asInt()).isEqualTo(ResultCode.DATA_EXISTS.getCode());
        // A category cannot be its own parent.
        assertThat(call(json(put("/api/knowledge/category"), Map.of("id", child, "name", "x", "parentId", child)), token).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // Moving the parent under its own child would form a cycle.
        assertThat(call(json(put("/api/knowledge/category"), Map.of("id", parent, "name", name, "parentId", child)), token).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // The parent still has a child, so it cannot be deleted yet.
        assertThat(call(delete("/api/knowledge/category/" + parent), token).path("code").asInt()).isEqualTo(ResultCode.DATA_REFERENCED.getCode());
        assertThat(call(delete("/api/knowledge/category/" + child), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        // With the child gone, the same delete now succeeds, so the order of these two deletes
        // matters.
        assertThat(call(delete("/api/knowledge/category/" + parent), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
    }
}
