/*
 * Runs the training demand, annual plan and monthly plan endpoints end to end. demand and plan
 * build default bodies that callers override with key and value pairs, and create posts a body and
 * returns the new ID. The demand test drives the review workflow: publish, submit for review,
 * approve or reject, and resubmit. The annual plan test also turns an approved demand into a plan
 * by batch generation. The refusals test checks each workflow rule and that a student from another
 * department is forbidden.
 */
package com.dradatro.training.module.training;

import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("培训需求、年度计划与月度计划")
class DemandAndPlansFlowTest extends ApiTestSupport {

    /**
     * fields is read as alternating keys and values, so an odd-length array throws
     * ArrayIndexOutOfBoundsException. The HashMap copy also accepts null values, which Map.of
     * rejects, and refusals relies on this to send a null departmentId.
     */
    private Map<String, Object> demand(String title, Object... fields) {
        Map<String, Object> body = new HashMap<>(Map.of("title", title, "trainingForm", 1, "purpose", "提升",
                "estimatedTime", "2026-06-15", "traineeCount", 30, "sessionCount", 2, "departmentId", 1));
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        return body;
    }

    /** 年度/月度计划共用的请求体 */
    private Map<String, Object> plan(String name, Object... fields) {
        // Map.of takes at most ten pairs, so the two remaining defaults are added with putAll on
        // the next line.
        Map<String, Object> body = new HashMap<>(Map.of("planName", name, "planYear", 2026, "planMonth", "2026-05",
                "trainingTheme", "安全", "trainingForm", 0, "purpose", "合规", "trainingYearMonth", "2026-05",
                "traineeCount", 10, "sessionCount", 2, "executeDepartmentId", 1));
        body.putAll(Map.of("responsiblePersonId", 1, "executorIds", List.of(1)));
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        return body;
    }

    private long create(String url, Map<String, Object> body, String token) throws Exception {
        return call(json(post(url), body), token).path("data").asLong();
    }

    /**
     * Reads the displayed status name from the detail view and is used to follow each workflow
     * state.
     */
    private String demandStatus(long id, String token) throws Exception {
        return call(get("/api/training/demand/" + id), token).path("data").path("statusName").asText();
    }

    @Test
    @DisplayName("培训需求：创建、分页、详情、更新、删除，发布→提交审批→通过/驳回→重新提交")
    void demandFlow() throws Exception {
        String admin = adminToken();
        String title = "需求" + System.nanoTime();
        long a = create("/api/training/demand", demand(title + "A"), admin);
        long b = create("/api/training/demand", demand(title + "B"), admin);
        long c = create("/api/training/demand", demand(title + "C"), admin);
        // Status 0 matches all three new demands, which shows that newly created demands start in
        // that status.
        JsonNode page = call(get("/api/training/demand/page").param("keyword", title).param("status", "0"), admin);
        assertThat(page.path("data").path("total").asInt()).isEqualTo(3);
        // trainingForm 2 is read back below as the form name 混合.
        call(json(put("/api/training/demand"), demand(title + "B2", "id", b, "trainingForm", 2)), admin);
        JsonNode detail = call(get("/api/training/demand/" + b), admin).path("data");
        assertThat(detail.path("title").asText()).isEqualTo(title + "B2");
        assertThat(detail.path("trainingFormName").asText()).isEqualTo("混合");
        assertThat(code(call(delete("/api/training/demand/" + c), admin))).isEqualTo(ResultCode.SUCCESS.getCode());
        // A deleted demand reports DATA_NOT_FOUND when looked up.
        assertThat(code(call(get("/api/training/demand/" + c), admin))).isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());

        // Publish must come before submit-review. refusals shows that approving a demand straight
        // from draft is refused.
        for (long id : new long[]{a, b}) {
            call(post("/api/training/demand/" + id + "/publish"), admin);
            call(post("/api/training/demand/" + id + "/submit-review"), admin);
        }
        assertThat(demandStatus(a, admin)).isEqualTo("审批中");
        call(post("/api/training/demand/" + a + "/approve"), admin);
        // The rejection remark is stored as reviewRemark. A blank remark is refused in refusals.
        call(post("/api/training/demand/" + b + "/reject").param("remark", "预算不足"), admin);
        assertThat(demandStatus(a, admin)).isEqualTo("已通过");
        assertThat(call(get("/api/training/demand/" + b), admin).path("data").path("reviewRemark").asText()).isEqualTo("预算不足");
        // A rejected demand can be submitted again without publishing it again, and it goes back
        // to review.
        call(post("/api/training/demand/" + b + "/submit-review"), admin);
        assertThat(demandStatus(b, admin)).isEqualTo("审批中");
    }

    @Test
    @DisplayName("年度计划：创建、分页、详情、更新、删除，由已通过需求批量生成")
    void annualPlanFlow() throws Exception {
        String admin = adminToken();
        String name = "年度" + System.nanoTime();
        long id = create("/api/training/annual-plan", plan(name), admin);
        long other = create("/api/training/annual-plan", plan(name + "X"), admin);
        // executorIds [1, 2] is read back from the detail view as the text "1,2", so the list is
        // stored and returned comma-joined.
        call(json(put("/api/training/annual-plan"), plan(name + "改", "id", id, "executorIds", List.of(1, 2))), admin);
        JsonNode detail = call(get("/api/training/annual-plan/" + id), admin).path("data");
        assertThat(detail.path("planName").asText()).isEqualTo(name + "改");
        assertThat(detail.path("executorIds").asText()).isEqualTo("1,2");
        assertThat(code(call(delete("/api/training/annual-plan/" + other), admin))).isEqualTo(ResultCode.SUCCESS.getCode());
        JsonNode page = call(get("/api/training/annual-plan/page").param("keyword", name).param("planYear", "2026"), admin);
        // Only id remains: the other plan was deleted and the generated plan doesn't exist yet.
        assertThat(page.path("data").path("records")).extracting(r -> r.path("id").asLong()).containsExactly(id);

        long demandId = create("/api/training/demand", demand("需求" + name), admin);
        // The steps must run in this order to reach the approved status that batch generation
        // needs.
        for (String step : new String[]{"publish", "submit-review", "approve"}) {
            call(post("/api/training/demand/" + demandId + "/" + step), admin);
        }
        // The response data is an array of new plan IDs, so its first entry is the plan made from
        // demandId.
        JsonNode generated = call(json(post("/api/training/annual-plan/batch-generate"), Map.of("demandIds", List.of(demandId),
                "planNamePrefix", name, "planYear", 2027, "responsiblePersonId", 1, "executorIds", List.of(1))), admin);
        JsonNode plan = call(get("/api/training/annual-plan/" + generated.path("data").get(0).asLong()), admin).path("data");
        // Generated names are the prefix plus a sequence number, here "-1" for the first demand.
        assertThat(plan.path("planName").asText()).isEqualTo(name + "-1");
        assertThat(plan.path("sourceDemandTitle").asText()).isEqualTo("需求" + name);
        // The year-month comes from the demand's estimatedTime: 2026-06-15 gives 2026-06,
        // regardless of planYear 2027.
        assertThat(plan.path("trainingYearMonth").asText()).isEqualTo("2026-06");
    }

    @Test
    @DisplayName("月度计划：创建、分页、详情、更新、删除")
    void monthlyPlanFlow() throws Exception {
        String admin = adminToken();
        String name = "月度" + System.nanoTime();
        long id = create("/api/training/monthly-plan", plan(name), admin);
        long other = create("/api/training/monthly-plan", plan(name + "X"), admin);
        // Moves the plan to 2026-06 so the page filter below matches only this plan.
        call(json(put("/api/training/monthly-plan"), plan(name + "改", "id", id, "planMonth", "2026-06")), admin);
        JsonNode detail = call(get("/api/training/monthly-plan/" + id), admin).path("data");
        assertThat(detail.path("planName").asText()).isEqualTo(name + "改");
        // The status name stays 未开始 after creation and an edit.
        assertThat(detail.path("statusName").asText()).isEqualTo("未开始");
        assertThat(code(call(delete("/api/training/monthly-plan/" + other), admin))).isEqualTo(ResultCode.SUCCESS.getCode());
        JsonNode page = call(get("/api/training/monthly-plan/page").param("keyword", name).param("planMonth", "2026-06"), admin);
        assertThat(page.path("data").path("records")).extracting(r -> r.path("id").asLong()).containsExactly(id);
    }

    @Test
    @DisplayName("拒绝：草稿直接审批、删除非草稿、编辑审批中、驳回无原因、未指定部门、非管理员审批、跨部门访问、批量生成非通过需求")
    void refusals() throws Exception {
        String admin = adminToken();
        long draft = create("/api/training/demand", demand("需求" + System.nanoTime()), admin);
        // Approval straight from draft is refused, because the demand has to be published and
        // submitted first.
        assertThat(code(call(post("/api/training/demand/" + draft + "/approve"), admin))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        call(post("/api/training/demand/" + draft + "/publish"), admin);
        // Once published, the demand is no longer a draft, so deleting it is refused.
        assertThat(code(call(delete("/api/training/demand/" + draft), admin))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        call(post("/api/training/demand/" + draft + "/submit-review"), admin);
        // While the demand is under review, edits are refused.
        assertThat(code(call(json(put("/api/training/demand"), demand("改", "id", draft)), admin))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // A remark of a single space counts as blank and is refused.
        assertThat(code(call(post("/api/training/demand/" + draft + "/reject").param("remark", " "), admin))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        assertThat(code(call(json(post("/api/training/demand"), demand("无部门", "departmentId", null)), admin))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // draft is under review rather than approved, so batch generation refuses it for the
        // admin.
        Map<String, Object> batch = Map.of("demandIds", List.of(draft), "planYear", 2026, "responsiblePersonId", 1,
                "executorIds", List.of(1));
        assertThat(code(call(json(post("/api/training/annual-plan/batch-generate"), batch), admin))).isEqualTo(ResultCode.BAD_REQUEST.getCode());

        // A new department with a student in it gives a non-admin caller outside department 1,
        // where the demands are created.
        long center = create("/api/system/center", Map.of("name", "中心" + System.nanoTime()), admin);
        long dept = create("/api/system/department", Map.of("name", "部门" + System.nanoTime(), "centerId", center), admin);
        String username = "stu" + System.nanoTime();
        create("/api/system/user", Map.of("username", username, "password", "pass123", "realName", "学员",
                "role", "STUDENT", "departmentId", dept), admin);
        String student = login(username, "pass123");
        // The student is refused approval, the detail view of a department 1 demand, and batch
        // generation, each with FORBIDDEN.
        assertThat(code(call(post("/api/training/demand/" + draft + "/approve"), student))).isEqualTo(ResultCode.FORBIDDEN.getCode());
        assertThat(code(call(get("/api/training/demand/" + draft), student))).isEqualTo(ResultCode.FORBIDDEN.getCode());
        assertThat(code(call(json(post("/api/training/annual-plan/batch-generate"), batch), student))).isEqualTo(ResultCode.FORBIDDEN.getCode());
    }
}
